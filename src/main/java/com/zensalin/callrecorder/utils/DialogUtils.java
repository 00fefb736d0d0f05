/*
 * Builds the app's dialogs and reports what the user chose through the small callback interfaces
 * declared in this class. The dialogs cover date and time pickers, delete-range options, phone
 * entry, permission prompts, audio choosers, confirm and message boxes, password entry and a
 * call-again reminder. Each method either inflates a layout into a title-less Dialog or uses
 * AlertDialog.Builder, then wires click listeners that close the dialog and call the callback,
 * skipping the call when the callback is null. Several create... methods return a dialog the
 * caller must show, while the show... methods, createPasswordDialog, createSimpleDialog and
 * createAddReminderDialog show it themselves. The reminder dialog chains into the date-time
 * picker, saves a CallSummary and schedules an alarm broadcast; no static state is shared, and
 * each dialog keeps its own state in captured locals.
 */
package com.zensalin.callrecorder.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.adapter.AudioFormatAdapter;
import com.zensalin.callrecorder.adapter.AudioSourceAdapter;
import com.zensalin.callrecorder.adapter.NumberChoiceAdapter;
import com.zensalin.callrecorder.common.ProVersionChecker;
import com.zensalin.callrecorder.data.calls.CallDatabase;
import com.zensalin.callrecorder.model.CallSummary;
import com.zensalin.callrecorder.model.ContactEntry;
import com.zensalin.callrecorder.model.IdNamePair;
import com.zensalin.callrecorder.model.NamedCount;
import com.zensalin.callrecorder.receiver.AlarmReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Every layout here is inflated with a null parent because the Dialog supplies the window, which
 * is the pattern this lint check flags. As a result, layout params on each layout's root are not
 * applied.
 */
@SuppressLint("InflateParams")
public class DialogUtils {
    /**
     * Returns an unshown dialog. The OK button closes it and then reads both pickers; the views
     * keep their values after dismissal, so reading them afterwards works. Back and outside taps
     * close it without calling onCanceled, because only the cancel button reports cancellation.
     */
    public static Dialog createDateTimePickerDialog(final Context context, final DateTimeCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_date_time_picker, null);

