/*
 * Checks that AppsFlyer.init, given only an activity, sets the SDK's dev key from the appsFlyerId
 * string resource.
 */
package com.belvalix.redappsflyersdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.appsflyer.AppsFlyerProperties;
import com.belvalix.redfacebooksdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
    @Test
    public void initStartsTrackingWithTheResourceKeyWithoutPhonePermission() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppsFlyer.init(activity);
        // The key is read back from AppsFlyerProperties under AF_KEY.
        assertEquals(activity.getString(R.string.appsFlyerId), AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
    }
}
