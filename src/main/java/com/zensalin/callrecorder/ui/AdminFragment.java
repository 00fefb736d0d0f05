/*
 * Screen that turns a password-protected admin mode on and off and shows its activity log and app
 * start times. The password is never stored: only the SHA-256 hex of the package name followed by
 * the password is kept, under adminPasswordHash in the adminPref preferences, and a non-empty
 * value there means admin mode is on. Enabling admin mode or changing the password adds a
 * code;time entry to an in-memory list and may record a start time; background AsyncTasks write
 * both lists out through CallRecordUtils. loadRecords reads the stored lists when the view is
 * created and merges them with anything added meanwhile.
 */
package com.zensalin.callrecorder.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.MainActivity;
import com.zensalin.callrecorder.utils.CallRecordUtils;
import com.zensalin.callrecorder.utils.DateUtils;
import com.zensalin.callrecorder.utils.DeviceUtils;
import com.zensalin.callrecorder.utils.DialogUtils;
import com.zensalin.callrecorder.utils.LicenseUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdminFragment extends BaseFragment {

    private TextView activitiesView;
    private TextView adminCodeView;
    private TextView loginTimeView;
    private TextView firstStartTimeView;
    private TextView recentStartTimeView;
    private View enableButton;
    private View disableButton;
    private View changePasswordButton;
    private View progressBar;
    private SharedPreferences prefs;
    private List<String> adminLoginRecords = new ArrayList<>();//active code;time;is change code
    /**
     * The views treat the last element as the first start time, and the list is loaded from and
     * written back to storage as a whole.
     */
    private List<Long> appStartTimes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_admin, container, false);
        // Every button handler reads the stored hash from this preference file.
        prefs = getActivity().getSharedPreferences("adminPref", Context.MODE_PRIVATE);
        // These lists belong to the fragment instance, which can outlive its view. Clearing them
        // stops duplicate entries when loadRecords appends the stored ones again.
        adminLoginRecords.clear();
        appStartTimes.clear();

        progressBar = root.findViewById(R.id.progressBar);
        enableButton = root.findViewById(R.id.enableAdminButton);
        disableButton = root.findViewById(R.id.disableAdminButton);
        changePasswordButton = root.findViewById(R.id.changePasswordButton);
        loginTimeView = root.findViewById(R.id.loginTimeView);
        adminCodeView = root.findViewById(R.id.adminCodeView);
        firstStartTimeView = root.findViewById(R.id.firstAppStartTimeView);
        recentStartTimeView = root.findViewById(R.id.recentAppStartTimeView);
        activitiesView = root.findViewById(R.id.adminActivitiesView);

        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enabling is refused while another call recorder is in use. Otherwise a password
                // dialog asks for the new password, and onPasswordSet passes it to enableAdmin.
                if (SettingsFragment.isUseOtherRecorder(getActivity())) {
                    String message = getString(R.string.error) + "!!! " + getString(R.string.use_with_other_call_recorder);
                    DialogUtils.showMessageDialog(getActivity()
                            , getString(R.string.app_name), message, null);
                } else {
                    DialogUtils.createPasswordDialog(getActivity(), 1, false
                            , new DialogUtils.PasswordCallback() {
                                @Override
                                public void onPasswordChanged(String oldPassword, String newPassword) {
                                }

                                @Override
                                public void onPasswordSet(String password) {
                                    enableAdmin(password, false);
                                }

                                @Override
                                public void onForgot() {
                                }

                                @Override
                                public void onIgnore() {
                                }

                                @Override
                                public void onCancel() {
                                }
                            }, true);
                }
            }
        });

        disableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.createPasswordDialog(getActivity(), 0, false
                        , new DialogUtils.PasswordCallback() {
                            @Override
                            public void onPasswordChanged(String oldPassword, String newPassword) {
                            }

                            @Override
                            public void onPasswordSet(String password) {
                                // The typed password is hashed the same way and compared with the
                                // stored hash. Only a match clears the key, which
                                // SharedPreferences treats as removal, and resets the buttons and
                                // labels to the disabled state. If no hash is stored, nothing
                                // happens and no message is shown.
                                if (!TextUtils.isEmpty(password)) {
                                    String hashedPassword = prefs.getString("adminPasswordHash", null);
                                    if (!TextUtils.isEmpty(hashedPassword)) {
                                        String[] result = hashPassword(password);
                                        if (result != null && hashedPassword.equals(result[0])) {
                                            prefs.edit().putString("adminPasswordHash", null).apply();
                                            enableButton.setVisibility(View.VISIBLE);
                                            disableButton.setVisibility(View.GONE);
                                            changePasswordButton.setVisibility(View.GONE);
                                            loginTimeView.setText("");
                                            adminCodeView.setText("");
                                        } else {
                                            DialogUtils.showMessageDialog(getActivity()
                                                    , getString(R.string.app_name), getString(R.string.invalid_password), null);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onForgot() {
                            }

                            @Override
                            public void onIgnore() {
                            }

                            @Override
                            public void onCancel() {
                            }
                        }, true);
            }
        });

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.createPasswordDialog(getActivity(), 2, false
                        , new DialogUtils.PasswordCallback() {
                            @Override
                            public void onPasswordChanged(String oldPassword, String newPassword) {
                                // The old password must hash to the stored value; on a match,
                                // enableAdmin stores the new hash and logs the entry with the
                                // reset flag.
                                if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword)) {
                                    String hashedPassword = prefs.getString("adminPasswordHash", null);
                                    if (!TextUtils.isEmpty(hashedPassword)) {
                                        String[] result = hashPassword(oldPassword);
                                        if (result != null && hashedPassword.equals(result[0])) {
                                            enableAdmin(newPassword, true);
                                        } else {
                                            DialogUtils.showMessageDialog(getActivity()
                                                    , getString(R.string.app_name), getString(R.string.invalid_password), null);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onPasswordSet(String password) {
                            }

                            @Override
                            public void onForgot() {
                            }

                            @Override
                            public void onIgnore() {
                            }

                            @Override
                            public void onCancel() {
                            }
                        }, true);
            }
        });

        // On a rooted device, enabling is blocked and stored records are not loaded; the warning's
        // OK returns to the home screen.
        if (DeviceUtils.isDeviceRooted()) {
            enableButton.setEnabled(false);
            DialogUtils.showMessageDialog(getActivity()
                    , getString(R.string.app_name), getString(R.string.rooted_devices_warning)
                    , new DialogUtils.MessageCallback() {
                        @Override
                        public void onOk() {
                            // The host must be MainActivity for this cast to succeed.
                            MainActivity activity = (MainActivity) getActivity();
                            activity.showHomeFragment();
                        }
                    });
        } else {
            // A stored hash means admin mode is already on, so the disable and change buttons are
            // shown and loadRecords also fills the views; otherwise it only loads the lists.
            String hashedPassword = prefs.getString("adminPasswordHash", null);
            if (!TextUtils.isEmpty(hashedPassword)) {
                enableButton.setVisibility(View.GONE);
                disableButton.setVisibility(View.VISIBLE);
                changePasswordButton.setVisibility(View.VISIBLE);
                loadRecords(new WeakReference<AdminFragment>(this), true);
            } else {
                loadRecords(new WeakReference<AdminFragment>(this), false);
            }
        }
        return root;
    }

    /**
     * Returns {hash, code}. hash is the SHA-256 hex of the package name followed by the password,
     * and it is what gets stored and compared. code is the first 10 characters, upper-cased, of
     * the SHA-256 hex of that hash followed by the package name, and it is what the activity log
     * shows. Returns null for an empty password or when hashing throws; the callers here check for
     * null.
     */
    public static String[] hashPassword(String password) {
        String[] result = null;
        try {
            if (!TextUtils.isEmpty(password)) {
                String hashedPassword = LicenseUtils.sha256Hex(CallRecorderApp.getInstance().getPackageName().concat(password));
                String code = LicenseUtils.sha256Hex(hashedPassword.concat(CallRecorderApp.getInstance().getPackageName()))
                        .toUpperCase(Locale.US).substring(0, 10);
                result = new String[]{hashedPassword, code};
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stores the new hash and switches the buttons to the enabled state, then logs the event. A
     * code;time entry goes to the front of adminLoginRecords so the list stays newest first, with
     * ;1 appended when isChangePassword is set; for example, code ABCDE12345 at time 1000 after a
     * change becomes ABCDE12345;1000;1.
     */
    private void enableAdmin(String password, boolean isChangePassword) {
        try {
            String[] result = hashPassword(password);
            if (result != null) {
                enableButton.setVisibility(View.GONE);
                disableButton.setVisibility(View.VISIBLE);
                changePasswordButton.setVisibility(View.VISIBLE);
                prefs.edit().putString("adminPasswordHash", result[0]).apply();
                long time = System.currentTimeMillis();
                String record = result[1] + ";" + time;
                if (isChangePassword) {
                    record = record.concat(";1");//add flag
                }
                adminLoginRecords.add(0, record);
                try {
                    // With no start times known yet, this login time is recorded and saved as the
                    // first start. A loadRecords run still in progress replaces it with the stored
                    // times.
                    if (appStartTimes.isEmpty()) {
                        appStartTimes.add(time);
                        saveStartTimes(new WeakReference<>(this));
                        firstStartTimeView.setText(DateUtils.formatDateTime(new Date(time)));
                        recentStartTimeView.setText(firstStartTimeView.getText());
                    } else if (TextUtils.isEmpty(firstStartTimeView.getText().toString())) {
                        firstStartTimeView.setText(DateUtils.formatDateTime(new Date(appStartTimes.get(appStartTimes.size() - 1))));
                        String text = "";
                        for (Long longTime : appStartTimes) {
                            text = text.concat(DateUtils.formatDateTime(new Date(longTime))).concat("\n\n");
                        }
                        recentStartTimeView.setText(text.trim());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Saved only after the entry is added, because saveLoginRecords copies the list at
                // the moment it starts.
                saveLoginRecords(new WeakReference<AdminFragment>(this));
                SettingsFragment.startKeepAlive(getActivity());
                adminCodeView.setText(result[1]);
                loginTimeView.setText(DateUtils.formatDateTime(new Date(time)));
                String resetPassword = getString(R.string.reset_password);
                // Display form of the entry: code, colon and formatted time, plus the reset label
                // after a password change.
                String currentRecord = result[1].concat(": ").concat(loginTimeView.getText().toString());
                if (isChangePassword) {
                    currentRecord = currentRecord.concat(" ").concat(resetPassword);
                }
                // If the log view already has text, the new line is put on top. Otherwise the
                // whole log is rebuilt from adminLoginRecords, which now holds this entry and any
                // loaded ones.
                String currentText = activitiesView.getText().toString().trim();
                if (!TextUtils.isEmpty(currentText)) {
                    activitiesView.setText(currentRecord.concat("\n\n").concat(currentText));
                } else {
                    currentText = "";
                    for (String adminRecord : adminLoginRecords) {
                        String[] params = adminRecord.split(";");
                        // Entries whose third field is 1 get the reset label. A malformed time
                        // makes parseLong throw; the outer catch handles it, and the log view
                        // keeps its old text.
                        if (params.length >= 3 && "1".equalsIgnoreCase(params[2])
                                && !TextUtils.isEmpty(resetPassword)) {
                            currentText = currentText.concat(params[0]).concat(": ")
                                    .concat(DateUtils.formatDateTime(new Date(Long.parseLong(params[1]))))
                                    .concat(" ").concat(resetPassword);
                        } else {
                            currentText = currentText.concat(params[0]).concat(": ")
                                    .concat(DateUtils.formatDateTime(new Date(Long.parseLong(params[1]))));
                        }
                        currentText = currentText.concat("\n\n");
                    }
                    activitiesView.setText(currentText.trim());//remove the last break two lines
                }
                // The toast appears only for a password change; a first enable shows its result in
                // the views.
                if (isChangePassword) {
                    Toast.makeText(getActivity(), getText(R.string.success), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored login entries and start times off the UI thread and builds their display
     * text. It then merges them into the fragment's lists on the UI thread. The fragment is held
     * weakly and checked for attachment in both UI-thread steps, so a closed screen is not kept
     * alive or touched. needUpdateView also fills the code, login time, log and start time views;
     * when it is false, only the lists and the progress bar change.
     */
    private static void loadRecords(final WeakReference<AdminFragment> adminFragment
            , final boolean needUpdateView) {
        new AsyncTask<Void, Void, Void>() {
            // Set in onPreExecute only when the fragment is attached; while it is null, no entry
            // gets the reset label.
            String resetPassword;
            List<String> loginRecords;
            List<Long> startTimes;
            String logText = "";
            String startTimeText = "";

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    loginRecords = CallRecordUtils.readAdminActivity(CallRecorderApp.getAppContext());
                    startTimes = CallRecordUtils.readAppStartTimes(CallRecorderApp.getAppContext());
                    // Entries are joined with blank lines and the trailing break is trimmed. A
                    // malformed entry stops the build of both texts, leaving what was built so
                    // far.
                    if (loginRecords != null && loginRecords.size() > 0) {
                        for (String adminRecord : loginRecords) {
                            String[] params = adminRecord.split(";");
                            if (params.length >= 3 && "1".equalsIgnoreCase(params[2])
                                    && !TextUtils.isEmpty(resetPassword)) {
                                logText = logText.concat(params[0]).concat(": ")
                                        .concat(DateUtils.formatDateTime(new Date(Long.parseLong(params[1]))))
                                        .concat(" ").concat(resetPassword);
                            } else {
                                logText = logText.concat(params[0]).concat(": ")
                                        .concat(DateUtils.formatDateTime(new Date(Long.parseLong(params[1]))));
                            }
                            logText = logText.concat("\n\n");
                        }
                        logText = logText.trim();
                    }
                    if (startTimes != null && startTimes.size() > 0) {
                        for (Long time : startTimes) {
                            startTimeText = startTimeText.concat(DateUtils.formatDateTime(new Date(time))).concat("\n\n");
                        }
                        startTimeText = startTimeText.trim();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void grantResults) {
                super.onPostExecute(grantResults);
                AdminFragment fragment = adminFragment.get();
                if (fragment != null && fragment.isAttached()) {
                    fragment.progressBar.setVisibility(View.GONE);
                    // enableAdmin may have saved the lists while loading was in progress, without
                    // the stored items; they are saved again once merged.
                    boolean addedWhileLoading = !fragment.adminLoginRecords.isEmpty();
                    if (loginRecords != null) {
                        // Stored entries are older, so they go after anything added during
                        // loading, and index 0 stays the newest.
                        fragment.adminLoginRecords.addAll(loginRecords);
                    }
                    if (startTimes != null) {
                        // A login time taken as the first start while loading gives way to the
                        // stored start times.
                        if (!startTimes.isEmpty()) {
                            fragment.appStartTimes.clear();
                        }
                        fragment.appStartTimes.addAll(startTimes);
                    }
                    if (addedWhileLoading) {
                        saveLoginRecords(adminFragment);
                        saveStartTimes(adminFragment);
                    }
                    if (needUpdateView) {
                        // Index 0 is the newest entry, so the header shows the latest code and
                        // login time; logText covers only the stored entries.
                        if (fragment.adminLoginRecords.size() > 0) {
                            try {
                                String[] params = fragment.adminLoginRecords.get(0).split(";");
                                fragment.activitiesView.setText(logText);
                                fragment.adminCodeView.setText(params[0]);
                                fragment.loginTimeView.setText(DateUtils.formatDateTime(new Date(Long.parseLong(params[1]))));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        fragment.recentStartTimeView.setText(startTimeText);
                        if (fragment.appStartTimes.size() > 0) {
                            // The last element is shown as the first start time.
                            fragment.firstStartTimeView.setText(DateUtils.formatDateTime(new Date(fragment.appStartTimes.get(fragment.appStartTimes.size() - 1))));
                        }
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AdminFragment fragment = adminFragment.get();
                if (fragment != null && fragment.isAttached()) {
                    fragment.progressBar.setVisibility(View.VISIBLE);
                    resetPassword = fragment.getString(R.string.reset_password);
                }
            }
        }.execute();
    }

    /**
     * A copy of the list is taken from the fragment in onPreExecute on the UI thread and written
     * in the background. If the fragment has been collected, nothing is written.
     */
    private static void saveLoginRecords(final WeakReference<AdminFragment> adminFragment) {
        new AsyncTask<Void, Void, Void>() {
            List<String> loginRecords;

            @Override
            protected Void doInBackground(Void... params) {
                if (loginRecords != null) {
                    CallRecordUtils.writeAdminActivity(CallRecorderApp.getAppContext(), loginRecords);
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AdminFragment fragment = adminFragment.get();
                if (fragment != null) {
                    loginRecords = new ArrayList<>(fragment.adminLoginRecords);
                }
            }
        }.execute();
    }

    /**
     * Writes a snapshot of appStartTimes the same way saveLoginRecords writes the login list;
     * later changes to the fragment's list do not affect what is written.
     */
    private static void saveStartTimes(final WeakReference<AdminFragment> adminFragment) {
        new AsyncTask<Void, Void, Void>() {
            List<Long> startTimes;

            @Override
            protected Void doInBackground(Void... params) {
                if (startTimes != null) {
                    CallRecordUtils.writeAppStartTimes(CallRecorderApp.getAppContext(), startTimes);
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AdminFragment fragment = adminFragment.get();
                if (fragment != null) {
                    startTimes = new ArrayList<>(fragment.appStartTimes);
                }
            }
        }.execute();
    }
}