        final DatePicker datePicker = content.findViewById(R.id.datePicker);
        final TimePicker timePicker = content.findViewById(R.id.timePicker);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView okButton = content.findViewById(R.id.okButton);
        View cancelButton = content.findViewById(R.id.cancelButton);

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    int day = datePicker.getDayOfMonth();
                    int month = datePicker.getMonth();
                    int year =  datePicker.getYear();
                    int minute, hour;
                    // TimePicker.getHour and getMinute exist only from API 23. Older devices use
                    // the deprecated getCurrentHour and getCurrentMinute, which return the same
                    // 24-hour values.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        minute = timePicker.getMinute();
                        hour = timePicker.getHour();
                    }
                    else {
                        minute = timePicker.getCurrentMinute();
                        hour = timePicker.getCurrentHour();
                    }

                    // The month comes straight from DatePicker and is zero-based, so March arrives
                    // as 2. The hour is 0 to 23 whatever clock style the picker shows.
                    callback.onDateTimeSet(day, month, year, hour, minute);
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onCanceled();
                }
            }
        });

        dialog.setContentView(content);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * The callback receives option 0 for delete all, 1 for the delete-period button and 2 for the
     * remain-period button. Options 1 and 2 also receive the parsed start and end dates. The
     * dialog stays open while the input is rejected, so the user can correct the dates.
     */
    public static Dialog createDeletedOptionsDialog(final Context context, final DeleteOptionsCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_deleted_options, null);

        final RadioButton deleteAllButton = content.findViewById(R.id.deleteAllButton);
        final RadioButton deletePeriodButton = content.findViewById(R.id.deletePeriodButton);
        final RadioButton remainPeriodButton = content.findViewById(R.id.remainPeriodButton);
        final View dateRangeLayout = content.findViewById(R.id.dateRangeLayout);
        final EditText startDateView = content.findViewById(R.id.startDateView);
        final EditText endDateView = content.findViewById(R.id.endDateView);

        // Each of the three listeners acts only when its button becomes checked. The button that
        // is newly checked decides whether the date range is shown, and unchecking a button
        // changes nothing.
        deleteAllButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dateRangeLayout.setVisibility(View.GONE);
                }
            }
        });

        deletePeriodButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dateRangeLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        remainPeriodButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dateRangeLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Each watcher is built around its date field and is not stored here.
        new DateMaskWatcher(startDateView);
        new DateMaskWatcher(endDateView);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView okButton = content.findViewById(R.id.okButton);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // Delete all needs no date range and no isAppReady check, so it closes at once
                    // and passes null for both dates.
                    if (deleteAllButton.isChecked()) {
                        dialog.dismiss();
                        callback.onDeleteOptionSelected(0, null, null);
                    }
                    else {
                        // Both period options are gated by this check; while it fails, a toast is
                        // shown and the dialog stays open.
                        if (!ProVersionChecker.isAppReady()) {
                            Toast.makeText(context, context.getString(R.string.buy_pro_version_notification), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            String from = startDateView.getText().toString().trim();
                            String to = endDateView.getText().toString().trim();

                            // SimpleDateFormat is lenient by default, so out-of-range fields roll
                            // over instead of failing, and parse reads only a leading date and
                            // ignores trailing text. Text that cannot be parsed leaves the Date
                            // null, which falls through to the invalid-range toast.
                            SimpleDateFormat fm = new SimpleDateFormat("dd/MM/yyyy");
                            Date fromDate = null, toDate = null;
                            try {
                                fromDate = fm.parse(from);
                            }
                            catch (ParseException e) {
                                e.printStackTrace();
                            }
                            try {
                                toDate = fm.parse(to);
                            }
                            catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if (fromDate != null && toDate != null) {
                                // Both dates parse to local midnight and the comparison is strict.
                                // The same day in both fields is rejected, while consecutive days
                                // such as 01/03 and 02/03 of one year are accepted.
                                if (toDate.getTime() > fromDate.getTime()) {
                                    dialog.dismiss();
                                    if (deletePeriodButton.isChecked()) {
                                        callback.onDeleteOptionSelected(1, fromDate, toDate);
                                    }
                                    else if (remainPeriodButton.isChecked()) {
                                        callback.onDeleteOptionSelected(2, fromDate, toDate);
                                    }
                                    // The return skips the error toast below. If neither period
                                    // button is checked, the dialog closes without any callback.
                                    return;
                                }
                            }

                         // Reached when either date fails to parse or the end date is not after
                         // the start date.
                         Toast.makeText(context, context.getString(R.string.invalid_date_range), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else {
                    // With no callback, OK simply closes the dialog without validating anything.
                    dialog.dismiss();
                }

            }
        });

        View cancelButton = content.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onCanceled();
                }
            }
        });

        dialog.setContentView(content);
        dialog.setCancelable(true);
        return dialog;
    }


    /**
     * Returns an unshown dialog. The entered text is trimmed and passed on without any format
     * check, so an empty string can reach onPhoneEntered.
     */
    public static Dialog createPhoneNumberDialog(final Activity activity, final PhoneNumberCallback callback) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View content = inflater.inflate(R.layout.dialog_phone_number, null);
        final EditText phoneInput = content.findViewById(R.id.contentView);
        TextView cancelButton = content.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });

        TextView okButton = content.findViewById(R.id.okButton);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onPhoneEntered(phoneInput.getText().toString().trim());
                }
            }
        });

        dialog.setContentView(content);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * This dialog is not cancelable, so back and outside taps do nothing, and one of the two
     * buttons must be pressed. The button with the cancel id reports onTutorial, and OK passes the
     * hide checkbox state to onOk.
     */
    public static Dialog createPolicyDialog(Context context, final PolicyCallback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_policy, null);
        final CheckBox hideCheckBox = content.findViewById(R.id.hideDialogView);

        TextView okButton = content.findViewById(R.id.okButton);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onOk(hideCheckBox.isChecked());
                }
            }
        });

        View cancelButton = content.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onTutorial();
                }
            }
        });

        dialog.setContentView(content);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Uses the same PolicyCallback as the policy dialog, but this one is cancelable. Back or an
     * outside tap closes it with neither callback method called.
     */
    public static Dialog createAccessibilityDialog(Context context, final PolicyCallback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_require_accessibility, null);
        final CheckBox hideCheckBox = content.findViewById(R.id.hideDialogView);

        TextView okButton = content.findViewById(R.id.okButton);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onOk(hideCheckBox.isChecked());
                }
            }
        });

        View tutorialButton = content.findViewById(R.id.tutorialButton);
        tutorialButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onTutorial();
                }
            }
        });

        dialog.setContentView(content);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Follows the same layout as the accessibility prompt: OK passes the checkbox state, the
     * tutorial button reports onTutorial, and a back press closes it silently.
     */
    public static Dialog createDrawPopupDialog(Context context, final PolicyCallback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_require_draw_popup, null);
        final CheckBox hideCheckBox = content.findViewById(R.id.hideDialogView);

        TextView okButton = content.findViewById(R.id.okButton);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onOk(hideCheckBox.isChecked());
                }
            }
        });

        View tutorialButton = content.findViewById(R.id.tutorialButton);
        tutorialButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onTutorial();
                }
            }
        });


        dialog.setContentView(content);
        dialog.setCancelable(true);
        return dialog;
    }


    /**
     * Reads both pickers and reports six raw fields with zero-based months. Start and end are
     * passed as set, in whatever order the user chose them.
     */
    public static Dialog createTimeSelectorDialog(Context context, final DateRangeCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_time_selector, null);

        final DatePicker startPicker = content.findViewById(R.id.startDatePicker);
        final DatePicker endPicker = content.findViewById(R.id.endDatePicker);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView okButton = content.findViewById(R.id.okButton);
        View cancelButton = content.findViewById(R.id.cancelButton);

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    int startDay = startPicker.getDayOfMonth();
                    int startMonth = startPicker.getMonth();
                    int startYear = startPicker.getYear();

                    int endDay = endPicker.getDayOfMonth();
                    int endMonth = endPicker.getMonth();
                    int endYear = endPicker.getYear();
                    callback.onDateRangeSet(startDay, startMonth, startYear, endDay, endMonth, endYear);
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onCanceled();
                }
            }
        });

        dialog.setContentView(content);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Shows the dialog itself. Picking a row closes it and passes the adapter's item at that
     * position as a ContactEntry. Only the negative button reports onCancel, so back or an outside
     * tap closes it silently. If create or show throws, the method returns null.
     */
    public static Dialog showAudioFormatChooser(Context context, final ContactChoiceCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_choose_number, null);

        final ListView listView = content.findViewById(R.id.listView);

        final AudioFormatAdapter adapter = new AudioFormatAdapter(context);
        listView.setAdapter(adapter);

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                context);

        alertDialogBuilder.setView(content);
        alertDialogBuilder
                .setTitle(context.getString(R.string.app_name))
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            // The callback runs before cancel, so it still sees the dialog open.
                            public void onClick(DialogInterface dialog, int id) {
                                if (callback != null) {
                                    callback.onCancel();
                                }
                                dialog.cancel();
                            }
                        }
                );

        try {
            // The row listener is attached after create because it needs the built AlertDialog in
            // order to dismiss it.
            final android.app.AlertDialog alertDialog = alertDialogBuilder.create();
            listView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Dismissal is guarded so that a failure here still lets the selection reach
                    // the callback.
                    try {
                        alertDialog.dismiss();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (callback != null)
                        callback.onItemSelected(adapter.getItem(position));

                }
            });

            alertDialog.show();
            return alertDialog;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works the same way as the audio format chooser, but with a different adapter, and delivers
     * the chosen row as an IdNamePair.
     */
    public static Dialog showAudioSourceChooser(Context context, final ItemChoiceCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_choose_number, null);

        final ListView listView = content.findViewById(R.id.listView);

        final AudioSourceAdapter adapter = new AudioSourceAdapter(context);
        listView.setAdapter(adapter);

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                context);

        alertDialogBuilder.setView(content);
        alertDialogBuilder
                .setTitle(context.getString(R.string.app_name))
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (callback != null) {
                                    callback.onCancel();
                                }
                                dialog.cancel();
                            }
                        }
                );

        try {
            final android.app.AlertDialog alertDialog = alertDialogBuilder.create();
            listView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        alertDialog.dismiss();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (callback != null)
                        callback.onItemSelected(adapter.getItem(position));

                }
            });

            alertDialog.show();
            return alertDialog;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resolves both string resources and delegates, so the same null and finishing checks apply.
     */
    public static Dialog showConfirmDialogById(Context context, int titleId, int messageId, final ConfirmCallback callback) {
        String title = context.getResources().getString(titleId);
        String message = context.getResources().getString(messageId);
        return showConfirmDialog(context, title, message, callback);
    }

    /**
     * Returns null when the context is null or its activity is finishing. Because of the cast, the
     * context must be an Activity, or a ClassCastException is thrown. The dialog is not
     * cancelable, so only OK or Cancel closes it. If show throws, the error is printed and the
     * unshown dialog is still returned.
     */
    public static Dialog showConfirmDialog(Context context, String title, String message, final ConfirmCallback callback) {
        if (context == null) {
            return null;
        }
        if (((Activity) context).isFinishing()) {
            return null;
        }
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                context);

        alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The dismiss is guarded so a failure cannot stop onOk from
                                // running.
                                try {
                                    dialog.dismiss();
                                }
                                catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                if (callback != null) {
                                    callback.onOk();
                                }
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (callback != null) {
                                    callback.onCancel();
                                }
                                dialog.cancel();
                            }
                        }
                );

        android.app.AlertDialog dialog = alertDialogBuilder.create();
        try {
            dialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * Offers a "no" choice worth 0 plus choices of 30, 60, 90 and 120 days. The one-element array
     * holds the current selection so that both the row listener and the OK listener can read and
     * replace it from inside anonymous classes.
     */
    public static Dialog showDayChooser(Context context, final NumberCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_choose_number, null);

        final ListView listView = content.findViewById(R.id.listView);

        String day = context.getString(R.string.days);
        final NamedCount[] options = new NamedCount[]{
                new NamedCount(context.getString(android.R.string.no),  0),
                new NamedCount("30 " + day, 30),
                new NamedCount("60 " + day, 60),
                new NamedCount("90 " + day, 90),
                new NamedCount("120 " + day, 120),
        };

        final NamedCount[] selected = new NamedCount[1];
        final NumberChoiceAdapter adapter = new NumberChoiceAdapter(context, options);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps a single row checked. For example, tapping 30 and then 90 unchecks the 30
                // entry, checks the 90 entry and redraws the list through the adapter.
                if (selected[0] != null) {
                    selected[0].checked = false;
                }

                selected[0] = options[position];
                selected[0].checked = true;
                adapter.notifyDataSetChanged();
            }
        });

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                context);

        alertDialogBuilder.setView(content);
        alertDialogBuilder
                .setTitle(context.getString(R.string.app_name))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Defaults to 0, which matches the "no" option. Pressing OK
                                // without tapping a row therefore reports 0, the same as choosing
                                // no.
                                int reult = 0;
                                if (selected[0] != null) {
                                    reult = selected[0].count;
                                }

                                if (callback != null) {
                                    callback.onSelected(reult);
                                }
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (callback != null)
                                    callback.onCancel();

                                dialog.cancel();

                            }
                        }
                );

        try {
            android.app.AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            return alertDialog;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Used by showConfirmDialog. onOk runs after the explicit dismiss, and onCancel runs before
     * the dialog is cancelled.
     */
    public interface ConfirmCallback {
        void onOk();

        void onCancel();
    }

    /**
     * Used by createTimeSelectorDialog; both months are zero-based, and onCanceled comes only from
     * the cancel button.
     */
    public static interface DateRangeCallback {
        void onDateRangeSet(int startDay, int startMonth, int startYear, int endDay, int endMonth, int endYear);

        void onCanceled();
    }

    /**
     * Used by createPhoneNumberDialog; the number passed in is trimmed and may be empty.
     */
    public static interface PhoneNumberCallback {
        void onPhoneEntered(String phone);

        void onCancel();
    }

    /**
     * Used by createDateTimePickerDialog; the month is zero-based and the hour is 0 to 23.
     */
    public static interface DateTimeCallback {
        void onDateTimeSet(int day, int month, int year, int hour, int minute);

        void onCanceled();
    }

    /**
     * The option is 0, 1 or 2 as set by createDeletedOptionsDialog. Both dates are null for option
     * 0 and non-null, with the end after the start, otherwise.
     */
    public static interface DeleteOptionsCallback {
        void onDeleteOptionSelected(int option, Date fromDate, Date toDate);

        void onCanceled();
    }

    /**
     * Shared by the policy, accessibility and draw-popup dialogs. hideDialog carries the checkbox
     * state when OK is pressed.
     */
    public static interface PolicyCallback {
        void onTutorial();

        void onOk(boolean hideDialog);
    }

    /**
     * Used by showAudioFormatChooser for a tapped row or its cancel button.
     */
    public static interface ContactChoiceCallback {
        void onItemSelected(ContactEntry item);

        void onCancel();
    }

    /**
     * Used by showAudioSourceChooser for a tapped row or its cancel button.
     */
    public static interface ItemChoiceCallback {
        void onItemSelected(IdNamePair item);

        void onCancel();
    }

    /**
     * Used by showMessageDialog, whose only button is OK.
     */
    public static interface MessageCallback {
        void onOk();
    }

    /**
     * Driven by createPasswordDialog. Modes 0 and 1 report onPasswordSet, mode 2 reports
     * onPasswordChanged, and the cancel, forgot and ignore buttons map to their own methods.
     */
    public static interface PasswordCallback {
        void onPasswordSet(String password);

        void onCancel();

        void onForgot();

        void onIgnore();


        void onPasswordChanged(String oldPassword, String newPassword);
    }

    /**
     * showDayChooser reports 0 when nothing is chosen, while showNumberRangeChooser calls
     * onSelected only after a row was tapped.
     */
    public static interface NumberCallback {
        void onSelected(Integer number);

        void onCancel();
    }

    /**
     * Passes a null callback, so OK just closes the dialog.
     */
    public static Dialog showMessageDialogById(Context context, int titleId, int messageId) {
        return showMessageDialogWithCallbackById(context, titleId, messageId, null);
    }

    public static Dialog showMessageDialogWithCallbackById(Context context, int titleId, int messageId, final MessageCallback callback) {
        String title = context.getResources().getString(titleId);
        String message = context.getResources().getString(messageId);
        return showMessageDialog(context, title, message, callback);
    }

    /**
     * Not cancelable, so OK is the only way out. AlertDialog closes itself after a button click,
     * which is why the listener only notifies. If show throws, the unshown dialog is still
     * returned.
     */
    public static Dialog showMessageDialog(Context context, String title, String message, final MessageCallback callback) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                context);

        alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (callback != null) {
                                    callback.onOk();
                                }
                            }
                        }
                );

        android.app.AlertDialog dialog = alertDialogBuilder.create();
        try {
            dialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * Shows the dialog despite its name. okId is a string resource used as the button label, and
     * the listener may be null. Unlike most methods here, a failure in show is not caught and
     * propagates to the caller.
     */
    public static Dialog createSimpleDialog(Context context, int titleId, int messageId, int okId, DialogInterface.OnClickListener callback) {
        String title = context.getResources().getString(titleId);
        String message = context.getResources().getString(messageId);

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);

        alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(okId, callback);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        return alertDialog;
    }

    public static Dialog showPasswordDialog(Context context, int mode, boolean enableIgnore, PasswordCallback callback) {
        return createPasswordDialog(context, mode, enableIgnore, callback, false);
    }

    /**
     * Shows the dialog itself, and it is not cancelable, so a button must be pressed. retype only
     * changes the description text, except in mode 2, where it also decides whether OK closes the
     * dialog. enableIgnore decides whether the ignore button appears.
     */
    public static Dialog createPasswordDialog(final Context context, final int mode, boolean enableIgnore, final PasswordCallback callback, final boolean retype) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_password, null);
        TextView descriptionView = content.findViewById(R.id.descriptionView);
        final EditText passwordView = content.findViewById(R.id.passwordView);
        final EditText repasswordView = content.findViewById(R.id.repasswordView);
        final EditText oldPasswordView = content.findViewById(R.id.oldPasswordView);
        content.findViewById(R.id.progressBar);

        // mode 0: enter password, 1: set new password, 2: change password
        if (mode == 0) {
            // In mode 0, retype selects the confirm prompt instead of the default warning.
            int messageId = retype ? R.string.confirm_password : R.string.warning_require_password;
            descriptionView.setText(messageId);
        }
        else if (mode == 1) {
            // Mode 1 adds the confirmation field. Without retype, the description keeps the
            // layout's own text.
            repasswordView.setVisibility(View.VISIBLE);
            if (retype) {
                descriptionView.setText(R.string.remember_admin_code_remind);
            }
        }
        else if (mode == 2) {
            repasswordView.setVisibility(View.VISIBLE);
            oldPasswordView.setVisibility(View.VISIBLE);
            passwordView.setHint(R.string.new_password);
            repasswordView.setHint(R.string.retype_new_password);
            if (retype) {
                // With retype in mode 2, the description is blanked so only the three fields
                // remain.
                descriptionView.setText("");
            }
        }


        TextView cancelButton = content.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });

        TextView forgotButton = content.findViewById(R.id.forgotButton);
        forgotButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onForgot();
                }
            }
        });

        TextView ignorePasswordButton = content.findViewById(R.id.ignorePasswordButton);
        ignorePasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onIgnore();
                }
            }
        });

        // Visibility is set in both branches so that the layout default never decides it.
        if (enableIgnore) {
            ignorePasswordButton.setVisibility(View.VISIBLE);
        }
        else {
            ignorePasswordButton.setVisibility(View.GONE);
        }

        TextView okButton = content.findViewById(R.id.okButton);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordView.getText().toString().trim();
                String confirmedPassword = repasswordView.getText().toString().trim();
                String oldPassword = oldPasswordView.getText().toString().trim();

                // The checks run in this order: the two entries must match after trimming, and
                // then the password must have at least 8 characters. For example, "abc12345" typed
                // twice passes, while "abc1234" fails the length check. On failure a toast appears
                // and the dialog stays open.
                if (mode == 1 || mode == 2) {
                    if (!password.equals(confirmedPassword)) {
                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.password_not_match), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else if (password.length() < 8) {
                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.warning_weak_password), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (mode == 1) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onPasswordSet(password);
                        }
                    }
                    else if (mode == 2) {
                        // Without retype, the dialog stays open after reporting the change, so the
                        // caller must close it through the returned Dialog.
                        if (callback != null) {
                            callback.onPasswordChanged(oldPassword, password);
                        }
                        if (retype) {
                            dialog.dismiss();
                        }
                    }
                }
                else if (mode == 0) {
                        // Mode 0 checks neither length nor matching, so an empty string can be
                        // reported. A mode outside 0 to 2 makes OK do nothing.
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onPasswordSet(password);
                        }
                }
            }
        });

        dialog.setContentView(content);
        dialog.setCancelable(false);
        // If show throws, the error is printed and the unshown dialog is still returned.
        try {
            dialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * A non-empty name or phone is filled in and locked against editing, while a note is filled in
     * but stays editable. The dialog uses a translucent, title-less theme.
     */
    public static Dialog createAddReminderDialog(final Activity activity, String name, String phone, String note) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.dialog_add_reminder, null, false);
        final EditText noteView = view.findViewById(R.id.noteView);
        final TextView dateTimeView = view.findViewById(R.id.dateTimeView);
        final EditText nameView = view.findViewById(R.id.nameView);
        final EditText phoneView = view.findViewById(R.id.phoneView);

        if (!TextUtils.isEmpty(name)) {
            nameView.setText(name);
            nameView.setEnabled(false);
        }

        if (!TextUtils.isEmpty(phone)) {
            phoneView.setText(phone);
            phoneView.setEnabled(false);
        }

        if (!TextUtils.isEmpty(note)) {
            noteView.setText(note);
        }

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(view);


        dateTimeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker is built on each tap. Its callback writes the accepted time back
                // into dateTimeView.
                Dialog picker = createDateTimePickerDialog(activity, new DateTimeCallback() {

                    @Override
                    public void onDateTimeSet(int day, int month, int year, int hour, int minute) {
                        try {

                            Calendar calendar = Calendar.getInstance();
                            // Calendar.set leaves the seconds and milliseconds at the current
                            // time's values. A time picked while the clock reads 42 seconds past
                            // the minute is therefore stored as 42 seconds past the chosen minute.
                            calendar.set(year, month, day, hour, minute);
                            Date date = calendar.getTime();

                            // the reminder must be more than one minute in the future
                            if (date.getTime() > System.currentTimeMillis() + 60000) {
                                // The tag holds the accepted Date, which the save button reads
                                // later; a rejected time leaves any earlier tag in place.
                                dateTimeView.setTag(date);

                                // Builds dd/MM/yyyy HH:mm with zero padding. For example, day 5,
                                // month 0, hour 9 and minute 7 give 05/01/, then the year, then
                                // 09:07; the month gets 1 added because it is zero-based.
                                String text = "";
                                if (day < 10) {
                                    text += "0" + day + "/";
                                }
                                else {
                                    text += day + "/";
                                }

                                if (month + 1 < 10) {
                                    text += "0" + (month + 1) + "/";
                                }
                                else {
                                    text += (month + 1) + "/";
                                }

                                text += year  + " ";


                                if (hour < 10) {
                                    text += "0" + hour + ":";
                                }
                                else {
                                    text +=  hour+ ":";
                                }

                                if (minute < 10) {
                                    text += "0" + minute;
                                }
                                else {
                                    text +=  minute;
                                }

                                dateTimeView.setText(text);
                            }
                            else {
                                Toast.makeText(activity, R.string.invalid_date_range, Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCanceled() {

                    }
                });

                try {
                    picker.show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The browse icon is hidden, so this dialog offers no way to pick a contact.
        view.findViewById(R.id.browseIcon).setVisibility(View.GONE);
        view.findViewById(R.id.cancelButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.saveButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag means no valid time has been accepted yet.
                Object obj = dateTimeView.getTag();
                if (obj != null) {
                    String note = noteView.getText().toString().trim();
                    String name = nameView.getText().toString().trim();
                    String phone = phoneView.getText().toString().trim();

                    long date = ((Date) obj).getTime();
                    if (name.length() > 0) {
                        // The time is checked again because the clock moves on while the dialog is
                        // open. This check uses >= where the picker used >, so a time exactly
                        // 60000 ms ahead passes here.
                        if (date >= System.currentTimeMillis() + 60000) {

                            CallSummary event = new CallSummary();
                            long now = System.currentTimeMillis();
                            event.setPhoneNumber(phone);
                            event.setName(name);
                            event.setStatus("active");
                            event.setTitle(activity.getString(R.string.call_again));
                            event.setNote(note);
                            event.setEventTime(date);
                            event.setCreatedTime(now);
                            event.setModifiedTime(now);
                            event.setType(10);


                            CallDatabase callDatabase = new CallDatabase(activity);
                            // The returned id is used both as the alarm's event_id extra and as
                            // the PendingIntent request code.
                            long id = callDatabase.save(event);

                            dialog.dismiss();

                            Intent intent = new Intent(activity, AlarmReceiver.class);
                            intent.putExtra("event_id", id);
                            intent.putExtra("event_time", date);
                            // The cast to int keeps only the low 32 bits of the id. Each distinct
                            // request code gives its own PendingIntent, and FLAG_UPDATE_CURRENT
                            // replaces the extras of a matching one.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, (int) id,
                                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                            // From API 19, AlarmManager.set may deliver late, so setExact is used
                            // there to fire at the chosen time.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, date, pendingIntent);
                            }
                            else {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, date, pendingIntent);
                            }

                            return;
                        }
                        else {
                            Toast.makeText(activity, R.string.invalid_date_range, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText(activity, R.string.warning_name_empty, Toast.LENGTH_SHORT).show();
                    }
                }
                else  {
                    Toast.makeText(activity, R.string.invalid_date_range, Toast.LENGTH_SHORT).show();
                }
            }
        });

        try {
            dialog.show();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return dialog;
    }


    /**
     * The tutorial button opens the guide URL in a viewer and shows a toast if no activity can
     * handle it. OK opens the system accessibility settings and ignores the checkbox. If creating
     * or showing the dialog throws, null is returned.
     */
    public static Dialog showAccessibilityDialog(final Context context) {
        try {
            final Dialog dialog = createAccessibilityDialog(context, new PolicyCallback() {
                @Override
                public void onTutorial() {
                    try {
                        String url = context.getString(R.string.guide_enable_accessibility_url);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onOk(boolean ignore) {
                    try {
                        context.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.show();

            return dialog;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns null unless the fragment has an activity, is added, and that activity is not
     * finishing. With showDialog false, the dialog is built but not shown. OK launches the
     * accessibility settings for result with request code 103.
     */
    public static Dialog showAccessibilityDialogForFragment(final Fragment fragment, boolean showDialog) {
        try {
            final Activity activity = fragment.getActivity();
            if (activity != null && fragment.isAdded() && !activity.isFinishing()) {
                final Dialog dialog = createAccessibilityDialog(activity, new PolicyCallback() {

                    @Override
                    public void onTutorial() {
                        try {
                            String url = activity.getString(R.string.guide_enable_accessibility_url);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            activity.startActivity(intent);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        String pref = activity.getString(R.string.pref_granted_accessibility_permission);
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        // The stored count jumps to 2 on its first update and then grows by one
                        // each time. For example, 0 becomes 2, 2 becomes 3, and 5 becomes 6.
                        int number = sharedPreferences.getInt(pref, 0);
                        if (number >= 2) {
                            number ++;
                            sharedPreferences.edit().putInt(pref, number).commit();
                        }
                        else {
                            sharedPreferences.edit().putInt(pref, 2).commit();
                        }
                    }

                    @Override
                    public void onOk(boolean ignore) {

                        String pref = activity.getString(R.string.pref_granted_accessibility_permission);
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        try {
                            fragment.startActivityForResult(new Intent("android.settings.ACCESSIBILITY_SETTINGS"), 103);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            // The count is updated only when the settings screen cannot be opened,
                            // using the same rule as the tutorial path.
                            int number = sharedPreferences.getInt(pref, 0);
                            if (number >= 2) {
                                number ++;
                                sharedPreferences.edit().putInt(pref, number).commit();
                            }
                            else {
                                sharedPreferences.edit().putInt(pref, 2).commit();
                            }
                        }
                    }
                });

                if (showDialog) {
                    dialog.show();
                }

                return dialog;
            }
            else {
                return null;
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists count consecutive numbers starting at start; for example, start 1 and count 3 give
     * rows 1, 2 and 3. count must not be negative, or the array allocation throws before any
     * dialog exists.
     */
    public static Dialog showNumberRangeChooser(Context context, int start, int count, final NumberCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_choose_number, null);

        final ListView listView = content.findViewById(R.id.listView);
        final NamedCount[] options = new NamedCount[count];
        for (int i = 0; i < options.length; i++) {
            options[i] = new NamedCount(""+(i+start), i + start);
        }

        final NamedCount[] selected = new NamedCount[1];
        final NumberChoiceAdapter adapter = new NumberChoiceAdapter(context, options);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selected[0] != null) {
                    selected[0].checked = false;
                }

                selected[0] = options[position];
                selected[0].checked = true;
                adapter.notifyDataSetChanged();
            }
        });

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                context);

        alertDialogBuilder.setView(content);
        alertDialogBuilder
                .setTitle(context.getString(R.string.app_name))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Pressing OK with no row tapped closes the dialog without calling
                                // either callback method.
                                if (selected[0] != null) {
                                    int day = selected[0].count;
                                    if (callback != null) {
                                        callback.onSelected(day);
                                    }
                                }
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (callback != null) {
                                    callback.onCancel();
                                }
                                dialog.cancel();
                            }
                        }
                );

        try {
            android.app.AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            return alertDialog;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
