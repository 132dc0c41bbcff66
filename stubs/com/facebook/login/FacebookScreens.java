/*
 * Stand-in for the login and share screens of com.facebook.FacebookActivity, which need
 * Facebook's servers. From the intent that the SDK started it builds the reply that the screen
 * hands back to the host's onActivityResult. It lies in com.facebook.login for the
 * package-private factories of LoginClient.Result.
 */
package com.facebook.login;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.internal.NativeProtocol;

public class FacebookScreens {
    //登录成功：令牌属于 Graph 替身认识的用户，授予所请求的权限
    public static Intent loginSuccess(Intent started, String token, String userId) {
        LoginClient.Request request = loginRequest(started);
        // Every requested permission is granted and none is declined, whereas on the real login
        // screen the user may decline some.
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), userId,
                request.getPermissions(), null, AccessTokenSource.WEB_VIEW, null, null);
        return loginReply(LoginClient.Result.createTokenResult(request, accessToken));
    }

    //用户取消登录
    public static Intent loginCancel(Intent started) {
        return loginReply(LoginClient.Result.createCancelResult(loginRequest(started), "User canceled log in."));
    }

    //分享对话框发帖成功
    public static Intent shareSuccess(Intent started, String postId) {
        Bundle results = new Bundle();
        results.putString("post_id", postId);
        return NativeProtocol.createProtocolResultIntent(started, results, null);
    }

    private static LoginClient.Request loginRequest(Intent started) {
        return started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
    }

    private static Intent loginReply(LoginClient.Result result) {
        return new Intent().putExtra(LoginFragment.RESULT_KEY, result);
    }
}
