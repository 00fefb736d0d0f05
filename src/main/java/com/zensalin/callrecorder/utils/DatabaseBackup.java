/*
 * Backs up, exports and restores the app's call database and its recording files. A full backup
 * copies the live database file and the recordings folder into a chosen folder, and
 * restoreDatabase reads them back, copying the recordings first and then saving the backup's
 * active calls into the live table. Separately, exportDatabase writes a byte copy of the database
 * to a fixed folder under Android/data on external storage. hasExternalBackup and
 * restoreExternalBackup read that same path, so all three must build the same path. importDatabase
 * merges rows from any SQLite file of the same schema into the live database in one transaction.
 */
package com.zensalin.callrecorder.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.common.RecordingStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DatabaseBackup {

    /**
     * Creates the backup folder if it is missing, then places the database file and the recordings
     * tree side by side inside it, which is the layout restoreDatabase expects.
     */
    public static void backupDatabase(Context context, String backupFolder) {
        File folder = new File(backupFolder);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File db = context.getDatabasePath("salephone.db");
        // The copy keeps the database's own file name, so restoreDatabase can find it under that
        // name in the backup folder.
        com.quabetor.library.util.FileUtils.copyFile(db, new File(backupFolder, db.getName()));
        File recordingDir=new File(RecordingStorage.getRecordedCallsPath());
        // The recordings directory is copied into the backup folder, so it appears there as a
        // subfolder under its own name.
        CallRecordUtils.copyRecursively(recordingDir,new File(backupFolder));
    }

    /**
     * Returns the absolute path of the exported copy, or null if any step throws; an existing copy
     * at that path is overwritten.
     */
    public static String exportDatabase(Context context) {
        try {
            File db = context.getDatabasePath("salephone.db");
            String fileName = Environment.getExternalStorageDirectory().getAbsolutePath()
                    .concat("/Android/data/")
                    .concat("com.zensalin.callrecorder")
                    .concat("/")
                    .concat("salephone.db");
            final File externalFile = new File(fileName);
            if (!externalFile.getParentFile().exists()) {
                externalFile.getParentFile().mkdirs();
            }
            // Both streams are closed by try-with-resources even when a read or write fails; the
            // loop writes only the len bytes each read returned.
            try (FileOutputStream fos = new FileOutputStream(externalFile);
                 FileInputStream fis = new FileInputStream(db)) {
                byte[] byteBuffer = new byte[2048];
                int len = 0;
                while ((len = fis.read(byteBuffer)) != -1) {
                    fos.write(byteBuffer, 0, len);
                }
                fos.flush();
            }
            return externalFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Merges the exported copy back into the live database and deletes the copy only if the merge
     * succeeded, so a failed import leaves it in place for another try.
     */
    public static boolean restoreExternalBackup(Context context) {
        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath()
                .concat("/Android/data/com.zensalin.callrecorder/")
                .concat("salephone.db");
        boolean rs = importDatabase(context, fileName);
        if (rs) {
            new File(fileName).delete();
        }
        return rs;
    }

    /**
     * Returns false without touching the live database when the file is missing; an empty file is
     * deleted first and then false is returned.
     */
    public static boolean importDatabase(Context context, String dbPath) {
        File tempDb = new File(dbPath);
        if (!(tempDb.exists())) {
            return false;
        }
        if (tempDb.length() < 1) {
            tempDb.delete();
            return false;
        }
        File savedDatabase=context.getDatabasePath("salephone.db");
        // The live database is opened read-write and always closed in the finally block, whichever
        // way the method ends.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(savedDatabase.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            // SQLite does not allow ATTACH inside a transaction, so the source is attached before
            // beginTransaction and detached only after endTransaction.
            db.execSQL("ATTACH DATABASE ? AS other", new Object[]{dbPath});
            // The tables are imported all together or not at all.
            db.beginTransaction();
            // Each insert copies only the named columns, in matching order in both lists; unnamed
            // live columns take their defaults, and rows are appended rather than replacing
            // existing ones.
            db.execSQL(String.format("INSERT INTO %s(%s, %s, %s, %s, %s, %s) SELECT %s, %s, %s, %s, %s, %s FROM other.%s",
                    "caller_settings",
                    "phone_number",
                    "display_name",
                    "hide_info_screen",
                    "hide_adding_info_screen",
                    "status",
                    "last_modified",
                    "phone_number",
                    "display_name",
                    "hide_info_screen",
                    "hide_adding_info_screen",
                    "status",
                    "last_modified",
                    "caller_settings"));
            db.execSQL(String.format("INSERT INTO %s(%s, %s, %s, %s, %s, %s, %s, %s, %s, %s) SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM other.%s",
                    "recorded_calls",
                    "phone_number",
                    "display_name",
                    "lookup_name",
                    "file_path",
                    "recorded_time",
                    "duration",
                    "status",
                    "last_modified",
                    "note",
                    "callType",
                    "phone_number",
                    "display_name",
                    "lookup_name",
                    "file_path",
                    "recorded_time",
                    "duration",
                    "status",
                    "last_modified",
                    "note",
                    "callType",
                    "recorded_calls"));
            db.execSQL(String.format("INSERT INTO %s(%s, %s, %s, %s, %s, %s, %s) SELECT %s, %s, %s, %s, %s, %s, %s FROM other.%s",
                    "caller_note",
                    "phone_number",
                    "display_name",
                    "lookup_name",
                    "note",
                    "status",
                    "last_modified",
                    "call_id",
                    "phone_number",
                    "display_name",
                    "lookup_name",
                    "note",
                    "status",
                    "last_modified",
                    "call_id",
                    "caller_note"));
            db.execSQL(String.format("INSERT INTO %s(%s, %s, %s, %s, %s, %s, %s, %s, %s) SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM other.%s",
                    "caller_event",
                    "phone_number",
                    "display_name",
                    "lookup_name",
                    "event_name",
                    "event_content",
                    "event_type",
                    "event_time",
                    "status",
                    "last_modified",
                    "phone_number",
                    "display_name",
                    "lookup_name",
                    "event_name",
                    "event_content",
                    "event_type",
                    "event_time",
                    "status",
                    "last_modified",
                    "caller_event"));
            db.setTransactionSuccessful();
            db.endTransaction();
            // If DETACH throws, the catch still returns false even though the transaction has
            // already been committed.
            db.execSQL("DETACH DATABASE other");
        } catch (Exception e) {
            e.printStackTrace();
            // Ending the transaction without setTransactionSuccessful rolls back every insert, so
            // no table is left half-imported.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            return false;
        } finally {
            db.close();
        }
        return true;
    }

    /**
     * Treats a zero-length file as no backup, the same test importDatabase applies before deleting
     * such a file.
     */
    public static boolean hasExternalBackup() {
        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath()
                .concat("/Android/data/")
                .concat("com.zensalin.callrecorder")
                .concat("/")
                .concat("salephone.db");
        File file = new File(fileName);
        return file.exists() && file.length() > 0;
    }

    /**
     * Recordings are copied back before the database file is checked, so they are restored even
     * when the method then throws for a missing or empty database.
     */
    public static void restoreDatabase(Context context, String backupFolder) throws Exception {
        //restore recording folder
        File recordingStoragePath=new File(RecordingStorage.getRecordedCallsPath());
        // The source is the subfolder that backupDatabase created under the recordings directory's
        // name, and it is copied into that directory's parent.
        String targetDir=backupFolder.concat("/").concat(recordingStoragePath.getName());
        CallRecordUtils.copyRecursively(new File(targetDir),recordingStoragePath.getParentFile());
        //restore database
        RecordedCallTable recordedCallTable=new RecordedCallTable(context);
        File backupDatabase = new File(backupFolder, "salephone.db");
        if (!(backupDatabase.exists() && backupDatabase.length() > 0)) {
            throw new Exception("Database file is not found");
        }
        // The backup is opened read-only and only its active calls are read and saved through the
        // live table.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(backupDatabase.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        RecordedCallTable backupRecordCallTable = new RecordedCallTable(database);
        recordedCallTable.saveAllCalls(backupRecordCallTable.getActiveCalls(0, 0));
        database.close();
    }
}
