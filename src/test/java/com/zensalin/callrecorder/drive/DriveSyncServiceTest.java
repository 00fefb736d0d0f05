/*
 * Drives DriveSyncManagerV2 end to end against a DriveServerStandIn, after a Google sign-in and
 * saved Drive tokens, and checks what reaches the server and the local tables. Each test sends
 * commands as Intents through command(), then waits on report(), which picks the service's local
 * broadcasts out of the reports list. settleSync polls until the background task is idle and a
 * given title is present on or gone from the server. The sync test covers upload and remote
 * delete. The key test covers unlocking, a wrong password and a password change, and the last test
 * covers a refused token.
 */
package com.zensalin.callrecorder.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.zensalin.callrecorder.backup.BackupFiles;
import com.zensalin.callrecorder.cloud.drive.BaseGoogleDriveActivity;
import com.zensalin.callrecorder.cloud.drive.DriveHelper;
import com.zensalin.callrecorder.common.RecordingStorage;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.service.SyncService;

import driveserver.DriveServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveSyncServiceTest {
    private static final String MAIL = "alice@mail.example";

    /** BackupFiles.KEY_FILE_PATH is fixed once, so every test keeps its files in one place. */
    @ClassRule
    public static TemporaryFolder storage = new TemporaryFolder();
    /**
     * A fresh folder per test, so the server starts every test with no files.
     */
    @Rule
    public TemporaryFolder cloudFolder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in signIn and drained by report(); shared by the main
     * looper and the polling loop.
     */
    private final List<Intent> reports = new ArrayList<>();
    private DriveServerStandIn server;

    @Before
    public void signIn() throws Exception {
        // Storage is pointed at the class-wide folder before anything reads a recording or key
        // path from it.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        // Removing the key file makes every test begin with no local backup key, whatever an
        // earlier test left there.
        new File(BackupFiles.KEY_FILE_PATH).delete();
        // The server is rooted in this test's folder and switched on with useOnThisJvm before any
        // sign-in or token call below runs.
        server = new DriveServerStandIn(cloudFolder.getRoot());
        server.useOnThisJvm();
        // The sign-in must request the Drive scope, because the token below is fetched for that
        // scope's URI.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestScopes(BaseGoogleDriveActivity.DRIVE_SCOPE).build();
        Intent result = GoogleSignIn.getClient(app, options).getSignInIntent().putExtra("email", MAIL);
        GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(result).getResult();
        // Mail and tokens go into DriveHelper's storage, where the service under test reads its
        // account from.
        DriveHelper.saveMail(app, MAIL);
        DriveHelper.saveTokens(app, GoogleAuthUtil.getToken(app, account.getAccount(),
                "oauth2:" + BaseGoogleDriveActivity.DRIVE_SCOPE.getScopeUri()), "Alice", null);
        app.getSharedPreferences("adminPref", Context.MODE_PRIVATE).edit()
                .putString("adminPasswordHash", "admin-signature").commit();
        // Every broadcast with this action is kept, so report() can later match it by its command
        // extra.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent);
            }
        }, new IntentFilter("com.zensalin.callrecorder.ACTION_DRIVE_SYNC"));
    }

    @After
    public void tearDown() throws Exception {
        // The DatabaseHelper singleton is closed so the next test does not reuse this test's open
        // database.
        DatabaseHelper.getInstance(app).close();
        server.stop();
    }

    /**
     * Builds and creates the service only on the first call; later calls pass the same controller
     * back in, so every command reaches one service instance.
     */
    private ServiceController<DriveSyncManagerV2> command(ServiceController<DriveSyncManagerV2> service, Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(DriveSyncManagerV2.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        return service;
    }

    /**
     * Polls up to 400 times, 25 ms apart (about 10 s), idling the main looper so pending
     * broadcasts are delivered. A match is removed from the list, so two calls for command 3
     * return two separate reports in arrival order. Removing inside the loop is harmless because
     * the method returns at once.
     */
    private Intent report(int command) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            for (Intent report : reports) {
                if (report.getIntExtra("command", 0) == command) {
                    reports.remove(report);
                    return report;
                }
            }
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no report of command " + command);
    }

    @Test
    public void syncUploadsTheEncryptedRecordingsAndTheDatabase() throws Exception {
        // A five-byte recording plus one row with status "active" is what the sync has to encrypt
        // and upload.
        File recording = new File(RecordingStorage.getRecordedCallsPath(), "bob.amr");
        recording.getParentFile().mkdirs();
        Files.write(recording.toPath(), new byte[]{1, 2, 3, 4, 5});
        RecordedCall call = new RecordedCall();
        call.setStatus("active");
        call.setName("+15550100");
        call.setFileName("bob.amr");
        call.setTimestamp(1000);
        new RecordedCallTable(app).saveCall(call, true);

        // SyncService itself only has to start DriveSyncManagerV2; that started Intent is then run
        // by hand through command().
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DriveSyncManagerV2.class.getName(), start.getComponent().getClassName());
        ServiceController<DriveSyncManagerV2> service = command(null, start);
        // The sync reports with command 6 before its background work has finished, so settleSync
        // waits for the upload itself.
        report(6);
        settleSync("encrypted_bob.amr", true);

        List<String> titles = server.titlesOf(MAIL);
        assertTrue(titles.toString(), titles.contains("Robot Note Call Recorder"));
        assertTrue(titles.toString(), titles.contains(BackupFiles.ENCRYPTED_DATABASE_NAME));
        assertTrue(titles.toString(), titles.contains("encrypted_bob.amr"));
        // After a successful upload the local row's status turns from "active" to "uploaded".
        assertEquals("uploaded", new RecordedCallTable(app).getAllRecordedCalls().get(0).getStatus());
        assertTrue(DriveHelper.getLastCloudSync(app) > 0);

        long id = new RecordedCallTable(app).getAllRecordedCalls().get(0).getId();
        // Command 2 names both the file and the row id, and the row id comes from the table after
        // the sync above.
        command(service, new Intent(app, DriveSyncManagerV2.class).putExtra("command", 2)
                .putExtra("fileName", "bob.amr").putExtra("recordId", id));
        assertTrue(report(2).getBooleanExtra("deletedResult", false));
        settleSync("encrypted_bob.amr", false);
        assertEquals("deleted", new RecordedCallTable(app).getAllRecordedCalls().get(0).getStatus());
        // The cloud copy of the database is opened read-only to show that the "deleted" status
        // also reached it, not just the local table.
        android.database.sqlite.SQLiteDatabase cloud = android.database.sqlite.SQLiteDatabase.openDatabase(
                app.getDatabasePath(BackupFiles.CLOUD_DATABASE_NAME).getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        assertEquals("deleted", new RecordedCallTable(cloud).getAllRecordedCalls().get(0).getStatus());
        cloud.close();
    }

    /**
     * Stops when the task is idle and the title's presence matches, or after 400 rounds of 25 ms.
     * On timeout it returns without failing, leaving the caller's asserts to report the problem.
     */
    private void settleSync(String title, boolean present) throws InterruptedException {
        for (int i = 0; i < 400 && (DriveSyncManagerV2.isTaskRunning() || server.titlesOf(MAIL).contains(title) != present); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theBackupKeyOpensOnlyWithItsPasswordAndChangesWithIt() throws Exception {
        Intent unlock = new Intent(app, DriveSyncManagerV2.class).putExtra("command", 3).putExtra("password", "first");
        ServiceController<DriveSyncManagerV2> service = Robolectric.buildService(DriveSyncManagerV2.class, unlock).create();
        // both commands arrive before the client has connected, and both run once it has
        service.get().onStartCommand(unlock, 0, 1);
        service.get().onStartCommand(unlock, 0, 2);
        Intent created = report(3);
        assertEquals(0, created.getIntExtra("errorCode", -1));
        String keycode = created.getStringExtra("keycode");
        assertNotNull(keycode);
        assertTrue(server.titlesOf(MAIL).contains(BackupFiles.KEY_FILE_NAME));
        // The second unlock loads the key the first one created and uploaded, so both reports
        // carry the same keycode.
        assertEquals(keycode, report(3).getStringExtra("keycode"));

        command(service, new Intent(unlock).putExtra("password", "wrong"));
        // A wrong password gives errorCode 1, while success gives 0.
        assertEquals(1, report(3).getIntExtra("errorCode", -1));

        // Command 4 re-protects the same keycode under "second": readKeycode with that password
        // returns the old keycode, and "first" now fails with errorCode 1.
        command(service, new Intent(unlock).putExtra("command", 4).putExtra("newPassword", "second"));
        assertEquals(0, report(4).getIntExtra("errorCode", -1));
        assertEquals(keycode, BackupFiles.readKeycode(app, "second", 2));
        command(service, new Intent(unlock).putExtra("password", "first"));
        assertEquals(1, report(3).getIntExtra("errorCode", -1));

        // Command 5 ends the service, which shows up as a stop by itself.
        command(service, new Intent(unlock).putExtra("command", 5));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anUnlockThatFailsReportsAnError() throws Exception {
        // With tokens refused for this account the unlock fails at the server, which is reported
        // as errorCode 2 rather than the wrong-password code 1.
        server.refuseTokensOf(MAIL);
        command(null, new Intent(app, DriveSyncManagerV2.class).putExtra("command", 3).putExtra("password", "first"));
        assertEquals(2, report(3).getIntExtra("errorCode", -1));
    }
}
