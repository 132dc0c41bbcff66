package com.belvalix.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.belvalix.redfacebooksdk.R;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.graph.GraphServer;
import com.facebook.internal.FetchedAppSettingsManager;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.FacebookScreens;
import com.facebook.share.widget.AppInviteDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Callback names in firing order; the list starts empty in each test, since JUnit builds a new
     * instance per test method.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // install() also wipes earlier users and tokens, so it must come before addUser.
        GraphServer.install();
        GraphServer.addUser("1001", "Ann", "Lee", "token-ann");
        GraphServer.addUser("1002", "Bob", "Ray", "token-bob");
        // Ann (1001) has Bob as her only friend and a score of 77; the friend-list and score tests
        // check for these values.
        GraphServer.friends.put("1001", Arrays.asList("1002"));
        GraphServer.scores.put("1001", 77);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.INTERNET");
        Facebook.setFacebookListener(new FacebookListener() {
            @Override
            public void loginSuccess() {
                calls.add("login");
            }

            @Override
            public void profileChange() {
                calls.add("profile");
            }

            @Override
            public void shareSuccess() {
                calls.add("share");
            }
        });
        // Logging is switched on before init because the first test expects the "init" log line.
        Facebook.setLogMode(true);
        Facebook.init(activity);
    }

    @After
    public void tearDown() {
        // Logging out keeps the access token from carrying over into the next test.
        Facebook.logOut();
        Facebook.onDestroy();
    }

    //等待后台请求与主线程回调，最多 5 秒
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Each round first runs pending main-thread tasks, such as callbacks posted there,
            // then sleeps to let background requests progress; on timeout it simply returns and
            // the caller's assertion fails.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static boolean logged(String text) {
        // True if any message logged so far, under any tag or level, contains text.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    //登录界面的回复经 onActivityResult 转交，如游戏的 Activity 所做
    private IntentForResult logIn(boolean success) throws InterruptedException {
        Facebook.logIn();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The reply reuses the request code of the started intent so it is matched to this login;
        // a cancel reply comes with RESULT_CANCELED.
        Facebook.onActivityResult(started.requestCode, success ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                success ? FacebookScreens.loginSuccess(started.intent, "token-ann", "1001") : FacebookScreens.loginCancel(started.intent));
        // A cancel fires no profile callback, so only a success waits, until the profile has
        // loaded.
        await(() -> !success || calls.contains("profile"));
        return started;
    }

    private static Bitmap awaitPicture(String path) throws InterruptedException {
        File file = new File(path);
        // The picture is written after a background download, so this waits until the file has
        // content.
        await(() -> file.length() > 0);
        return BitmapFactory.decodeFile(path);
    }

    @Test
    public void initCreatesTheSdkPartsAndLogModeSwitchesLogging() {
        assertEquals(activity.getString(R.string.facebook_app_id), FacebookSdk.getApplicationId());
        assertNotNull(Facebook.mFacebookEventsLogger);
        assertNotNull(Facebook.mCallbackManager);
        assertNotNull(Facebook.mShareDialog);
        assertTrue(Facebook.mAccessTokenTracker.isTracking());
        assertTrue(Facebook.mProfileTracker.isTracking());
        assertTrue(logged("init"));

        // Switching after init shows that log_v checks isLog on every call.
        Facebook.setLogMode(false);
        Tool.log_v("facebook", "quiet");
        Facebook.setLogMode(true);
        Tool.log_v("facebook", "loud");
        assertFalse(logged("quiet"));
        assertTrue(logged("loud"));
    }

    @Test
    public void logInAsksBothPermissionsAndReportsOnlySuccess() throws Exception {
        // The cancelled attempt must neither fire loginSuccess nor leave a login behind.
        IntentForResult started = logIn(false);
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        assertFalse(calls.contains("login"));
        assertFalse(Facebook.isLogin());
        assertTrue(logged("onCancel"));

        logIn(true);
        assertTrue(calls.contains("login"));
        assertTrue(Facebook.isLogin());
        // FacebookScreens grants exactly the requested permissions, so this set shows what logIn
        // asked for.
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "user_friends")), AccessToken.getCurrentAccessToken().getPermissions());
        await(() -> logged("friendList:"));
        assertTrue(logged("Bob Ray"));
    }

    @Test
    public void logOutEndsTheLogin() throws Exception {
        logIn(true);
        Facebook.logOut();
        assertFalse(Facebook.isLogin());
    }

    @Test
    public void profileChangeStoresTheIdAndDownloadsThePicture() throws Exception {
        Facebook.setUserIconSize(64, 32);
        logIn(true);
        Facebook.setUserIconSize(512, 512);
        assertEquals("1001", Facebook.getUserId());
        assertEquals("Ann Lee", Facebook.getUserName());
        assertEquals("1001", Tool.getStringForKey(activity, "facebookUserId"));
        // The picture is saved in the icon folder as the user id plus .jpg, here 1001.jpg.
        assertEquals(Facebook.getUserIconPath() + "/1001.jpg", Facebook.getUserIconNamePath());
        Bitmap picture = awaitPicture(Facebook.getUserIconNamePath());
        assertEquals(64, picture.getWidth());
        assertEquals(32, picture.getHeight());
    }

    @Test
    public void updateUISavesTheSmallPictureOnlyWhenLoggedIn() throws Exception {
        String path = Facebook.getUserIconPath() + "/userIcon.jpg";
        // Before login, updateUI must write no file.
        Facebook.updateUI();
        assertFalse(new File(path).exists());

        logIn(true);
        Facebook.updateUI();
        Bitmap picture = awaitPicture(path);
        assertEquals(100, picture.getWidth());
        assertEquals(100, picture.getHeight());
        assertTrue(logged("name:Ann Lee,id:1001"));
    }

    @Test
    public void appEventsReachTheSdkLoggerAfterInitOnly() {
        // Debug mode with APP_EVENTS makes the SDK log each event as JSON, which is how the test
        // sees what reached the logger.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        Facebook.onDestroy();
        // Clearing the logger imitates a facade before init; events sent now must be dropped
        // without an exception.
        Facebook.mFacebookEventsLogger = null;
        Facebook.onEvent("before_init");
        Facebook.payEvent("3", 0.99);
        Facebook.init(activity);
        Facebook.onEvent("level_up");
        // payEvent("7", 0.99) must log fb_level "7", _valueToSum 0.99 and fb_currency "USD", so
        // the first argument is the level and the second the amount.
        Facebook.payEvent("7", 0.99);
        Facebook.onResume();
        Facebook.onPause();
        FacebookSdk.setIsDebugEnabled(false);
        assertFalse(logged("before_init"));
        assertFalse(logged("\"fb_level\":\"3\""));
        assertTrue(logged("\"_eventName\":\"level_up\""));
        assertTrue(logged("\"fb_currency\":\"USD\""));
        assertTrue(logged("\"fb_level\":\"7\""));
        assertTrue(logged("\"_valueToSum\":0.99"));

        Facebook.onDestroy();
        // onDestroy stops both trackers that init started.
        assertFalse(Facebook.mAccessTokenTracker.isTracking());
        assertFalse(Facebook.mProfileTracker.isTracking());
    }

    @Test
    public void shareOpensTheStoreLinkAndReportsSuccess() throws Exception {
        Facebook.share();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // The shared link is the app's Play Store page, built from its package name.
        assertTrue(started.intent.getExtras().toString().contains(
                "link=https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        // A RESULT_OK reply carrying post id 1001_5 must reach shareSuccess on the listener.
        Facebook.onActivityResult(started.requestCode, Activity.RESULT_OK, FacebookScreens.shareSuccess(started.intent, "1001_5"));
        assertTrue(calls.contains("share"));
    }

    @Test
    public void inviteOpensTheDialogOnlyWithTheAppsDialogSettings() throws Exception {
        Facebook.inviteFriends();
        // With no dialog settings for the app the invite dialog cannot show, so nothing is
        // started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A package signature and an app-settings entry declaring the app-invite dialog, queried
        // right away, let AppInviteDialog.canShow return true.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        JSONObject invites = new JSONObject()
                .put("name", "com.facebook.platform.action.request.APPINVITES_DIALOG|APP_INVITES_DIALOG")
                .put("url", "https://m.facebook.com/dialog/app_invites")
                .put("versions", new JSONArray().put(20140701));
        GraphServer.appSettings.put(FacebookSdk.getApplicationId(), new JSONObject().put("android_dialog_configs",
                new JSONObject().put("data", new JSONArray().put(invites))));
        FetchedAppSettingsManager.queryAppSettings(FacebookSdk.getApplicationId(), false);
        assertTrue(AppInviteDialog.canShow());
        Facebook.inviteFriends();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
        // The dialog url carries method_args JSON whose app_link_url must equal the
        // facebook_invite_url resource.
        Uri url = Uri.parse(started.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getString("url"));
        assertEquals(activity.getString(R.string.facebook_invite_url),
                new JSONObject(url.getQueryParameter("method_args")).getString("app_link_url"));
    }

    @Test
    public void graphReadsLogTheUsersData() throws Exception {
        logIn(true);
        Facebook.readScore("1001");
        Facebook.getUserFriendList();
        await(() -> logged("readScore:") && logged("friendList:"));
        assertTrue(logged("\"score\":77"));
        assertTrue(logged("{\"id\":\"1002\",\"name\":\"Bob Ray\"}"));
    }

    @Test
    public void loginErrorDialogShowsFromAnyThreadAndDismisses() throws Exception {
        // Calling from a plain thread shows the dialog is handed to the main thread, which the
        // following idle runs.
        Thread caller = new Thread(Facebook::loginErrorDialog);
        caller.start();
        caller.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle());
        assertEquals("网络出错", shadowOf(dialog).getMessage());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle again so main-thread work from the click finishes before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
