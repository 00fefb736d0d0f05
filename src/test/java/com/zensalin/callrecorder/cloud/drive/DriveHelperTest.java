/*
 * Exercises DriveHelper sync, download and restore against a DriveServerStandIn kept in a
 * temporary folder. Before each test the server is bound to this JVM, DriveHelper is reset and
 * given a callback, and a Drive-scoped token from Google sign-in is stored with DriveHelper.
 * record puts a recording file and its row in place, and syncAndWait runs a sync and waits for it
 * to end. The callback adds everything it receives to reports in arrival order, so reports.get(0)
 * is the first outcome.
 */
package com.zensalin.callrecorder.cloud.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.zensalin.callrecorder.common.RecordingStorage;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.exception.TokenExpiredException;
import com.zensalin.callrecorder.exception.WrongPasswordException;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.sync.SyncResult;
import com.zensalin.callrecorder.utils.LicenseUtils;

import driveserver.DriveServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveHelperTest {
    private static final String MAIL = "alice@mail.example";

    @Rule
    public TemporaryFolder cloudFolder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> reports = new ArrayList<>();
    private final DriveHelper.DriveCallback callback = new DriveHelper.DriveCallback() {
        @Override
        public void onSyncStarted() {
        }

        @Override
        public void onResult(SyncResult[] results) {
            // Only the first SyncResult of each report is kept.
            reports.add(results[0]);
        }

        @Override
        public void onError(Exception e) {
            reports.add(e);
        }
    };
    private DriveServerStandIn server;

    @Before
    public void signIn() throws Exception {
        server = new DriveServerStandIn(cloudFolder.getRoot());
        server.useOnThisJvm();
        // getInstance returns one shared DriveHelper, so it is reset at the start of every test
        // before this test's callback is added.
        DriveHelper.getInstance().reset();
        DriveHelper.addCallback(callback);

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestScopes(BaseGoogleDriveActivity.DRIVE_SCOPE).build();
        Intent result = GoogleSignIn.getClient(app, options).getSignInIntent()
                .putExtra("email", MAIL).putExtra("displayName", "Alice");
        GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(result).getResult();
        // The scope string is "oauth2:" followed by the Drive scope URI, which is the form
        // GoogleAuthUtil.getToken takes.
        String token = GoogleAuthUtil.getToken(app, account.getAccount(),
                "oauth2:" + BaseGoogleDriveActivity.DRIVE_SCOPE.getScopeUri());
        DriveHelper.saveMail(app, account.getEmail());
        // The mail and token are in place before any test calls requestSync.
        DriveHelper.saveTokens(app, token, account.getDisplayName(), null);
    }

    @After
    public void tearDown() throws Exception {
        // The callback is registered through a static method, so it must be removed here or it
        // could still collect reports in later tests.
        DriveHelper.removeCallback(callback);
        DatabaseHelper.getInstance(app).close();
        server.stop();
    }

    private RecordedCall record(String phone, long time) throws Exception {
        RecordedCall call = new RecordedCall();
        call.setStatus("active");
        call.setName(phone);
        call.setNumber(phone);
        // The name is phone_time.mp3, for example 5551111_1000.mp3, which is the title the server
        // checks look for.
        call.setFileName(phone + "_" + time + ".mp3");
        call.setTimestamp(time);
        call.setDuration(time);
        File dir = new File(RecordingStorage.getRecordedCallsPath());
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, call.getFileName()))) {
            // The fixed content "audio of <phone>" lets the download check compare the bytes
            // exactly.
            out.write(("audio of " + phone).getBytes("UTF-8"));
        }
        new RecordedCallTable(app).saveCall(call, true);
        return call;
    }

    private void syncAndWait() throws InterruptedException {
        DriveHelper.requestSync();
        // Polls up to 400 × 25 ms, about 10 s. If the sync is still running after that, the test
        // carries on regardless.
        for (int i = 0; i < 400 && DriveHelper.isSyncing(); i++) {
            Thread.sleep(25);
        }
        // Runs whatever the sync posted to the main looper before reports is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void syncUploadsTheRecordingsAndMarksTheirRowsAndAFileOnlyInTheCloudComesBack() throws Exception {
        RecordedCall first = record("5551111", 1000);
        record("5552222", 2000);
        syncAndWait();

        assertTrue(server.titlesOf(MAIL).contains("5551111_1000.mp3"));
        assertTrue(server.titlesOf(MAIL).contains("5552222_2000.mp3"));
        // A single report covers both calls.
        assertEquals(2, ((SyncResult) reports.get(0)).calls.size());
        for (RecordedCall row : new RecordedCallTable(app).getActiveCalls(0, 10)) {
            assertEquals("uploaded", row.getStatus());
            assertEquals("uploaded", row.getSyncStatus());
            // The account column holds "google_" followed by the signed-in mail.
            assertEquals("google_" + MAIL, row.getAccount());
            assertNotNull(row.getCloudFileId());
        }

        File local = new File(RecordingStorage.getRecordedCallsPath(), first.getFileName());
        // With the local file gone, downloadRecording must rebuild it from the uploaded copy, and
        // its bytes must match.
        assertTrue(local.delete());
        RecordedCall row = new RecordedCallTable(app).findByPhoneNumber("5551111");
        assertTrue(DriveHelper.getInstance().downloadRecording(row));
        assertEquals("audio of 5551111", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
    }

    @Test
    public void restoreBringsTheBackupBackOnlyWithTheRightPassword() throws Exception {
        // The admin password is stored as the hmacSignature of the plain text, and restore is
        // given signatures in that same form.
        app.getSharedPreferences("adminPref", 0).edit()
                .putString("adminPasswordHash", LicenseUtils.hmacSignature("secret")).commit();
        record("5551111", 1000);
        syncAndWait();
        assertTrue(DriveHelper.getInstance().hasBackup());

        RecordedCallTable table = new RecordedCallTable(app);
        // Marking the only row deleted empties the active list, so the effect of the restore is
        // visible.
        table.markDeleted(table.findByPhoneNumber("5551111").getStartTime());
        assertTrue(table.getActiveCalls(0, 10).isEmpty());

        // restore with the wrong signature must throw WrongPasswordException. The AssertionError
        // after it is not caught by that catch, so a normal return fails the test.
        try {
            DriveHelper.getInstance().restore(LicenseUtils.hmacSignature("wrong"));
            throw new AssertionError("a wrong password restored the backup");
        } catch (WrongPasswordException expected) {
        }
        // restore returns true, and the row is active again with its phone number.
        assertTrue(DriveHelper.getInstance().restore(LicenseUtils.hmacSignature("secret")));
        List<RecordedCall> restored = new RecordedCallTable(app).getActiveCalls(0, 10);
        assertEquals(1, restored.size());
        assertEquals("5551111", restored.get(0).getPhoneNumber());
    }

    @Test
    public void aRefusedTokenReachesTheCallbackAsTokenExpired() throws Exception {
        record("5551111", 1000);
        // The server refuses this account's token, so the first report must be
        // TokenExpiredException and nothing is uploaded.
        server.refuseTokensOf(MAIL);
        syncAndWait();
        assertTrue(reports.get(0) instanceof TokenExpiredException);
        assertFalse(server.titlesOf(MAIL).contains("5551111_1000.mp3"));
    }
}
