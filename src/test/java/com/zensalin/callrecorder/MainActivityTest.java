/*
 * Drives MainActivity through its drawer under Robolectric. start builds the activity, and open
 * clicks a drawer item and returns whatever fragment then fills the frame container. enterPassword
 * answers the newest dialog, and settle gives background work real time to post back. The tests
 * cover drawer navigation, the admin password gate and its five-minute expiry, keeping stored app
 * start times when admin is enabled, back navigation and the unpaid pro path.
 */
package com.zensalin.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.widget.EditText;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.common.ProVersionChecker;
import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.ui.AdminFragment;
import com.zensalin.callrecorder.ui.CloudFragment;
import com.zensalin.callrecorder.ui.HelpFragment;
import com.zensalin.callrecorder.ui.HomeFragment;
import com.zensalin.callrecorder.ui.LanguagesFragment;
import com.zensalin.callrecorder.ui.ReminderFragment;
import com.zensalin.callrecorder.ui.SettingsFragment;
import com.zensalin.callrecorder.ui.VoipSettingsFragment;
import com.zensalin.callrecorder.ui.StatisticsPagerFragment;
import com.zensalin.callrecorder.ui.VideoCallsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void closeDatabase() {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    static MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work queued on the main looper during setup, so the first fragment is in place.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static Fragment open(MainActivity main, int drawerItem) {
        main.findViewById(drawerItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling comes first and executePendingTransactions second, so a commit posted by the
        // click has been applied before the frame container is read.
        main.getFragmentManager().executePendingTransactions();
        return main.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    static void settle() throws InterruptedException {
        // Forty rounds of 25 ms give background threads about one second of real time. The main
        // looper is idled after each round so their posted results run.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void enterPassword(String password) {
        // Expects the newest dialog to be one with passwordView and okButton; clicking OK then
        // submits the text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passwordView)).setText(password);
        dialog.findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        MainActivity main = start();
        assertTrue(open(main, R.id.remindView) instanceof ReminderFragment);
        assertTrue(open(main, R.id.statisticsView) instanceof StatisticsPagerFragment);
        assertTrue(open(main, R.id.cloudView) instanceof CloudFragment);
        assertTrue(open(main, R.id.settingsView) instanceof SettingsFragment);
        assertTrue(open(main, R.id.adminView) instanceof AdminFragment);
        assertTrue(open(main, R.id.translatedView) instanceof LanguagesFragment);
        assertTrue(open(main, R.id.helpView) instanceof HelpFragment);
        // This item opens VideoCallsFragment. Its settings tab then swaps in VoipSettingsFragment,
        // so that tab click is followed by executePendingTransactions instead of going through
        // open.
        assertTrue(open(main, R.id.voipSettingsView) instanceof VideoCallsFragment);
        main.findViewById(R.id.settingsTabView).performClick();
        main.getFragmentManager().executePendingTransactions();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof VoipSettingsFragment);
        assertTrue(open(main, R.id.homeView) instanceof HomeFragment);
    }

    @Test
    public void theAdminPasswordGuardsSettingsAndIsAskedAgainAfterFiveMinutes() throws Exception {
        // The password hash is stored before start, so the gate is active from the first screen.
        // Only the first element of hashPassword's result is saved.
        RuntimeEnvironment.getApplication().getSharedPreferences("adminPref", 0).edit()
                .putString("adminPasswordHash", AdminFragment.hashPassword("secret-code")[0]).commit();
        MainActivity main = start();

        // With the gate on, the settings click leaves HomeFragment in place and shows the password
        // dialog.
        assertTrue(open(main, R.id.settingsView) instanceof HomeFragment);
        enterPassword("wrong-code");
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof HomeFragment);

        open(main, R.id.settingsView);
        enterPassword("secret-code");
        main.getFragmentManager().executePendingTransactions();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof SettingsFragment);

        // No new dialog appears on the next guarded screen, which shows that the correct password
        // is remembered.
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(open(main, R.id.cloudView) instanceof CloudFragment);
        assertEquals(before, ShadowDialog.getLatestDialog());

        java.lang.reflect.Field lastCheck = MainActivity.class.getDeclaredField("lastPasswordCheck");
        lastCheck.setAccessible(true);
        // Moves the last check back five minutes through the private field lastPasswordCheck, so
        // renaming that field breaks this test.
        lastCheck.setLong(main, System.currentTimeMillis() - 5 * 60 * 1000);
        // Home opens without a prompt, but cloud asks again: the frame stays on HomeFragment and a
        // new dialog appears.
        assertTrue(open(main, R.id.homeView) instanceof HomeFragment);
        assertTrue(open(main, R.id.cloudView) instanceof HomeFragment);
        assertFalse(before == ShadowDialog.getLatestDialog());
    }

    @Test
    public void adminTurnedOnWhileTheStoredStartTimesLoadKeepsThem() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        MainActivity main = start();
        // Lets the startup loading finish before the single start time 1000 is written.
        settle();
        com.zensalin.callrecorder.utils.CallRecordUtils.writeAppStartTimes(app, java.util.Collections.singletonList(1000L));
        main.findViewById(R.id.adminView).performClick();
        main.getFragmentManager().executePendingTransactions();
        // the stored times are still loading when admin is turned on
        main.findViewById(R.id.enableAdminButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passwordView)).setText("admin-code");
        ((EditText) dialog.findViewById(R.id.repasswordView)).setText("admin-code");
        // Confirms the same password twice to turn admin on. settle then lets both the loading and
        // the admin setup complete before the stored list is read back.
        dialog.findViewById(R.id.okButton).performClick();
        settle();
        assertEquals(java.util.Collections.singletonList(1000L),
                com.zensalin.callrecorder.utils.CallRecordUtils.readAppStartTimes(app));
    }

    @Test
    public void backReturnsHome() {
        MainActivity main = start();
        open(main, R.id.helpView);
        // Back from a drawer screen puts HomeFragment back in the frame container.
        main.onBackPressed();
        main.getFragmentManager().executePendingTransactions();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof HomeFragment);
    }

    @Test
    public void goProEndsUnpaidAndTheProFeaturesStayClosed() {
        MainActivity main = start();
        main.findViewById(R.id.gotoProView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a completed purchase the app stays not ready, and the activity still has its
        // frame container.
        assertFalse(ProVersionChecker.isAppReady());
        assertNotNull(main.findViewById(R.id.frame_container));
    }
}
