/*
 * Shows reminder call records from CallDatabase in one ListView with two tabs, and lets the user
 * add, edit, select, delete and search them. Each tab has a pair of lists: the list its adapter
 * displays, and an "all" list holding every page loaded so far, so a search can replace the
 * displayed list and an empty query can restore it. Pages of 30 rows are fetched on an AsyncTask;
 * the main-thread progress step appends them, creates the adapter on the first page, and the
 * adapter's end listener asks for the next page. Saving or deleting a reminder also schedules or
 * cancels an AlarmManager broadcast to AlarmReceiver keyed by the row id. The add and edit dialogs
 * share the selectedDate field, and both tabs share the selectedItems list.
 */
package com.zensalin.callrecorder.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.MainActivity;
import com.zensalin.callrecorder.adapter.RecordedCallAdapter;
import com.zensalin.callrecorder.data.calls.CallDatabase;
import com.zensalin.callrecorder.model.CallSummary;
import com.zensalin.callrecorder.model.LabeledEntry;
import com.zensalin.callrecorder.receiver.AlarmReceiver;
import com.zensalin.callrecorder.utils.ColorGenerator;
import com.zensalin.callrecorder.utils.ContactUtils;
import com.zensalin.callrecorder.utils.DialogUtils;
import com.zensalin.callrecorder.views.TextDrawable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Which pair is on screen is read from the indicator views: when upcomingIndicator is visible the
 * ListView shows overdueAdapter, and when overdueIndicator is visible it shows upcomingAdapter.
 */
