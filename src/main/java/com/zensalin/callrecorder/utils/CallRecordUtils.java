package com.zensalin.callrecorder.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.quabetor.library.util.FileUtils;
import com.zensalin.callrecorder.common.RecordingStorage;
import com.zensalin.callrecorder.model.CallFlags;
import com.zensalin.callrecorder.model.ContactIdentity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for the call records and the app's own bookkeeping.
 */
public class CallRecordUtils {

    /**
     * The times the app was started, newest first. Never null, and the caller may change it.
     */
    public static List<Long> readAppStartTimes(Context context) {
        List<Long> times = new ArrayList<>();
        String stored = context.getSharedPreferences("adminPref", Context.MODE_PRIVATE)
                .getString("appStartTimes", "");
        for (String time : stored.split(",")) {
            if (time.length() > 0) {
                times.add(Long.parseLong(time));
            }
        }
        return times;
    }

    public static void writeAppStartTimes(Context context, List<Long> startTimes) {
        context.getSharedPreferences("adminPref", Context.MODE_PRIVATE).edit()
                .putString("appStartTimes", TextUtils.join(",", startTimes)).apply();
    }

    /**
     * The admin log, one "code;millis[;1]" record each, oldest first.
     */
    public static List<String> readAdminActivity(Context context) {
        List<String> records = new ArrayList<>();
        String stored = context.getSharedPreferences("adminPref", Context.MODE_PRIVATE)
                .getString("adminActivity", "");
        for (String record : stored.split("\n")) {
            if (record.length() > 0) {
                records.add(record);
            }
        }
        return records;
    }

    public static void writeAdminActivity(Context context, List<String> records) {
        context.getSharedPreferences("adminPref", Context.MODE_PRIVATE).edit()
                .putString("adminActivity", TextUtils.join("\n", records)).apply();
    }

    /**
     * The name of a new recording of this number: the number (a placeholder when it is unknown)
     * and the start time.
     */
    public static String buildRecordFileName(String phoneNumber) {
        String number = TextUtils.isEmpty(phoneNumber) ? "UNKNOWN" : phoneNumber.replaceAll("[^0-9+A-Za-z_]", "");
        return number + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".amr";
    }

    /**
     * The folder of the recorded video calls, apart from the audio recordings.
     */
    public static String getVideoDir() {
        return RecordingStorage.getBaseDirectory().concat("/recordedVideos");
    }

    /**
     * A new file in the video folder, named after the app the call came from.
     */
    public static File createVideoFile(String source) {
        File dir = new File(getVideoDir());
        dir.mkdirs();
        String name = TextUtils.isEmpty(source) ? "video" : source.replaceAll("[^0-9A-Za-z_]", "");
        return new File(dir, name + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
    }

    /**
     * Copies a file, or a folder with everything in it, into the target folder (under its own
     * name). What cannot be copied is left out.
     */
    public static void copyRecursively(File source, File targetFolder) {
        File target = new File(targetFolder, source.getName());
        if (source.isDirectory()) {
            target.mkdirs();
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyRecursively(child, target);
                }
            }
        } else if (source.isFile()) {
            targetFolder.mkdirs();
            FileUtils.copyFile(source, target);
        }
    }

    /**
     * The removable SD card's folder of this app, or null when there is none.
     */
    public static File findExternalSdCard(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && Environment.isExternalStorageRemovable(dirs[i])) {
                return dirs[i];
            }
        }
        return null;
    }

    private static File blacklistFile(Context context) {
        return new File(context.getFilesDir(), "blacklist");
    }

    /**
     * The numbers that are not recorded: name and number each. An unreadable list reads as what
     * was read of it.
     */
    public static List<ContactIdentity> readBlacklist(Context context) {
        List<ContactIdentity> contacts = new ArrayList<>();
        File file = blacklistFile(context);
        if (!file.exists()) {
            return contacts;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int split = line.lastIndexOf('\t');
                if (split >= 0) {
                    ContactIdentity contact = new ContactIdentity();
                    contact.setName(line.substring(0, split));
                    contact.setNumber(line.substring(split + 1));
                    contacts.add(contact);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contacts;
    }

    public static boolean isBlacklisted(List<ContactIdentity> blacklist, String number) {
        for (ContactIdentity contact : blacklist) {
            if (contact.getNumber().equals(number)) {
                return true;
            }
        }
        return false;
    }

    public static void appendBlacklistEntry(Context context, String name, String number) throws IOException {
        try (Writer writer = new FileWriter(blacklistFile(context), true)) {
            writeBlacklistEntry(writer, name, number);
        }
    }

    /**
     * Replaces the stored blacklist with these entries.
     */
    public static void writeBlacklist(Context context, List<CallFlags> entries) {
        try (Writer writer = new FileWriter(blacklistFile(context), false)) {
            for (CallFlags entry : entries) {
                writeBlacklistEntry(writer, entry.getName(), entry.getNumber());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeBlacklistEntry(Writer writer, String name, String number) throws IOException {
        writer.write((name == null ? "" : name.replace('\t', ' ').replace('\n', ' ')) + "\t" + number + "\n");
    }
}
