/*
 * Wraps the Facebook SDK in static calls that all share one Activity, one callback manager and one
 * share dialog, so init must run before any other method. Login and share results reach the
 * callbacks registered in init only when the host activity forwards onActivityResult. A login
 * success notifies the listener and fetches the friend list. Each profile change stores the
 * profile id and downloads the avatar to filesDir/facebookUserIcon/<id>.jpg. getUserIconNamePath
 * rebuilds that path from the stored id. onPause, onResume and onDestroy tie SDK event sessions
 * and trackers to the activity lifecycle.
 */
package com.belvalix.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.belvalix.redfacebooksdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

public class Facebook {
    /**
     * Set only by init; it is the context for dialogs, resources, preferences and the icon
     * directory, so every static helper assumes a single host activity.
     */
    public static Activity mActivity = null;
    /**
     * Shared by the login callback and the share dialog callback, so one onActivityResult forward
     * serves both flows.
     */
    public static CallbackManager mCallbackManager = null;
    public static AppEventsLogger mFacebookEventsLogger = null;

    public static ProfileTracker mProfileTracker = null;
    public static AccessTokenTracker mAccessTokenTracker = null;
    /**
     * Captured once in init; the token tracker callback below only logs and does not refresh this
     * field.
     */
    public static AccessToken mAccessToken = null;
    public static ShareDialog mShareDialog = null;

    /**
     * May be null; every callback checks it before calling, so events before setFacebookListener
     * are dropped.
     */
    public static FacebookListener mFacebookListener = null;

    /**
     * Default 512x512 request size for updateUserImage; setUserIconSize only affects downloads
     * started after it is called.
     */
    public static int mUserIconWidth = 512;
    public static int mUserIconHeight = 512;

    /**
     * This is the preference key, not an id; the value stored under it is the current profile id.
     */
    public static String mFacebookUserId = "facebookUserId";

    //**************************公开方法*********************************
    //初始化
    public static void init(Activity activity) {
        // sdkInitialize runs before the logger, callback manager and dialogs are created, since
        // they depend on the initialised SDK.
        Tool.log_v("facebook", "init");
        mActivity = activity;

        //初始化facebook sdk
        FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
        //创建一个日志记录器对象
        mFacebookEventsLogger = AppEventsLogger.newLogger(mActivity);

        //创建一个facebook，回调管理
        mCallbackManager = CallbackManager.Factory.create();
        //注册回调
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Tool.log_v("facebook", "onSuccess:" + loginResult.toString());
                        if (mFacebookListener != null) {
                            mFacebookListener.loginSuccess();
                        }
                        // Chained after every successful login; the friend list response is only
                        // logged.
                        getUserFriendList();
                    }