public class ReminderFragment extends BaseFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * The list overdueAdapter displays; search results replace its contents and an empty query
     * refills it from overdueAllItems.
     */
    private List<CallSummary> overdueItems = new ArrayList<>();
    /**
     * Every overdue row loaded by paging or added in this view, untouched by search, so clearing a
     * query can restore the full list.
     */
    private List<CallSummary> overdueAllItems = new ArrayList<>();
    private ListView listView;
    private TextView overdueTab;
    private View overdueIndicator;
    private TextView upcomingTab;
    private View upcomingIndicator;
    private RecordedCallAdapter overdueAdapter;
    private RecordedCallAdapter upcomingAdapter;
    /**
     * Created in onCreate, which runs before onCreateView, so the first load already has a
     * database.
     */
    private CallDatabase database;
    private TextDrawable.IBuilder drawableBuilder;
    private SearchView searchView;
    private Menu menu;
    /**
     * True while the search box holds non-blank text; the end listeners check it so that paging
     * does not append rows under search results.
     */
    private boolean searching = false;

    /**
     * Rows marked by long click on either tab; they are the same instances held in the lists, so
     * remove calls on those lists find them.
     */
    private ArrayList<CallSummary> selectedItems = new ArrayList<>();
    private List<CallSummary> upcomingItems = new ArrayList<>();
    private List<CallSummary> upcomingAllItems = new ArrayList<>();
    private ColorGenerator colorGenerator = ColorGenerator.DEFAULT;

    private TextView dateTimeText;
    private EditText noteInput;
    private ViewGroup editView;
    private Dialog editDialog;
    private Dialog datePickerDialog;
    /**
     * Shared by the edit and add dialogs; null means no valid time has been picked since it was
     * last cleared.
     */
    private Date selectedDate;
    /**
     * The row being edited; set by onEditClick before showEditDialog and cleared after a save.
     */
    private CallSummary editingItem;
    private EditText addNoteInput;
    private EditText nameInput;
    private EditText phoneInput;
    private ViewGroup addView;
    private Dialog addDialog;
    private Dialog addDatePickerDialog;
    private TextView addDateTimeText;
    private MenuItem progressItem;
    private AlarmManager alarmManager;
    /**
     * Count of rows already fetched for the overdue pair, used as the offset of the next page
     * query.
     */
    private int overdueOffset = 0;
    /**
     * Set once a page returns fewer than 30 rows, after which loadOverdue does nothing.
     */
    private boolean overdueLoaded = false;
    /**
     * Guards against a second overdue page task starting while one is in flight.
     */
    private boolean overdueLoading = false;
    /**
     * Same paging state as the overdue fields, for the pair loaded through getPastEvents.
     */
    private int upcomingOffset = 0;
    private boolean upcomingLoaded = false;
    private boolean upcomingLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the overdue pair is fetched here; the other pair is first fetched when
        // showOverdueTab calls loadUpcoming.
        View view = inflater.inflate(R.layout.fragment_reminder, container, false);
        listView = view.findViewById(R.id.listView);
        TextView guideView = view.findViewById(R.id.guideView);

        overdueTab = view.findViewById(R.id.overdueTabView);
        overdueIndicator = view.findViewById(R.id.selectedOverdueTabView);
        upcomingTab = view.findViewById(R.id.upcomingTabView);
        upcomingIndicator = view.findViewById(R.id.selectedUpcomingTabView);

        overdueTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOverdueTab();
            }
        });

        upcomingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUpcomingTab();
            }
        });

        // Paging state is reset each time the view is built so the first query starts again from
        // offset 0 with empty lists.
        upcomingLoaded = false;
        upcomingLoading = false;
        upcomingOffset = 0;
        upcomingItems = new ArrayList<>();
        upcomingAllItems = new ArrayList<>();

        overdueLoaded = false;
        overdueLoading = false;
        overdueOffset = 0;
        overdueItems = new ArrayList<>();
        overdueAllItems = new ArrayList<>();
        loadOverdue();

        // The guide is shown on the first four opens. Trace: stored count 0 shows it and stores 1,
        // and so on, until count 3 shows it and stores 4; on the fifth open 4 > 3 hides it and the
        // count stops growing. commit writes synchronously.
        SharedPreferences preferences = activity.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE);
        int openCount = preferences.getInt("openReminderCount", 0);
        if (openCount > 3) {
            view.findViewById(R.id.guideView).setVisibility(View.GONE);
        } else {
            openCount = openCount + 1;
            preferences.edit().putInt("openReminderCount", openCount).commit();
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 comes from the contact picker started by the add dialog's browse icon;
        // a cancelled pick is ignored.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                loadContact(data.getData());
            }
        }
    }

    /**
     * Acts only when switching, not when the tab is tapped again. The selection is cleared first
     * so rows marked on the other tab cannot be deleted from this one.
     */
    private void showOverdueTab() {
        if (overdueIndicator.getVisibility() != View.VISIBLE) {
            for (CallSummary item : selectedItems) {
                item.setSelected(false);
            }
            selectedItems.clear();
            if (upcomingAdapter != null) {
                upcomingAdapter.notifyDataSetChanged();
            }

            overdueTab.setTextColor(getResources().getColor(R.color.home_tab_selected_text));
            upcomingTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));

            overdueIndicator.setVisibility(View.VISIBLE);
            upcomingIndicator.setVisibility(View.INVISIBLE);

            // If upcomingAdapter is still null the ListView is left without an adapter until the
            // first page from loadUpcoming creates one and sets it.
            if (overdueAdapter != upcomingAdapter) {
                listView.setAdapter(upcomingAdapter);
            }
            // Returns at once when every page is loaded or a load is running, so repeated switches
            // do not refetch.
            loadUpcoming();
        }
    }

    /**
     * Mirror of showOverdueTab: clears the selection, shows overdueAdapter and asks for the next
     * overdue page.
     */
    private void showUpcomingTab() {
        if (upcomingIndicator.getVisibility() != View.VISIBLE) {
            for (CallSummary item : selectedItems) {
                item.setSelected(false);
            }
            selectedItems.clear();
            if (overdueAdapter != null) {
                overdueAdapter.notifyDataSetChanged();
            }

            overdueTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
            upcomingTab.setTextColor(getResources().getColor(R.color.home_tab_selected_text));

            overdueIndicator.setVisibility(View.INVISIBLE);
            upcomingIndicator.setVisibility(View.VISIBLE);

            if (overdueAdapter != null) {
                listView.setAdapter(overdueAdapter);
            }
            loadOverdue();
        }
    }

    /**
     * Built once, on the first showEditDialog; the listeners read editingItem and selectedDate
     * when clicked, so the same dialog serves every row.
     */
    private void createEditDialog() {
        editView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.dialog_edit_reminder, null, false);
        noteInput = editView.findViewById(R.id.noteView);
        dateTimeText = editView.findViewById(R.id.dateTimeView);
        dateTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is created on first tap and reused afterwards.
                if (datePickerDialog == null) {
                    datePickerDialog = DialogUtils.createDateTimePickerDialog(getActivity(), new DialogUtils.DateTimeCallback() {
                        @Override
                        public void onDateTimeSet(int day, int month, int year, int hour, int minute) {
                            try {
                                Calendar calendar = Calendar.getInstance();
                                // Calendar months are 0-based and seconds and milliseconds are
                                // left at the current time's values.
                                calendar.set(year, month, day, hour, minute);
                                Date selectDate = calendar.getTime();
                                // The reminder must be more than a minute in the future
                                if (selectDate.getTime() > System.currentTimeMillis() + 60 * 1000) {
                                    // Only a time more than a minute ahead is kept; a rejected
                                    // pick leaves selectedDate as it was.
                                    selectedDate = selectDate;

                                    // Builds "dd/MM/yyyy HH:mm" by zero-padding each part below
                                    // 10; for example day 5, month index 2, hour 9 and minute 7
                                    // give "05/03/" and "09:07".
                                    String text = "";
                                    if (day < 10) {
                                        text = "0" + day + "/";
                                    } else {
                                        text = day + "/";
                                    }

                                    // Adds 1 because the picker passes the 0-based Calendar month.
                                    if (month + 1 < 10) {
                                        text += "0" + (month + 1) + "/";
                                    } else {
                                        text += (month + 1) + "/";
                                    }

                                    text += year + " ";

                                    if (hour < 10) {
                                        text += "0" + hour + ":";
                                    } else {
                                        text += hour + ":";
                                    }

                                    if (minute < 10) {
                                        text += "0" + minute;
                                    } else {
                                        text += minute;
                                    }

                                    dateTimeText.setText(text);
                                } else {
                                    Toast.makeText(getActivity(), R.string.invalid_date_range, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                // Any failure while building the time is logged and its message
                                // shown as a toast.
                                e.printStackTrace();
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCanceled() {

                        }
                    });
                }
                try {
                    datePickerDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        View cancelButton = editView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without saving; editingItem and selectedDate are left set, and the next
                // showEditDialog clears selectedDate.
                editDialog.dismiss();
            }
        });

        View saveButton = editView.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editDialog.dismiss();

                //Save
                String note = noteInput.getText().toString().trim();
                // The note is always saved; the reminder time only changes when a new valid time
                // was picked in this dialog.
                if (editingItem != null) {
                    editingItem.setNote(note);
                    if (selectedDate != null) {
                        // The old alarm is cancelled before the time changes, using the same id
                        // the new alarm will use, so only one alarm stays scheduled for the row.
                        cancelAlarm(editingItem.getId(), editingItem.getReminderTime());
                        editingItem.setReminderTime(selectedDate.getTime());
                        scheduleAlarm(editingItem.getId(), selectedDate.getTime());
                    }
                    editingItem.setUpdatedTime(System.currentTimeMillis());
                    // The item already has an id, so save writes the changes back to its row.
                    database.save(editingItem);

                    // Editing is only offered by overdueAdapter's onEditClick, so only that
                    // adapter needs a redraw.
                    overdueAdapter.notifyDataSetChanged();
                    // sortItems is only called when the time changed. A note-only edit just needs
                    // a redraw.
                    if (selectedDate != null) {
                        overdueAdapter.sortItems(editingItem);
                    }
                    // Both are cleared so a later save with no row chosen does nothing.
                    editingItem = null;
                    selectedDate = null;
                }
            }
        });

        // A full-screen translucent theme with no title bar hosts the custom layout.
        editDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        editDialog.setContentView(editView);
    }

    /**
     * Built once, on the first add menu action, and reused with the previous inputs still in
     * place.
     */
    private void createAddDialog() {
        addView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.dialog_add_reminder, null, false);
        addNoteInput = addView.findViewById(R.id.noteView);
        addDateTimeText = addView.findViewById(R.id.dateTimeView);

        nameInput = addView.findViewById(R.id.nameView);
        phoneInput = addView.findViewById(R.id.phoneView);

        addDateTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A separate picker from the edit dialog's, but it writes the same selectedDate
                // field.
                if (addDatePickerDialog == null) {
                    addDatePickerDialog = DialogUtils.createDateTimePickerDialog(getActivity(), new DialogUtils.DateTimeCallback() {
                        @Override
                        public void onDateTimeSet(int day, int month, int year, int hour, int minute) {
                            try {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, month, day, hour, minute);
                                Date selectDate = calendar.getTime();
                                // The reminder must be more than a minute in the future
                                if (selectDate.getTime() > System.currentTimeMillis() + 60 * 1000) {
                                    // Same one-minute rule as the edit picker; the accepted time
                                    // is what the save button reads.
                                    selectedDate = selectDate;

                                    String text = "";
                                    if (day < 10) {
                                        text = "0" + day + "/";
                                    } else {
                                        text = day + "/";
                                    }

                                    if (month + 1 < 10) {
                                        text += "0" + (month + 1) + "/";
                                    } else {
                                        text += (month + 1) + "/";
                                    }

                                    text += year + " ";

                                    if (hour < 10) {
                                        text += "0" + hour + ":";
                                    } else {
                                        text += hour + ":";
                                    }

                                    if (minute < 10) {
                                        text += "0" + minute;
                                    } else {
                                        text += minute;
                                    }

                                    addDateTimeText.setText(text);
                                } else {
                                    Toast.makeText(getActivity(), R.string.invalid_date_range, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                // Failures are only logged here, with no toast.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCanceled() {

                        }
                    });
                }

                try {
                    addDatePickerDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        addView.findViewById(R.id.browseIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Pick Contact
                try {
                    // Opens the contacts picker; the result arrives in onActivityResult with
                    // request code 101. If no app handles the intent the toast is shown instead.
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 101);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });

        addView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDialog.dismiss();
            }
        });

        addView.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three checks in order: a time was picked, a name was entered, and the time is
                // still at least a minute ahead. The last is checked again because time passes
                // while the dialog is open: a time picked 90 seconds ahead and saved 40 seconds
                // later is only 50 seconds ahead and is rejected.
                if (selectedDate != null) {
                    //Save Reminder
                    String note = addNoteInput.getText().toString().trim();
                    String name = nameInput.getText().toString().trim();
                    String phone = phoneInput.getText().toString().trim();

                    long callDate = selectedDate.getTime();
                    // Only the name is required; the phone number may be empty.
                    if (name.length() > 0) {
                        if (callDate >= System.currentTimeMillis() + 60 * 1000) {
                            final long now = System.currentTimeMillis();
                            CallSummary item = new CallSummary();

                            item.setPhoneNumber(phone);
                            item.setName(name);
                            // New reminders start with status "active" and type 10.
                            item.setStatus("active");

                            item.setTitle(getString(R.string.call_again));
                            item.setNote(note);
                            item.setReminderTime(callDate);
                            item.setUpdatedTime(now);
                            item.setCreatedTime(now);
                            item.setType(10);
                            // save returns the new row id; it is stored on the item so later
                            // deletes and alarm cancels address the right row.
                            long eventId = database.save(item);
                            item.setId(eventId);
                            addDialog.dismiss();

                            // Adding to overdueAllItems keeps the new row after a search is
                            // cleared; when no overdue page has loaded yet, it reaches the display
                            // only from the database on a later load.
                            overdueAllItems.add(item);
                            if (overdueAdapter != null) {
                                overdueAdapter.addItem(item);
                            }

                            // The alarm is keyed by the row id so it can be cancelled by edit,
                            // delete or call actions.
                            scheduleAlarm(eventId, callDate);
                        } else {
                            Toast.makeText(getActivity(), R.string.invalid_date_range, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.warning_name_empty, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.invalid_date_range, Toast.LENGTH_SHORT).show();
                }
            }
        });

        addDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        addDialog.setContentView(addView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reminder, menu);
        // Kept so the load tasks can look up the progress item if it was not found yet.
        this.menu = menu;
        progressItem = menu.findItem(R.id.action_show_progress);
        // The progress item starts hidden and is shown only while a page is loading.
        if (progressItem != null) {
            progressItem.setVisible(false);
        }

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            // The search view reports text changes and close events back to this fragment.
            searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchItem);
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
            }
        }
    }

    /**
     * Deletes the marked rows after confirmation from whichever pair is on screen, read from the
     * indicators.
     */
    private void confirmDeleteSelected() {
        DialogUtils.showConfirmDialogById(getActivity(), R.string.app_name, R.string.confirm_delete_item, new DialogUtils.ConfirmCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onOk() {
                // Upcoming indicator visible means overdueAdapter is on screen, so the selection
                // came from the overdue pair and each row's alarm is cancelled too.
                if (upcomingIndicator.getVisibility() == View.VISIBLE) {
                    for (CallSummary item : selectedItems) {
                        database.deleteById(item.getId());
                        overdueItems.remove(item);
                        overdueAllItems.remove(item);

                        cancelAlarm(item.getId(), item.getReminderTime());
                    }
                    // Cleared after the loop since the loop iterates over this list.
                    selectedItems.clear();
                    if (overdueAdapter != null) {
                        overdueAdapter.notifyDataSetChanged();
                    }
                } else {
                    for (CallSummary item : selectedItems) {
                        database.deleteById(item.getId());
                        upcomingItems.remove(item);
                        upcomingAllItems.remove(item);
                    }
                    selectedItems.clear();
                    if (upcomingAdapter != null) {
                        upcomingAdapter.notifyDataSetChanged();
                    }
                }

                // May show an interstitial, depending on MainActivity.
                refreshActivity();
            }
        });
    }

    /**
     * Runs when delete is chosen with nothing selected, and clears the whole category on screen,
     * not only the loaded pages.
     */
    private void confirmDeleteAll() {
        DialogUtils.showConfirmDialogById(getActivity(), R.string.app_name, R.string.confirm_delete_all_items, new DialogUtils.ConfirmCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onOk() {

                if (upcomingIndicator.getVisibility() == View.VISIBLE) {
                    // Alarms are cancelled for each active reminder in the database, the pages not
                    // loaded yet included.
                    for (CallSummary item : database.getUpcomingEvents(0, 0)) {
                        cancelAlarm(item.getId(), item.getReminderTime());
                    }

                    // Rows are deleted only after the loop above, since their ids and times are
                    // needed to cancel the alarms.
                    database.deleteUpcomingEvents();
                    overdueItems.clear();
                    overdueAllItems.clear();
                    if (overdueAdapter != null) {
                        overdueAdapter.notifyDataSetChanged();
                    }

                } else {
                    // The other pair is cleared through deleteExpiredEvents and its in-memory
                    // lists are emptied.
                    database.deleteExpiredEvents();
                    upcomingItems.clear();
                    upcomingAllItems.clear();
                    if (upcomingAdapter != null) {
                        upcomingAdapter.notifyDataSetChanged();
                    }
                }

                // An interstitial is requested here without the shouldShowInterstitial check
                // refreshActivity makes.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showInterstitial();
                }
            }
        });
    }

    /**
     * upcoming picks which pair the row is removed from; overdueAdapter passes false and
     * upcomingAdapter passes true from their onRestoreClick.
     */
    private void confirmDeleteItem(final CallSummary item, final boolean upcoming) {
        DialogUtils.showConfirmDialogById(getActivity(), R.string.app_name, R.string.confirm_delete_item, new DialogUtils.ConfirmCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onOk() {

                // The row is removed from the database, then from the displayed list through the
                // adapter and from the matching all-list.
                database.deleteById(item.getId());

                if (upcoming) {
                    if (upcomingAdapter != null) {
                        upcomingAdapter.removeItem(item);
                    }
                    upcomingAllItems.remove(item);
                } else {
                    if (overdueAdapter != null) {
                        overdueAdapter.removeItem(item);
                    }
                    overdueAllItems.remove(item);
                }

                // Cancelled for either pair; cancelling a PendingIntent with no alarm set leaves
                // nothing to remove.
                cancelAlarm(item.getId(), item.getReminderTime());
                refreshActivity();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // With rows marked, delete acts on them; with none, it clears the whole category on
            // screen.
            if (selectedItems.isEmpty()) {
                confirmDeleteAll();
            } else {
                confirmDeleteSelected();
            }
            return true;
        } else if (item.getItemId() == R.id.action_add) {
            // The add dialog is built lazily on first use.
            if (addDialog == null) {
                createAddDialog();
            }
            try {
                // A failure to show the dialog is logged rather than crashing.
                addDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new CallDatabase(activity);
        // Round letter avatars for rows whose contact has no photo.
        drawableBuilder = TextDrawable.builder().round();
        // Needed by scheduleAlarm; cancelAlarm also guards against it being null.
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The progress item is hidden again each time the menu is prepared.
        progressItem = menu.findItem(R.id.action_show_progress);
        if (progressItem != null) {
            progressItem.setVisible(false);
        }
    }

    /**
     * Replaces the displayed list with the first 30 database matches, not only loaded rows; the
     * all-lists are untouched so clearing the query restores them. It returns true when the
     * adapter for the pair on screen does not exist yet.
     */
    private boolean search(String query) {
        if (upcomingIndicator.getVisibility() == View.VISIBLE) {
            if (overdueAdapter == null) {
                return true;
            }

            overdueItems.clear();
            // false selects the overdue set of matches, and headers use ascending order as in
            // loadOverdue.
            overdueItems.addAll(database.searchEvents(query, 0, 30, false));
            RecordedCallAdapter.markHeadersAsc(overdueItems);
            overdueAdapter.notifyDataSetChanged();
        } else {
            if (upcomingAdapter == null) {
                return true;
            }

            upcomingItems.clear();
            // true selects the other set, and headers use descending order as in loadUpcoming.
            upcomingItems.addAll(database.searchEvents(query, 0, 30, true));
            RecordedCallAdapter.markHeadersDesc(upcomingItems);
            upcomingAdapter.notifyDataSetChanged();
        }

        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false leaves closing to the SearchView's own handling.
        searching = false;
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit to the SearchView; searching already happens as the text
        // changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // Whitespace-only text counts as empty, so "  " restores the full list rather than
        // searching.
        if (text != null && text.trim().length() >= 1) {
            searching = true;
            search(text);
        } else {
            searching = false;
            if (upcomingIndicator.getVisibility() == View.VISIBLE) {
                if (overdueAdapter == null) {
                    return true;
                }
                // Copies every loaded row back and recomputes the headers, since search results
                // replaced the displayed list.
                overdueItems.clear();
                overdueItems.addAll(overdueAllItems);
                RecordedCallAdapter.markHeadersAsc(overdueItems);
                overdueAdapter.notifyDataSetChanged();
            } else {
                if (upcomingAdapter == null) {
                    return true;
                }
                upcomingItems.clear();
                upcomingItems.addAll(upcomingAllItems);
                RecordedCallAdapter.markHeadersDesc(upcomingItems);
                upcomingAdapter.notifyDataSetChanged();
            }
        }
        return true;
    }

    /**
     * Opens the edit dialog for editingItem, creating the dialog on first use.
     */
    private void showEditDialog() {
        if (editDialog == null) {
            createEditDialog();
        }

        // Cleared so that saving without picking a new time keeps the reminder time and its alarm.
        selectedDate = null;
        try {
            if (noteInput != null && editingItem != null) {
                noteInput.setText(editingItem.getNote());
                // Places the cursor after the existing note text.
                noteInput.setSelection(editingItem.getNote().length());
            }
            editDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the add dialog's name and phone fields from the contact picked in the contacts app.
     */
    private void loadContact(Uri contactUri) {
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(contactUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The contact's _ID is what ContactUtils uses to look up the name and numbers.
                String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                String name = ContactUtils.getContactName(activity, id);
                List<ContactUtils.PhoneEntry> phoneNumbers = ContactUtils.getPhoneNumbers(activity, id);
                nameInput.setText(name);
                if (phoneNumbers != null && phoneNumbers.size() > 0) {
                    for (ContactUtils.PhoneEntry p : phoneNumbers) {
                        // Numbers are normalized, and entries that come back null or empty are
                        // skipped until a usable one is found.
                        String number = ContactUtils.normalizeNumber(p.number);
                        if (number != null && number.length() > 0) {
                            //Use first phone number
                            phoneInput.setText(number);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed even when a lookup throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads the next page of 30 overdue rows, or does nothing when every page is loaded or a load
     * is running.
     */
    protected void loadOverdue() {
        if (overdueLoaded) {
            return;
        }

        if (overdueLoading) {
            return;
        }
        overdueLoading = true;

        new AsyncTask<Void, Void, Void>() {
            List<CallSummary> items = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The menu may not have existed when the fragment started, so the progress item is
                // looked up lazily.
                if (menu != null && progressItem == null) {
                    progressItem = menu.findItem(R.id.action_show_progress);
                }

                if (progressItem != null) {
                    progressItem.setVisible(true);
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Advancing the offset by the page size means the next call starts after these
                // rows. With 65 rows the pages are 30, 30 and 5, and the short page sets
                // overdueLoaded; with exactly 60 a fourth query returns 0 and sets it.
                items = database.getUpcomingEvents(overdueOffset, 30);
                overdueOffset += items.size();
                if (items.size() < 30) {
                    overdueLoaded = true;
                }
                RecordedCallAdapter.markHeadersAsc(items);
                // The page is handed to the main thread for display before the contact lookups
                // below; those lookups then change the same CallSummary objects, and onPostExecute
                // redraws to show them.
                publishProgress();

                for (CallSummary summary : items) {
                    //Get Display name, photo
                    LabeledEntry labelEntry = ContactUtils.lookupContact(activity, summary.getPhoneNumber());
                    // A display name is set only when the lookup found a name other than the
                    // number itself.
                    if (!labelEntry.getDisplayName().equals(labelEntry.getPhoneNumber())) {
                        summary.setDisplayName(labelEntry.getDisplayName());
                    }

                    // A contact photo wins; otherwise a round avatar is made from the first letter
                    // of the stored name, colored from the name.
                    if (labelEntry.getPhotoUri() != null && labelEntry.getPhotoUri().length() > 0) {
                        //use photo
                        summary.setPhotoUri(labelEntry.getPhotoUri());
                    } else if (summary.getName() != null && summary.getName().length() > 0) {
                        summary.setAvatarDrawable(drawableBuilder.build(String.valueOf(summary.getName().charAt(0)), colorGenerator.getColor(summary.getName())));
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Nothing is touched on the UI once the fragment is no longer attached.
                if (isAttached()) {
                    overdueAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                if (isAttached()) {
                    // The page goes to both lists, so the all-list stays a superset of the
                    // displayed list.
                    overdueAllItems.addAll(items);
                    overdueItems.addAll(items);

                    // The adapter is made on the first page only; later pages just redraw it.
                    if (overdueAdapter == null) {
                        overdueAdapter = new RecordedCallAdapter(activity, overdueItems, new RecordedCallAdapter.RecordedCallListener() {
                            @Override
                            public void onItemLongClick(int position, CallSummary item) {
                                overdueAdapter.closeAllItems();
                                // Long click toggles the row's mark and keeps selectedItems in
                                // step with it.
                                item.setSelected(!item.isSelected());
                                overdueAdapter.notifyDataSetChanged();

                                if (item.isSelected()) {
                                    selectedItems.add(item);
                                } else {
                                    selectedItems.remove(item);
                                }
                            }

                            @Override
                            public void onRestoreClick(int position, CallSummary item) {
                                overdueAdapter.closeAllItems();
                                // This action deletes the row after a confirmation, from the
                                // overdue pair.
                                confirmDeleteItem(item, false);
                            }

                            @Override
                            public void onTrashClick(int position, CallSummary item) {

                            }

                            @Override
                            public void onCallClick(int position, CallSummary item) {
                                // Marks the row "overdue" in the database and moves it to the
                                // other pair's lists when that adapter exists, then cancels its
                                // alarm.
                                database.updateStatus(item.getId(), "overdue");
                                overdueAdapter.removeItem(item);
                                overdueAllItems.remove(item);

                                if (upcomingAdapter != null) {
                                    upcomingAdapter.addItem(item);
                                    upcomingAllItems.add(item);
                                }

                                cancelAlarm(item.getId(), item.getReminderTime());
                                refreshActivity();
                            }

                            @Override
                            public void onReminderClick(int position, CallSummary item) {

                            }

                            @Override
                            public void onEditClick(int position, CallSummary item) {
                                overdueAdapter.closeAllItems();
                                // The row is stored before showing the dialog so the save button
                                // knows what to update.
                                editingItem = item;
                                showEditDialog();
                            }

                            @Override
                            public void onItemClick(int position, CallSummary item) {

                            }
                        });

                        overdueAdapter.setEndListener(new RecordedCallAdapter.LastItemListener() {
                            @Override
                            public void onLastItemShown(int count) {
                                // Paging stops while searching so pages are not appended under
                                // search results.
                                if (!searching) {
                                    loadOverdue();
                                }
                            }
                        });

                        listView.setAdapter(overdueAdapter);
                    } else {
                        overdueAdapter.notifyDataSetChanged();
                    }

                    if (menu != null && progressItem == null) {
                        progressItem = menu.findItem(R.id.action_show_progress);
                    }

                    if (progressItem != null) {
                        progressItem.setVisible(false);
                    }
                    // Cleared here rather than in onPostExecute, once the page is on screen.
                    overdueLoading = false;
                }

                // May show an interstitial after each page, depending on MainActivity.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).maybeShowInterstitial();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same paging as loadOverdue for the other pair, using getPastEvents, descending headers and a
     * newest-first adapter.
     */
    protected void loadUpcoming() {
        if (upcomingLoaded) {
            return;
        }

        if (upcomingLoading) {
            return;
        }
        upcomingLoading = true;

        new AsyncTask<Void, Void, Void>() {
            List<CallSummary> items = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (menu != null && progressItem == null) {
                    progressItem = menu.findItem(R.id.action_show_progress);
                }

                if (progressItem != null) {
                    progressItem.setVisible(true);
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Same offset and short-page rule as in loadOverdue, with its own counters.
                items = database.getPastEvents(upcomingOffset, 30);
                upcomingOffset += items.size();
                if (items.size() < 30) {
                    upcomingLoaded = true;
                }
                // Descending headers, matching the newest-first order set on this adapter.
                RecordedCallAdapter.markHeadersDesc(items);
                publishProgress();

                for (CallSummary summary : items) {
                    //Get Display name, photo
                    LabeledEntry labelEntry = ContactUtils.lookupContact(activity, summary.getPhoneNumber());
                    if (!labelEntry.getDisplayName().equals(labelEntry.getPhoneNumber())) {
                        summary.setDisplayName(labelEntry.getDisplayName());
                    }

                    if (labelEntry.getPhotoUri() != null && labelEntry.getPhotoUri().length() > 0) {
                        //use photo
                        summary.setPhotoUri(labelEntry.getPhotoUri());
                    } else if (summary.getName() != null && summary.getName().length() > 0) {
                        summary.setAvatarDrawable(drawableBuilder.build(String.valueOf(summary.getName().charAt(0)), colorGenerator.getColor(summary.getName())));
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isAttached()) {
                    upcomingAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                if (isAttached()) {
                    upcomingAllItems.addAll(items);
                    upcomingItems.addAll(items);

                    if (upcomingAdapter == null) {
                        // This adapter handles only selection, delete after confirmation and
                        // closing rows; call, reminder and trash actions do nothing here.
                        upcomingAdapter = new RecordedCallAdapter(activity, upcomingItems, new RecordedCallAdapter.RecordedCallListener() {
                            @Override
                            public void onItemLongClick(int position, CallSummary item) {
                                upcomingAdapter.closeAllItems();
                                item.setSelected(!item.isSelected());
                                upcomingAdapter.notifyDataSetChanged();

                                if (item.isSelected()) {
                                    selectedItems.add(item);
                                } else {
                                    selectedItems.remove(item);
                                }
                            }

                            @Override
                            public void onRestoreClick(int position, CallSummary item) {
                                upcomingAdapter.closeAllItems();
                                // Deletes this row from this pair after a confirmation.
                                confirmDeleteItem(item, true);

                            }

                            @Override
                            public void onTrashClick(int position, CallSummary item) {

                            }

                            @Override
                            public void onCallClick(int position, CallSummary item) {

                            }

                            @Override
                            public void onReminderClick(int position, CallSummary item) {

                            }

                            @Override
                            public void onEditClick(int position, CallSummary item) {
                                // Edit only closes the rows; no edit dialog is opened for this
                                // pair.
                                upcomingAdapter.closeAllItems();
                            }

                            @Override
                            public void onItemClick(int position, CallSummary item) {

                            }
                        });

                        upcomingAdapter.setEndListener(new RecordedCallAdapter.LastItemListener() {
                            @Override
                            public void onLastItemShown(int count) {
                                // Paging stops while searching, as for the overdue pair.
                                if (!searching) {
                                    loadUpcoming();
                                }
                            }
                        });

                        // Set before the adapter is attached to the ListView.
                        upcomingAdapter.setNewestFirst(true);

                        listView.setAdapter(upcomingAdapter);
                    } else {
                        upcomingAdapter.notifyDataSetChanged();
                    }

                    if (menu != null && progressItem == null) {
                        progressItem = menu.findItem(R.id.action_show_progress);
                    }

                    if (progressItem != null) {
                        progressItem.setVisible(false);
                    }
                    // Cleared once the page is on screen, so the next page may load.
                    upcomingLoading = false;
                }

                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).maybeShowInterstitial();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns false when nothing is marked; otherwise unmarks every row, redraws both adapters
     * since the marks may come from either pair, and returns true.
     */
    public boolean clearSelection() {
        if (selectedItems.isEmpty()) {
            return false;
        }

        //Clear
        for (CallSummary item : selectedItems) {
            item.setSelected(false);
        }
        selectedItems.clear();
        if (overdueAdapter != null) {
            overdueAdapter.notifyDataSetChanged();
        }

        if (upcomingAdapter != null) {
            upcomingAdapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * The row id, cast to int, is the PendingIntent request code, so each row has its own alarm;
     * ids equal modulo 2^32 would share one. FLAG_UPDATE_CURRENT replaces the extras of an
     * existing matching intent.
     */
    private void scheduleAlarm(long id, long time) {
        Intent intent = new Intent(activity, AlarmReceiver.class);
        intent.putExtra("event_id", id);
        intent.putExtra("event_time", time);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // From KitKat on, set may be delivered inexactly, so setExact is used there; RTC_WAKEUP
        // uses wall-clock time and wakes the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmIntent);
        }
    }

    /**
     * Rebuilds the same PendingIntent as scheduleAlarm; matching uses the component and request
     * code while extras are ignored, so the time argument does not change which alarm is
     * cancelled.
     */
    private void cancelAlarm(long id, long time) {
        Intent intent = new Intent(activity, AlarmReceiver.class);
        intent.putExtra("event_id", id);
        intent.putExtra("event_time", time);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * Shows an interstitial only when MainActivity reports one is due.
     */
    private void refreshActivity() {
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            if (mainActivity.shouldShowInterstitial()) {
                mainActivity.showInterstitial();
            }
        }
    }
}
