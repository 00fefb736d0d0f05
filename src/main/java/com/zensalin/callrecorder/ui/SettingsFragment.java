/*
 * Backs a call-recorder settings screen and offers static read and write helpers over the private
 * "SettingsPref" preferences file, which other code can call without the fragment. onCreateView
 * binds header checkboxes and buttons to those preferences and builds three contact lists in
 * initLists: numbers hidden from the info screen, numbers hidden from the adding screen, and a
 * blacklist read from a file. The header tabs swap which adapter the single ListView shows and set
 * selectedView, which later decides where a contact picked from the menu (request 102) is added.
 * Other results arrive in onActivityResult: 103 for accessibility, 104 for a recorder folder path
 * and 105 for screen capture. Backup and restore run on AsyncTasks, and blacklist removals are
 * written back only in onDestroyView.
 */
package com.zensalin.callrecorder.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.GeneralSettingsActivity;
import com.zensalin.callrecorder.adapter.HidePopupAdapter;
import com.zensalin.callrecorder.data.calls.CallRecordRepository;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.common.ProVersionChecker;
import com.zensalin.callrecorder.model.CallFlags;
import com.zensalin.callrecorder.model.ContactIdentity;
import com.zensalin.callrecorder.service.KeepAppAliveService;
import com.zensalin.callrecorder.utils.CallRecordUtils;
import com.zensalin.callrecorder.utils.ContactUtils;
import com.zensalin.callrecorder.utils.DatabaseBackup;
import com.zensalin.callrecorder.utils.DeviceUtils;
import com.zensalin.callrecorder.utils.DialogUtils;
import com.quabetor.library.AndroidExploreActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseFragment {
    private ListView listView;
    private TextView showingInfoView;
    private TextView addingInfoView;
    private TextView ignoreRecordView;
    private SharedPreferences prefs;
    /**
     * Records whose hide-info-screen flag is set; shown by showingAdapter and filled by initLists
     * and addContactsToList.
     */
    private List<CallFlags> infoList;
    private HidePopupAdapter showingAdapter;
    /**
     * Records whose hide-adding-info-screen flag is set; shown by addingAdapter, which is the list
     * visible when the view opens.
     */
    private List<CallFlags> addingList;
    private HidePopupAdapter addingAdapter;
    /**
     * Blacklist entries wrapped as CallFlags carrying only a name and number; removals here stay
     * in memory until onDestroyView.
     */
    private List<CallFlags> ignoreList;
    private HidePopupAdapter ignoreAdapter;
    /**
     * Set only when an item is removed from ignoreList, so onDestroyView rewrites the blacklist
     * file only after a removal.
     */
    private boolean ignoreChanged = false;
    /**
     * Compared by identity in importContact to choose the target list; it is set to addingInfoView
     * in onCreateView before any contact can be picked.
     */
    private TextView selectedView = null;
    private TextView pathView;
    private CheckBox hidePopupBox;
    private CheckBox softRecorderBox;
    private CheckBox detectNumberBox;

    /**
     * Built lazily on the first check of useOtherRecorderBox and reused on later checks.
     */
    private Dialog pathDialog;
    private CheckBox useOtherRecorderBox;
    private Button dataButton;

    /**
     * Each static getter reads the same "SettingsPref" file that prefs points to in onCreateView,
     * so values edited on this screen are what these return.
     */
    public static boolean isShakeToRecord(Context context) {
        return context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .getBoolean("shakeToRecord",
                        false);
    }

    /**
     * Returns -1 when the key was never stored; set3gpAudioSource writes it.
     */
    public static int get3gpAudioSource(Context context) {
        return context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .getInt("3gpAudioSource",
                        -1);
    }

    /**
     * Falls back to the AMR_NB encoder constant when unset; nothing in this class writes this key.
     */
    public static int getAudioEncoder(Context context) {
        return context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .getInt("audioEncoder", MediaRecorder.AudioEncoder.AMR_NB);
    }

    /**
     * Falls back to the THREE_GPP output format when unset; nothing in this class writes this key.
     */
    public static int getAudioFormat(Context context) {
        return context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .getInt("audioFormat",
                        MediaRecorder.OutputFormat.THREE_GPP);
    }

    /**
     * Returns 0 when unset; written by setDeletedCallsPeriod.
     */
    public static int getDeletedCallsPeriod(Context context) {
        return context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .getInt("deleted_calls_period", 0);
    }

    /**
     * Returns 1 when unset; nothing in this class writes this key.
     */
    public static int getDelayIncoming(Context context) {
        return context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .getInt("delayIncoming", 1);
    }

    /**
     * Returns null when unset; written by setLauncherNumber.
     */
    public static String getLauncherNumber(Context context) {
        return context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .getString("launcherNumber", null);
    }

    /**
     * The checkbox and setSoftRecorder store 1 when the soft recorder is on and 0 when it is off.
     */
    public static int getMp3Config(Context context) {
        return context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .getInt("mp3Config", 0);
    }

    public static int getMp3AudioSource(Context context) {
        return context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .getInt("mp3AudioSource",
                        -1);
    }

    /**
     * x and y come from separate keys, with defaults 0 and 100; index 0 is x and index 1 is y.
     */
    public static int[] getNoteViewPosition(Context context) {
        SharedPreferences sp = context.getSharedPreferences("SettingsPref",
                Context.MODE_PRIVATE);
        return new int[]{sp.getInt("noteViewX", 0), sp.getInt("noteViewY", 100)};
    }

    /**
     * The same default path is shown in pathView when nothing is stored; a successful request 104
     * overwrites it.
     */
    public static String getOtherRecorderPath(Context context) {
        return context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .getString("otherRecorderPath",
                        "/sdcard/Call");
    }

    public static int getDelayOutgoing(Context context) {
        return context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .getInt("delayOutgoing", 1);
    }

    /**
     * Holds "mp3" or "3gp" when written from this class, and falls back to "3gp" when unset.
     */
    public static String getFileType(Context context) {
        return context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .getString("fileType", "3gp");
    }

    public static int getVolumeScale(Context context) {
        return context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .getInt("volumeScale", 0);
    }

    /**
     * Loose suffix match between a number and the list entries, used so addContactsToList does not
     * show the same number twice. For example, "0912345678" becomes "912345678", and an entry
     * "+84912345678" ends with it, so the result is true. A null or empty list, or a null check or
     * number, gives false.
     */
    private boolean containsNumber(List<CallFlags> list, CallFlags check) {
        if (check == null || check.getNumber() == null || list == null || list.isEmpty()) {
            return false;
        }
        String number = check.getNumber();
        // Only one leading zero is dropped, so a local trunk prefix does not block a suffix match
        // against an international form.
        if (number.startsWith("0")) {
            number = number.substring(1).trim();
        }
        // A number of five digits or fewer after stripping is never treated as a match: "012345"
        // becomes "12345" and returns false. Such numbers are always added again.
        if (number.length() <= 5) {
            return false;
        }
        for (ContactIdentity id : list) {
            String compare = id.getNumber();
            if (compare.startsWith("0")) {
                compare = compare.substring(1);
            }
            // The match works in either direction. The entry's raw number may end with the checked
            // number, or the checked number may end with the entry's zero-stripped number, for
            // example "84912345678" against the entry "0912345678".
            if (id.getNumber().endsWith(number) || number.endsWith(compare)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFormat12h(Context ctx) {
        return ctx.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE).getBoolean(
                "format12h", false);
    }

    public static boolean isHideLatestNote(Context context) {
        return context.getSharedPreferences("SettingsPref",
                Context.MODE_PRIVATE).getBoolean("hideLatestNote", false);
    }

    public static boolean isKeepAppAlive(Context context) {
        return context.getSharedPreferences("SettingsPref",
                Context.MODE_PRIVATE).getBoolean("keepAppAlive", false);
    }

    public static boolean isTurnOnSpeaker(Context context) {
        return context.getSharedPreferences("SettingsPref",
                Context.MODE_PRIVATE).getBoolean("turnOnSpeaker", false);
    }

    public static boolean isNoiseSuppress(Context context) {
        return context.getSharedPreferences("SettingsPref",
                Context.MODE_PRIVATE).getBoolean("noiseSuppress", false);
    }

    /**
     * Same test as the soft recorder checkbox uses in onCreateView. Both conditions must hold, so
     * fileType "MP3" with mp3Config 0 gives false, and "mp3" with mp3Config 1 gives true.
     */
    public static boolean isSoftRecorder(Context context) {
        int mp3Config = context.getSharedPreferences("SettingsPref",
                Context.MODE_PRIVATE).getInt("mp3Config", 0);
        String fileType = getFileType(context);
        return fileType != null && fileType.equalsIgnoreCase("mp3") && mp3Config > 0;
    }

    /**
     * Persists keep-alive as on, then starts KeepAliveService. ContextCompat picks
     * startForegroundService on Android O and later and plain startService before that.
     */
    public static void startKeepAlive(Context context) {
        SharedPreferences sp = context.getSharedPreferences("SettingsPref",
                Context.MODE_PRIVATE);
        // apply writes in the background, unlike the commit used by the setters below.
        sp.edit().putBoolean("keepAppAlive", true).apply();
        // Keeping the app alive also turns on the notification icon.
        sp.edit().putBoolean("showNotificationIcon", true).apply();
        Intent i = new Intent(context, KeepAppAliveService.class);
        ContextCompat.startForegroundService(context, i);
    }

    /**
     * Needs listView already assigned, so onCreateView calls it after finding the views. A new
     * repository is shared by the two click listeners below.
     */
    private void initLists() {
        final CallRecordRepository repository = new CallRecordRepository(activity);
        List<CallFlags> items = repository.getAll();
        infoList = new ArrayList<>();
        addingList = new ArrayList<>();
        ignoreList = new ArrayList<>();
        // One record may be added to both lists when both of its flags are set.
        for (CallFlags record : items) {
            if (record.isHideInfoScreen()) {
                infoList.add(record);
            }
            if (record.isHideAddingInfoScreen()) {
                addingList.add(record);
            }
        }
        // Tapping an entry removes it from the screen and clears its database flag at once, and
        // the result of the update is logged.
        showingAdapter = new HidePopupAdapter(activity, infoList, new HidePopupAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, CallFlags r) {
                showingAdapter.removeItem(r);
                Logger.debug("SettingsFragment",
                        "updateHideInfoScreenColumn, result=" + repository.updateHideInfoScreen(r.getNumber(), false));
            }
        });
        addingAdapter = new HidePopupAdapter(activity, addingList, new HidePopupAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, CallFlags r) {
                addingAdapter.removeItem(r);
                Logger.debug("SettingsFragment",
                        "updateHideAddingInfoScreenColumn, result=" + repository.updateHideAddingInfoScreen(r.getNumber(), false));
            }
        });
        // The ignore list comes from the blacklist file, not from the repository.
        List<ContactIdentity> contacts = CallRecordUtils.readBlacklist(activity);
        for (ContactIdentity contact : contacts) {
            CallFlags record = new CallFlags();
            record.setNumber(contact.getNumber());
            record.setName(contact.getName());
            ignoreList.add(record);
        }
        // Reset on each rebuild, so only removals made since this view was created trigger the
        // write in onDestroyView.
        ignoreChanged = false;
        // Unlike the other two lists, a removal here only marks ignoreChanged; the file is
        // rewritten in onDestroyView.
        ignoreAdapter = new HidePopupAdapter(activity, ignoreList, new HidePopupAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, CallFlags r) {
                ignoreAdapter.removeItem(r);
                ignoreChanged = true;
            }
        });
        // Matches selectedView = addingInfoView in onCreateView, so the visible list and the
        // target of a picked contact agree at start.
        listView.setAdapter(addingAdapter);
    }

    /**
     * Handles the contact picked through request 102. It reads the _ID of the first row and loads
     * that contact's name and phone numbers. It then routes them by selectedView to the blacklist
     * or to one of the two hide lists.
     */
    private void importContact(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts
                        ._ID));
                String name = ContactUtils.getContactName(activity, id);
                List<ContactUtils.PhoneEntry> phones = ContactUtils.getPhoneNumbers(activity, id);
                // If selectedView matches none of the three tabs, the contact is ignored.
                if (selectedView == ignoreRecordView) {
                    addIgnoredContacts(name, phones);
                } else if (selectedView == addingInfoView) {
                    addContactsToList(name, phones, false);
                } else if (selectedView == showingInfoView) {
                    addContactsToList(name, phones, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released even when a lookup throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only starts the capture prompt on Lollipop and later, where MediaProjection exists. The
     * grant comes back in onActivityResult as request 105, and on older versions this does
     * nothing.
     */
    private void requestScreenCapture() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager manager = (MediaProjectionManager) getActivity().getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE);
            Intent intent = manager.createScreenCaptureIntent();
            startActivityForResult(intent, 105);
        }
    }

    /**
     * These setters use commit, which writes to disk before returning, so readers on any thread
     * see the new value at once.
     */
    public static void setDeletedCallsPeriod(Context context, int value) {
        context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .edit().putInt("deleted_calls_period", value).commit();
    }

    public static void setLauncherNumber(Context context, String value) {
        context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .edit().putString("launcherNumber", value).commit();
    }

    /**
     * Two separate commits, so there is a brief window where x is new and y is still the old
     * value.
     */
    public static void setNoteViewPosition(Context context, int x, int y) {
        SharedPreferences sp = context.getSharedPreferences("SettingsPref", Context
                .MODE_PRIVATE);
        sp.edit().putInt("noteViewX", x).commit();
        sp.edit().putInt("noteViewY", y).commit();
    }

    public static void set3gpAudioSource(Context context, int value) {
        context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .edit().putInt("3gpAudioSource", value).commit();
    }

    public static void setMp3AudioSource(Context context, int value) {
        context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE)
                .edit().putInt("mp3AudioSource", value).commit();
    }

    public static boolean isUseOtherRecorder(Context context) {
        return context.getSharedPreferences("SettingsPref",
                Context.MODE_PRIVATE).getBoolean("useOtherRecorder", false);
    }

    /**
     * Writes the same key pair as the soft recorder checkbox, so isSoftRecorder agrees with
     * whichever wrote last.
     */
    public static void setSoftRecorder(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("SettingsPref",
                Context.MODE_PRIVATE);
        if (value) {
            sp.edit().putString("fileType", "mp3").commit();
            sp.edit().putInt("mp3Config", 1).commit();
        } else {
            sp.edit().putString("fileType", "3gp").commit();
            sp.edit().putInt("mp3Config", 0).commit();
        }
    }

    /**
     * Each phone of the picked contact is stripped of formatting and checked against the blacklist
     * read once at the start. Any number not found there is appended to the file at once and shown
     * in ignoreList.
     */
    private void addIgnoredContacts(String name, List<ContactUtils.PhoneEntry> phones) throws IOException {
        List<ContactIdentity> blacklist = CallRecordUtils.readBlacklist(activity);
        for (ContactUtils.PhoneEntry phone : phones) {
            String number = ContactUtils.stripPhoneFormatting(phone.number);
            if (CallRecordUtils.isBlacklisted(blacklist, number)) {
                continue;
            }
            CallFlags record = new CallFlags();
            record.setName(name);
            record.setNumber(number);
            // Additions are persisted immediately, while removals wait for onDestroyView.
            CallRecordUtils.appendBlacklistEntry(activity, name, number);
            ignoreList.add(record);
            ignoreAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the chosen hide flag in the database for each phone of the contact, creating an
     * "active" record stamped with the current time when the number is unknown. It then shows the
     * number in the matching in-memory list. showingColumn true targets the info-screen flag and
     * infoList, and false targets the adding-screen flag and addingList.
     */
    private void addContactsToList(String name, List<ContactUtils.PhoneEntry> phones, boolean showingColumn) {
        CallRecordRepository repository = new CallRecordRepository(activity);
        for (ContactUtils.PhoneEntry phone : phones) {
            String number = ContactUtils.stripPhoneFormatting(phone.number);
            // Lookup uses the stripped number, so "+1 (555) 010-9999" and "+15550109999" find the
            // same record when the strip removes the formatting.
            CallFlags record = repository.getByPhoneNumber(number);
            if (record == null) {
                record = new CallFlags();
                record.setNumber(number);
                record.setName(name);
                record.setTimestamp(System.currentTimeMillis());
                record.setStatus("active");
                if (!showingColumn) {
                    record.setHideAddingInfoScreen(true);
                } else {
                    record.setHideInfoScreen(true);
                }
                repository.insert(record);
            } else if (record != null) {
                if (!showingColumn) {
                    repository.updateHideAddingInfoScreen(number, true);
                } else {
                    repository.updateHideInfoScreen(number, true);
                }
            }
            // The database is updated before this check, so a number already shown still has its
            // flag set, but it is not listed a second time.
            if (showingColumn) {
                if (containsNumber(infoList, record)) {
                    continue;
                }
                infoList.add(record);
                showingAdapter.notifyDataSetChanged();
            } else {
                if (containsNumber(addingList, record)) {
                    continue;
                }
                addingList.add(record);
                addingAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Restores the database from the backup folder off the main thread and reports the outcome
     * with a toast. When SD card storage is allowed and the SD card restore throws, it retries
     * once from internal storage.
     */
    public void restoreBackup(final boolean allowSDCardBackup) {
        new AsyncTask<Void, Void, Boolean>() {
            ProgressDialog progressDialog;

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean success = true;
                // With allowSDCardBackup true this prefers the external SD card. The Boolean in
                // the pair records whether that is where the folder ended up.
                Pair<File, Boolean> backupDir = getBackupDir(allowSDCardBackup);
                if (backupDir != null) {
                    try {
                        DatabaseBackup.restoreDatabase(getActivity(), backupDir.first.getAbsolutePath());
                        return success;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The retry happens only when the failed attempt was on the SD card; a
                        // failure on internal storage goes straight to returning false.
                        if (backupDir != null && backupDir.second) {
                            try {
                                backupDir = getBackupDir(false);
                                DatabaseBackup.restoreDatabase(getActivity(), backupDir
                                        .first.getAbsolutePath());
                                return success;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
                return false;
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Skips all UI work when the fragment has been detached while the task ran, since
                // getActivity could then be null.
                if (!isAttached()) {
                    return;
                }
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (result) { // Success
                    Toast.makeText(getActivity(),
                            R.string.import_data_successfully, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(),
                            R.string.restore_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    // The last argument makes the dialog cancelable by back. Cancelling hides the
                    // dialog but does not stop the task.
                    progressDialog = ProgressDialog.show(getActivity(),
                            getString(R.string.app_name),
                            getString(R.string.loading),
                            false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Chooses the backup root and creates "BackupNoteCallRecorder" under it. It returns the folder
     * paired with true when it lies on an external SD card, or false for the primary external
     * storage. It returns null only if no root could be found.
     */
    public Pair<File, Boolean> getBackupDir(boolean allowSDCardStorage) {
        boolean sdcard = false;
        File destinationFolder = null;
        // Short-circuit means findExternalSdCard is called only when SD card storage is allowed.
        // If it returns null, the code falls back to primary storage.
        if (!allowSDCardStorage || (destinationFolder = CallRecordUtils.findExternalSdCard(activity))
                == null) {
            // Internal storage
            destinationFolder = Environment.getExternalStorageDirectory();
        } else {
            sdcard = true;
        }
        if (destinationFolder != null) {
            File file = new File(destinationFolder, "BackupNoteCallRecorder");
            // The mkdirs result is not checked; a folder that cannot be created shows up later as
            // a backup or restore exception.
            file.mkdirs();
            return new Pair<>(file, sdcard);
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            importContact(data.getData());
        } else if (requestCode == 103) {
            // Request 103 ignores resultCode and checks the service state directly. The flag goes
            // to the default preferences file, not "SettingsPref".
            if (DeviceUtils.isAccessibilityServiceEnabled(activity)) {
                String key = getString(R.string.pref_granted_accessibility_permission);
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(key,
                        1).apply();
            }
        } else if (requestCode == 104) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String path = data.getStringExtra("path");
                if (path != null && path.length() > 0) {
                    // The path and the enabled flag are stored only once a non-empty path comes
                    // back; checking the box alone stores nothing.
                    prefs.edit().putBoolean("useOtherRecorder", true).commit();
                    prefs.edit().putString("otherRecorderPath", path).commit();
                    pathView.setText(path);
                    return;
                }
            }
            // Any cancel or empty path unchecks the box. That fires its listener, which stores
            // useOtherRecorder as false.
            useOtherRecorderBox.setChecked(false);
        } else if (requestCode == 105) {
            // The capture grant is handed to the app as a pending request, and keep-alive is
            // started so the service can use it.
            if (resultCode == Activity.RESULT_OK) {
                // Recorded as 1 so the box shows checked on the next view even without a pending
                // request.
                prefs.edit().putInt("autoDetectPhoneNumber", 1).apply();
                CallRecorderApp.getInstance().startPendingRequest(resultCode, data);
                startKeepAlive(getActivity());
            } else {
                // Unchecking fires the box listener, which stores 0 and clears any pending
                // request.
                detectNumberBox.setChecked(false);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the add-contact action appears.
        setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings, menu);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        setActionBarTitle(getString(R.string.menu_settings));
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        listView = rootView.findViewById(R.id.listView);
        View headerView = rootView.findViewById(R.id.headerView);
        // Same file the static helpers read, so the listeners below change what the rest of the
        // app sees.
        prefs = activity.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE);

        headerView.findViewById(R.id.generalButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, GeneralSettingsActivity.class);
                startActivity(intent);
            }
        });
        showingInfoView = headerView.findViewById(R.id.showingInfoView);
        // Each tab recolors all three labels, swaps the list adapter and sets selectedView, which
        // decides where the next picked contact goes.
        showingInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showingInfoView.setTextColor(getResources().getColor(R.color
                        .show_info_selected_color));
                addingInfoView.setTextColor(getResources().getColor(R.color
                        .show_info_normal_color));
                ignoreRecordView.setTextColor(getResources().getColor(R.color
                        .show_info_normal_color));
                listView.setAdapter(showingAdapter);
                selectedView = showingInfoView;
            }
        });
        addingInfoView = headerView.findViewById(R.id.addingInfoView);
        addingInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showingInfoView.setTextColor(getResources().getColor(R.color
                        .show_info_normal_color));
                addingInfoView.setTextColor(getResources().getColor(R.color
                        .show_info_selected_color));
                ignoreRecordView.setTextColor(getResources().getColor(R.color
                        .show_info_normal_color));
                listView.setAdapter(addingAdapter);
                selectedView = addingInfoView;
            }
        });
        ignoreRecordView = headerView.findViewById(R.id.ignoreRecordView);
        ignoreRecordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showingInfoView.setTextColor(getResources().getColor(R.color
                        .show_info_normal_color));
                addingInfoView.setTextColor(getResources().getColor(R.color
                        .show_info_normal_color));
                ignoreRecordView.setTextColor(getResources().getColor(R.color
                        .show_info_selected_color));
                listView.setAdapter(ignoreAdapter);
                selectedView = ignoreRecordView;
            }
        });

        pathView = headerView.findViewById(R.id.pathView);
        useOtherRecorderBox = headerView.findViewById(R.id.useOtherRecorderCheckBox);
        // The stored state is applied before the listener is attached, so opening the screen does
        // not pop the path dialog.
        useOtherRecorderBox.setChecked(prefs.getBoolean("useOtherRecorder", false));
        pathView.setText(prefs.getString("otherRecorderPath", "/sdcard/Call"));
        useOtherRecorderBox.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Built once per view and reused, so repeated checks show the same dialog.
                    if (pathDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(getString(R.string.app_name))
                                .setMessage(getString(R.string.use_other_recorder_msg))
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DialogInterface
                                        .OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(activity, AndroidExploreActivity
                                                .class);
                                        // The choice is finished in onActivityResult under request
                                        // 104.
                                        startActivityForResult(intent, 104);
                                    }
                                })
                                .setNegativeButton(getString(R.string.miui_tutorial), new
                                        DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Unchecked before leaving for the guide, so the option
                                        // stays off.
                                        useOtherRecorderBox.setChecked(false);
                                        try {
                                            String url = getString(R.string
                                                    .guide_use_with_other_recorder_url);
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(url));
                                            activity.startActivity(browserIntent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(activity, e.getMessage(), Toast
                                                    .LENGTH_SHORT).show();
                                        }
                                        dialog.cancel();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        // Back leaves the box off, as the stored option is.
                                        useOtherRecorderBox.setChecked(false);
                                    }
                                });
                        pathDialog = builder.create();
                    }
                    pathDialog.show();
                } else {
                    prefs.edit().putBoolean("useOtherRecorder", false).commit();
                }
            }
        });
        // Default tab, matching the adapter initLists puts on the list.
        selectedView = addingInfoView;
        dataButton = headerView.findViewById(R.id.dataButton);
        // The same button imports when ProVersionChecker.isAppReady is true and exports otherwise;
        // only the label changes here.
        if (ProVersionChecker.isAppReady()) {
            dataButton.setText(R.string.import_data);
        }
        dataButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String message;
                if (ProVersionChecker.isAppReady()) {
                    // Import and export run directly in the click handler on the main thread,
                    // unlike backupData and restoreBackup.
                    boolean success = DatabaseBackup.restoreExternalBackup(activity);
                    message = success ? getString(R.string.import_data_successfully) :
                            getString(R.string.import_data_fail);
                } else {
                    message = DatabaseBackup.exportDatabase(activity) != null ? getString(R.string.export_data_successfully) :
                            getString(R.string.export_data_fail);
                }
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
        headerView.findViewById(R.id.backupButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes true so the backup prefers the SD card when one is found.
                backupData(true);
            }
        });
        headerView.findViewById(R.id.restoreButton).setOnClickListener(new View.OnClickListener
                () {
            public void onClick(View v) {
                restoreBackup(true);
            }
        });
        // When the app is not ready and an external backup already exists, the export button is
        // disabled.
        if (!ProVersionChecker.isAppReady() && DatabaseBackup.hasExternalBackup()) {
            dataButton.setEnabled(false);
        }
        // Hide popup Box
        hidePopupBox = headerView.findViewById(R.id.hidePopup);
        // The state is set before the listener, so no write happens on open. Every toggle later
        // commits "hidePopup".
        hidePopupBox.setChecked(prefs.getBoolean("hidePopup", false));
        hidePopupBox.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("hidePopup", isChecked).commit();
            }
        });
        // Soft recorder box
        int mp3Config = prefs.getInt("mp3Config", 0);
        String fileType = getFileType(getActivity());
        boolean softRecorder = fileType != null && fileType.equalsIgnoreCase("mp3") && mp3Config >
                0;
        softRecorderBox = headerView.findViewById(R.id.softRecorder);
        softRecorderBox.setChecked(softRecorder);
        softRecorderBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes fileType and mp3Config together so isSoftRecorder sees a consistent pair.
                if (isChecked) {
                    prefs.edit().putString("fileType", "mp3").commit();
                    prefs.edit().putInt("mp3Config", 1).commit();
                } else {
                    prefs.edit().putString("fileType", "3gp").commit();
                    prefs.edit().putInt("mp3Config", 0).commit();
                }
            }
        });
        // Detect phone number box
        detectNumberBox = headerView.findViewById(R.id.detectNumberPopup);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            int autoDetectPhoneNumber = prefs.getInt("autoDetectPhoneNumber", 0);
            // The box shows checked when a capture grant is pending in the app or a past grant was
            // recorded as 1.
            boolean hasPermission = CallRecorderApp.getInstance().getPendingRequest() != null || autoDetectPhoneNumber == 1;
            detectNumberBox.setChecked(hasPermission);
            detectNumberBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener
                    () {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Checking only asks for confirmation; the preference is written after the
                        // system grant in request 105. Cancel unchecks the box, which runs the
                        // else branch.
                        DialogUtils.showConfirmDialog(getActivity(),
                                getString(R.string.app_name),
                                getString(R.string.warning_capture_screen),
                                new DialogUtils.ConfirmCallback() {
                                    @Override
                                    public void onCancel() {
                                        detectNumberBox.setChecked(false);
                                    }

                                    @Override
                                    public void onOk() {
                                        requestScreenCapture();
                                    }
                                });
                    } else {
                        // Turning the box off drops the stored flag and the pending capture
                        // request together.
                        prefs.edit().putInt("autoDetectPhoneNumber", 0).apply();
                        CallRecorderApp.getInstance().clearPendingRequest();
                    }
                }
            });
        } else {
            // Hidden before Lollipop, where requestScreenCapture cannot run.
            detectNumberBox.setVisibility(View.GONE);
        }
        // Runs after listView is assigned and the tabs are wired, since it sets the list adapter.
        initLists();
        // The guide is shown while the count is 3 or less, and the count goes up on each view
        // creation. Opens one through four see counts 0 to 3. The fifth open sees 4, hides the
        // guide and stops counting.
        int openSettingsCount = prefs.getInt("openSettingsCount", 0);
        if (openSettingsCount > 3) {
            View guideView = rootView.findViewById(R.id.guideView);
            guideView.setVisibility(View.GONE);
        } else {
            prefs.edit().putInt("openSettingsCount", openSettingsCount + 1).commit();
        }
        return rootView;
    }

    public void onDestroyView() {
        // Rewrites the whole blacklist from ignoreList only after a removal; additions were
        // already appended when picked.
        if (ignoreChanged) {
            CallRecordUtils.writeBlacklist(activity, ignoreList);
        }
        super.onDestroyView();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the system contact picker and returns true whether or not it started. When no app
        // can handle the pick, the exception is caught and a toast is shown.
        if (item.getItemId() == R.id.action_add) {
            try {
                Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract
                        .Contacts.CONTENT_URI);
                startActivityForResult(pickContactIntent, 102);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, getString(R.string.app_not_found), Toast.LENGTH_SHORT)
                        .show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the database into the folder from getBackupDir on a background thread. Unlike
     * restoreBackup, it does not retry on internal storage when the SD card copy fails.
     */
    public void backupData(final boolean allowSDCardBackup) {
        new AsyncTask<Void, Void, Pair<File, Boolean>>() {
            ProgressDialog progressDialog;

            @Override
            protected Pair<File, Boolean> doInBackground(Void... params) {
                Pair<File, Boolean> result = getBackupDir(allowSDCardBackup);
                if (result != null) {
                    try {
                        DatabaseBackup.backupDatabase(getActivity(), result.first.getAbsolutePath
                                ());
                        // Returning the pair carries the SD card flag to onPostExecute, where it
                        // picks the success message.
                        return result;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            protected void onPostExecute(Pair<File, Boolean> result) {
                super.onPostExecute(result);
                if (!isAttached()) {
                    return;
                }
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (result != null) {
                    // result.second picks the SD card or internal storage wording; a null result
                    // means no folder or a failed copy.
                    String message = result.second ? getActivity().getString(R.string
                            .backup_sdcard_storage_successfully) : getActivity().getString(R
                            .string.backup_internal_storage_successfully);
                    DialogUtils.showMessageDialog(getActivity(), getString(R.string.app_name),
                            message, null);
                } else {
                    Toast.makeText(getActivity(), R.string.export_data_fail, Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    progressDialog = ProgressDialog.show(getActivity(),
                            getString(R.string.app_name),
                            getString(R.string.loading),
                            false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
