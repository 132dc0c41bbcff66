/*
 * Starts AppsFlyer tracking for the given Activity: the device IMEI and Android ID are passed to
 * the SDK when readable, then tracking starts with the id from string resources and deep-link data
 * is sent.
 */
package com.belvalix.redappsflyersdk;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.belvalix.redappsflyerrdk.R;

public class AppsFlyer
{
    public static void init(Activity activity) {
        // Each identifier read has its own try, so a missing permission or service skips only that
        // value.
        try {
            String IMEI = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (IMEI != null) {
                AppsFlyerLib.getInstance().setImeiData(IMEI);
            }
        } catch (Exception e) {
        }
        try {
            String ANDROID_ID = Settings.System.getString(activity.getContentResolver(), Settings.System.ANDROID_ID);
            if (ANDROID_ID != null) {
                AppsFlyerLib.getInstance().setAndroidIdData(ANDROID_ID);
            }
        } catch (Exception e) {
        }
        // A failure here is printed, not thrown, so init never fails its caller.
        try {
            String id = activity.getResources().getString(R.string.appsFlyerId);
            Log.v("Del:", "appsFlyerId" + id);
            AppsFlyerLib.getInstance().startTracking(activity.getApplication(), id);
            AppsFlyerLib.getInstance().sendDeepLinkData(activity);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