                    @Override
                    public void onCancel() {
                        Tool.log_v("facebook", "onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Tool.log_v("facebook", "onError:" + exception.getMessage());
                    }
                });
        //facebook登陆 令牌变化
        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                Tool.log_v("facebook", "onCurrentAccessTokenChanged");
            }
        };
        //初始化变量
        mAccessToken = AccessToken.getCurrentAccessToken();
        //Profile
        mProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(
                    Profile oldProfile,
                    Profile currentProfile) {
                Tool.log_v("facebook", "onCurrentProfileChanged");
                if (mFacebookListener != null) {
                    mFacebookListener.profileChange();
                }
                //存储登陆者 ID
                if (currentProfile != null) {
                    Tool.putStringForKey(mActivity, mFacebookUserId, currentProfile.getId());
                    updateUserImage();
                }
            }
        };
        // Registered on the same callback manager, so share results also depend on
        // onActivityResult being forwarded.
        mShareDialog = new ShareDialog(mActivity);

        mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onCancel() {
                Tool.log_v("facebook", "ShareCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Tool.log_v("facebook", "ShareError");
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                if (mFacebookListener != null) {
                    mFacebookListener.shareSuccess();
                }
                Tool.log_v("facebook", "ShareSuccess:" + result.toString());
            }
        });
    }

    //日志模式
    public static void setLogMode(boolean isLog) {
        Tool.isLog = isLog;
    }

    //Log in
    public static void logIn() {
        Tool.log_v("facebook", "logIn");
        // Asks for public_profile and user_friends; the outcome arrives in the LoginResult
        // callback from init, not as a return value.
        LoginManager.getInstance().logInWithReadPermissions(
                mActivity,
                Arrays.asList("public_profile", "user_friends"));
    }

    //Log out
    public static void logOut() {
        Tool.log_v("facebook", "logOut");
        LoginManager.getInstance().logOut();
    }

    //登陆与否
    public static boolean isLogin() {
        // Reads the SDK's live token instead of mAccessToken, so it reflects logins and logouts
        // after init.
        return AccessToken.getCurrentAccessToken() != null;
    }

    //事件监听
    public static void setFacebookListener(FacebookListener listener) {
        mFacebookListener = listener;
    }

    //刷新界面
    public static void updateUI() {
        // Unlike updateUserImage, this saves a 100x100 picture under the fixed name userIcon.jpg
        // in the same directory, so it never replaces the id-named icon.
        boolean enableButtons = AccessToken.getCurrentAccessToken() != null;
        Profile profile = Profile.getCurrentProfile();
        if (enableButtons && profile != null) {
            //获得用户的id
            String id = profile.getId();
            //获取Facebook名字
            String name = profile.getName();
            //获得用户的头像Url
            Uri uri = profile.getProfilePictureUri(100, 100);
            //获取用户Profile页面的Url
            Uri linkUri = profile.getLinkUri();

            downloadUserImage(mActivity, uri, "userIcon");
            Tool.log_v("facebook", "name:" + name + ",id:" + id + ",uri:" + uri.toString() + ",linkUri:" + linkUri.toString());
        }
    }

    /**
     * Logs a purchase always in USD with the level as fb_level; BigDecimal.valueOf goes through
     * Double.toString, so 0.99 is logged as 0.99, not its binary expansion. Does nothing before
     * init.
     */
    public static void payEvent(String level, double dollars) {
        if (mFacebookEventsLogger != null) {
            Bundle parameters = new Bundle();
            parameters.putString("fb_level", level);
            mFacebookEventsLogger.logPurchase(BigDecimal.valueOf(dollars),
                    Currency.getInstance("USD"),
                    parameters);
        }
    }

    //事件埋点
    public static void onEvent(String eventName) {
        if (mFacebookEventsLogger != null) {
            mFacebookEventsLogger.logEvent(eventName);
        }
    }

    //获取头像存储路径
    public static String getUserIconPath() {
        // For example filesDir /data/.../files gives /data/.../files/facebookUserIcon, the same
        // directory downloadUserImage creates.
        return mActivity.getFilesDir() + "/facebookUserIcon";
    }

    //获取当前使用者头像的路径
    public static String getUserIconNamePath() {
        // With stored id 123 this yields .../facebookUserIcon/123.jpg, matching the name
        // downloadUserImage writes for that profile.
        String facebookUserId = Tool.getStringForKey(mActivity, mFacebookUserId);
        return getUserIconPath() + "/" + facebookUserId + ".jpg";
    }

    public static String getUserId() {
        return Profile.getCurrentProfile().getId();
    }

    public static String getUserName() {
        return Profile.getCurrentProfile().getName();
    }

    //设置头像大小
    public static void setUserIconSize(int width, int height) {
        mUserIconWidth = width;
        mUserIconHeight = height;
    }

    //获取朋友列表
    public static void getUserFriendList() {
        // Asynchronous GET on /me/friends with the current token; the callback only logs the
        // response.
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response != null) {
                            Tool.log_v("facebook", "friendList:" + response.toString());
                        } else {
                            Tool.log_v("facebook", "null");
                        }
                    }
                });
        request.executeAsync();
    }

    public static void inviteFriends() {
        // Uses the invite URL from string resources and no preview image.
        inviteFriends(mActivity.getString(R.string.facebook_invite_url), null);
    }

    //邀请好友
    private static void inviteFriends(String strAppLinkUrl, String strImageUrl) {
        // When the SDK reports it cannot show the dialog, the call returns silently.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(strAppLinkUrl)
                    .setPreviewImageUrl(strImageUrl)
                    .build();
            AppInviteDialog.show(mActivity, content);
        }
    }

    public static void share() {
        // Shares the Play Store listing built from this app's package name; AUTOMATIC lets the SDK
        // pick the dialog form, and the result reaches the share callback from init.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + mActivity.getPackageName()))
                    .build();
            mShareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }
    }

    /**
     * Asynchronous GET on /<id>/scores with the current token; the response is only logged,
     * nothing is returned to the caller.
     */
    public static void readScore(String facebookUserId) {
        //向指定路径读取数据，参数为指定路径,json请求的参数，请求的API回调方式(即请求完成后调用的方法)
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + facebookUserId + "/scores",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    //请求完成后的回调
                    public void onCompleted(GraphResponse response) {
                        Tool.log_v("facebook", "readScore:" + response);
                    }
                }
        );
        request.executeAsync();
    }

    public static void onPause() {
        Tool.log_v("facebook", "onPause");
        // Meant to mirror the activity's onPause and onResume so the SDK can measure app sessions
        // for event logging.
        AppEventsLogger.deactivateApp(mActivity);
    }

    public static void onResume() {
        Tool.log_v("facebook", "onResume");
        AppEventsLogger.activateApp(mActivity);
    }

    public static void onDestroy() {
        Tool.log_v("facebook", "onDestroy");
        // Assumes init ran; both trackers are created only there.
        mAccessTokenTracker.stopTracking();
        mProfileTracker.stopTracking();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tool.log_v("facebook", "onActivityResult");
        // Must be called from the host activity's onActivityResult, otherwise login and share
        // callbacks never fire.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    //网络错误Dialog
    public static void loginErrorDialog() {
        // Posts to the UI thread, so it can be called from any thread; shows a dismissible
        // network-error alert with one OK button.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage("网络出错");

                builder.setTitle("提示");

                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setCancelable(true);
                builder.create().show();
            }
        });
    }

    //更新用户头像信息
    public static void updateUserImage() {
        // Uses the configurable size, and names the file by profile id, the same value the profile
        // tracker stores under mFacebookUserId.
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            //获得用户的id
            String id = profile.getId();
            //获取用户头像的Uri
            Uri uri = profile.getProfilePictureUri(mUserIconWidth, mUserIconHeight);

            downloadUserImage(mActivity, uri, id);
        }
    }

    //下载用户头像
    private static void downloadUserImage(final Activity activity, final Uri uri, final String name) {
        // Fetching and file writing run on a new thread so the calling thread, often a tracker
        // callback, is not blocked.
        new Thread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                try {
                    Bitmap bitmap = Tool.getBitmapForUri(activity, uri);

                    File appDir = new File(activity.getFilesDir(), "facebookUserIcon");
                    // mkdir creates only the last level, which is enough because filesDir already
                    // exists.
                    if (!appDir.exists()) {
                        appDir.mkdir();
                    }

                    String fileName = name + ".jpg";
                    File iconFile = new File(appDir, fileName);
                    // An existing file with the same name is overwritten.
                    FileOutputStream fos = new FileOutputStream(iconFile);
                    try {
                        // JPEG at quality 100; finally closes the stream even if compress throws,
                        // and any failure, including a null bitmap, is only printed.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
