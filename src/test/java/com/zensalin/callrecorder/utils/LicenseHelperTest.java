/*
 * Checks under Robolectric that no licence level results when the server refuses a key, or when a
 * saved licence names another device or is not activated.
 */
package com.zensalin.callrecorder.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.zensalin.automaticcallrecorder.R;

import licenceserver.LicenceServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseHelperTest {

    @Test
    public void aKeyTheServerRefusesGivesNoLicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LicenceServerStandIn server = new LicenceServerStandIn();
        try {
            // Points activation at the test server before the call; commit writes synchronously,
            // so the URL is already stored when activateProductKey runs.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("activation_server_url", server.getUrl()).commit();

            LicenseHelper.activateProductKey(app, "abcd-1234");
            // Polls up to 200 times at 25 ms, about 5 s, idling the main looper each round so work
            // posted to the main thread, such as the toast, can run.
            for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertEquals(app.getString(R.string.invalid_key), ShadowToast.getTextOfLatestToast());
            assertEquals(0, LicenseUtils.getLicenseLevel(app));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void aStoredLicenceCountsOnlyForTheDeviceItWasGrantedTo() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // The test uses the id getDeviceId returns rather than assuming it is device-1.
        String device = DeviceUtils.getDeviceId(app);
        LicenseUtils.saveKey(app, "{\"productKey\":\"K\",\"deviceId\":\"other\",\"isActivated\":1}");
        assertEquals(0, LicenseUtils.getLicenseLevel(app));
        // Each saved record fails one condition only, first the wrong device and then not
        // activated, so either alone must yield level 0.
        LicenseUtils.saveKey(app, "{\"productKey\":\"K\",\"deviceId\":\"" + device + "\",\"isActivated\":0}");
        assertEquals(0, LicenseUtils.getLicenseLevel(app));
    }
}
