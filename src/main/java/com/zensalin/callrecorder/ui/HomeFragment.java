/*
 * Shows the saved call recordings in one ListView, plus two more tabs for notes and events, by
 * swapping the list's adapter and keeping each tab's scroll position. onCreate opens the three
 * tables and connects the playback controller. onCreateView builds the layout, resets paging and
 * calls loadMoreCalls, which reads calls 30 at a time off the UI thread and appends them to the
 * allCalls and displayedCalls pairs before the adapters are created or notified. Search, selection
 * mode, deletion, note editing and DriveHelper sync results all edit those same list pairs and
 * then notify the adapter. Playback state lives in the playerShown and playing flags of each
 * RecordedCall, in playingCall and in selectedPosition, which the scroll listener reads to dock a
 * fixed player.
 */
package com.zensalin.callrecorder.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.BatteryWarningActivity;
import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.MainActivity;
import com.zensalin.callrecorder.adapter.CallAdapter;
import com.zensalin.callrecorder.adapter.RecordedCallsAdapter;
import com.zensalin.callrecorder.adapter.RecordingAdapter;
import com.zensalin.callrecorder.m.CallAppInfo;
import com.zensalin.callrecorder.cloud.drive.DriveHelper;
import com.zensalin.callrecorder.data.calls.CallDatabase;
import com.zensalin.callrecorder.data.calls.EventDatabase;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.exception.TokenExpiredException;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.common.ProVersionChecker;
import com.zensalin.callrecorder.common.RecordingStorage;
import com.zensalin.callrecorder.model.CallComment;
import com.zensalin.callrecorder.model.CallSummary;
import com.zensalin.callrecorder.model.LabeledEntry;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.player.PlayerView;
import com.zensalin.callrecorder.player.PlaybackController;
import com.zensalin.callrecorder.sync.SyncResult;
import com.zensalin.callrecorder.utils.ColorGenerator;
import com.zensalin.callrecorder.utils.ContactUtils;
import com.zensalin.callrecorder.utils.DeviceUtils;
import com.zensalin.callrecorder.utils.DialogUtils;
import com.zensalin.callrecorder.views.TextDrawable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own search listener and DriveHelper callback. It is added to DriveHelper in
 * onCreateView and removed in onDestroyView, so onError, onResult and onSyncStarted reach it
 * between those two calls.
 */
public class HomeFragment extends BaseFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, com.zensalin.callrecorder.cloud.drive.DriveHelper.DriveCallback {
    private static final String TAG = HomeFragment.class.getSimpleName();
    private ListView       listView;
    private CallDatabase   callDatabase;
    /**
     * Call being edited in the note dialog. showNoteDialog sets it, the save button reads it, and
     * onSaveInstanceState stores it under "mSelectedCall".
     */
    private RecordedCall   selectedCall;
    private EventDatabase eventDatabase;
    private SearchView     searchView;
    private Menu           menu;
    /**
     * Each all* list holds everything loaded for its tab, and its displayed* twin is what the
     * adapter shows. Search narrows the displayed list, and a blank query copies the all list back
     * into it.
     */
    private List<CallSummary>   allEvents;
    private List<CallSummary>   displayedEvents;
    private List<CallComment>   allNotes;
    private List<CallComment>   displayedNotes;
    private EditText       nameInput;
    private EditText       phoneInput;
    private EditText       noteInput;
    private ViewGroup      noteDialogView;
    private Dialog         noteDialog;
    private TextDrawable.IBuilder avatarBuilder;
    private ViewGroup      playerLayout;
    private View           noteLayout;
    private PlaybackController playerView;
    private   TextView       noteTab;
    private   TextView       eventTab;
    private   View           selectedNoteView;
    private   View           selectedEventView;
    private   View           bottomActionLayout;
    /**
     * Fallback player used only when no external app opens a recording. playWithMediaPlayer
     * creates it once and resets it for each later file.
     */
    private   MediaPlayer    mediaPlayer;
    /**
     * audioPlayerView is the fixed player hosted in playerLayout. currentPlayerView keeps the
     * row's player view while the fixed one is docked, so it can be handed back to the controller
     * later.
     */
    private   PlayerView audioPlayerView;
    private   PlayerView currentPlayerView;
    /**
     * Scroll positions saved by the tab click handlers, so switching back to a tab restores where
     * the user was.
     */
    private Parcelable notesListState;
    private Parcelable eventsListState;
    /**
     * Number of call rows already read from the table. Each page starts here, and the count grows
     * by the size of the page.
     */
    private int        callOffset  = 0;
    /**
     * Set once a page returns fewer than 30 rows. From then on loadMoreCalls does nothing until
     * onCreateView resets paging.
     */
    private boolean    allLoaded   = false;
    /**
     * Stops a second load from starting while one page is still in flight. onProgressUpdate clears
     * it.
     */
    private boolean    loading     = false;
    /**
     * True while a non-blank query is active. Paging from onLastItemBound is then suppressed, and
     * delete-all removes only the search results.
     */
    private boolean    searching   = false;
    private ColorGenerator colorGenerator = ColorGenerator.DEFAULT;
    private SharedPreferences prefs;
    /**
     * Remembered spinner state. onCreateOptionsMenu and onPrepareOptionsMenu apply it again
     * whenever the menu is rebuilt.
     */
    private  boolean progressVisible = false;
    private  View batteryWarningView;
    private MenuItem progressItem;
    private Parcelable callsListState;
    private View selectedCallView;
    private TextView     recordedCallTab;
    private List<RecordedCall> displayedCalls;
    private   RecordedCallsAdapter callsAdapter;
    private List<RecordedCall> allCalls;
    private CallAdapter        eventsAdapter;
    private RecordingAdapter   notesAdapter;
    private RecordedCallTable  callTable;
    private Dialog sessionDialog;
    /**
     * Row that currently owns the player. The playback listener and the scroll listener both read
     * and update its flags.
     */
    private RecordedCall playingCall;
    /**
     * List position of playingCall, or -1 when none. The scroll listener compares it with the
     * visible range to decide whether to dock the fixed player.
     */
    private int selectedPosition = -1;
    private  Dialog deletedOptionsDialog;
    /**
     * Calls ticked in selection mode. Each one also carries setChecked(true), which is how the
     * adapter marks it, so the flag and this list must change together. It survives recreation
     * through onSaveInstanceState.
     */
    private ArrayList<RecordedCall> checkedCalls = new ArrayList<>();

    /**
     * Runs after each page load but prompts at most once, because both buttons set
     * "shownDetectCallerGuide". It looks only at the first loaded call and prompts only when that
     * call's name starts with "UNKNOWN_". OK also opens the settings screen.
     */
    private void showDetectCallerGuide() {
        if (allCalls != null && allCalls.size() > 0 && !prefs.getBoolean("shownDetectCallerGuide", false)) {
            RecordedCall call = allCalls.get(0);
            if (call.getName() != null && call.getName().startsWith("UNKNOWN_")) {
                final MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.requestScreenCapture(new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onOk() {
                        prefs.edit().putBoolean("shownDetectCallerGuide", true).apply();
                        mainActivity.showSettingsFragment();
                    }

                    @Override
                    public void onCancel() {
                        prefs.edit().putBoolean("shownDetectCallerGuide", true).apply();
                    }
                });
            }
        }
    }

    /**
     * Starts playback of a row. playerShown marks the row that owns the player and playing marks
     * whether it is running (see the player listener). The previous call loses both flags before
     * the new one gets them, so only one row shows an active player.
     */
    private void playCall(int position, RecordedCall call) {
        // The docked player is hidden first. If the newly playing row later scrolls out of view,
        // the scroll listener docks it again.
        if (playerLayout.getVisibility() == View.VISIBLE) {
            playerLayout.setVisibility(View.GONE);
        }
        if (playingCall != null) {
            playingCall.setPlayerShown(false);
            playingCall.setPlaying(false);
        }
        call.setPlayerShown(true);
        call.setPlaying(true);
        playingCall = call;
        selectedPosition = position;
        callsAdapter.notifyDataSetChanged();
        // Only the file name is passed on. startPlayback resolves it inside the recordings folder.
        HomeFragment.this.startPlayback(call.getFileName());
    }

    /**
     * Builds the note dialog once per view creation. showNoteDialog fills it and shows it again
     * for each call edited.
     */
    private void createNoteDialog() {
        noteDialogView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.dialog_edit_note_event, null, false);
        noteInput = noteDialogView.findViewById(R.id.noteView);
        nameInput = noteDialogView.findViewById(R.id.nameView);
        phoneInput = noteDialogView.findViewById(R.id.phoneView);
        // Opens the contact picker with request code 9. onActivityResult then fills the name and
        // phone fields through loadContactFromUri.
        noteDialogView.findViewById(R.id.nextIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickContact();
            }
        });
        noteDialogView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissNoteDialog();
            }
        });
        noteDialogView.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (selectedCall != null) {
                        String currentNote = selectedCall.getNote();
                        final String note = noteInput.getText().toString().trim();
                        final String name = nameInput.getText().toString().trim();
                        final String phone = phoneInput.getText().toString().trim();
                        // showNoteDialog put the call's number in nameInput and its name in
                        // phoneInput, so this is true once either field no longer matches its
                        // source, or the source is null. Example: number "555" and name "Bob" left
                        // unedited give false. Changing phoneInput to "Rob" gives true.
                        boolean showWarningMsg = !(selectedCall.getNumber() != null && name.equals(selectedCall.getNumber()));
                        if (!showWarningMsg) {
                            showWarningMsg = !(selectedCall.getName() != null && phone.equals(selectedCall.getName()));
                        }
                        // Saves when the note is non-empty and differs from the stored one, or
                        // when either field changed. Clearing a note to empty while leaving both
                        // fields as they are saves nothing.
                        if ((note != null && note.length() > 0 && (currentNote == null || !currentNote.equals(note))) || showWarningMsg) {
                            // Changing the name or phone field needs the admin password, and
                            // saveNote then runs inside the verified callback. A note-only change
                            // saves at once.
                            if (!name.equals(selectedCall.getNumber()) || !phone.equals(selectedCall.getName())) {
                                ((MainActivity) activity).requireAdminPassword(new MainActivity.VerifiedAction() {
                                    @Override
                                    public void onVerified() {
                                        saveNote(selectedCall, note, name, phone);
                                    }
                                });
                            } else {
                                saveNote(selectedCall, note, name, phone);
                            }
                            com.zensalin.callrecorder.cloud.drive.DriveHelper.requestSync();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                } finally {
                    // The dialog closes on every path: a direct save, a save deferred to the
                    // password prompt, no change, or an exception.
                    dismissNoteDialog();
                }
            }
        });

        noteLayout = noteDialogView.findViewById(R.id.noteLayout);
        // Every way the dialog closes, whether cancel, save or dismissNoteDialog, passes through
        // this dismiss listener, so each close may show an interstitial.
        noteDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        noteDialog.setContentView(noteDialogView);
        noteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                maybeShowAds();
            }
        });
    }

    /**
     * The options dialog is created on first use and then reused. Its callback receives the chosen
     * option index and, for the range options, the start and end dates.
     */
    private void showDeleteOptions() {
        if (deletedOptionsDialog == null) {
            deletedOptionsDialog = DialogUtils.createDeletedOptionsDialog(activity, new DialogUtils.DeleteOptionsCallback() {
                @Override
                public void onDeleteOptionSelected(int optionIndex, Date start, Date end) {
                    // Files are deleted from the recordings folder, and rows are marked through a
                    // new table helper made for this callback.
                    RecordedCallTable callDao = new RecordedCallTable(activity);
                    File dir = new File(RecordingStorage.getRecordedCallsPath());
                    if (optionIndex == 0) {
                        // Deletes every call currently listed
                        if (searching && !ProVersionChecker.isAppReady()) {
                            promptBuyPro();
                            return;
                        }
                        // While searching, displayedCalls holds only the search results, so
                        // exactly those rows go. Outside a search every active call in the table
                        // goes, loaded or not.
                        List<RecordedCall> deletedCalls = searching ? displayedCalls : callDao.getActiveCalls(0, 0);
                        for (RecordedCall call : deletedCalls) {
                            try {
                                new File(dir, call.getFileName()).delete();
                                // A call with no label whose contact name is "uploaded" gets
                                // updateSyncStatus before markDeleted. The other delete paths in
                                // this class do the same.
                                if ((call.getLabel() == null || call.getLabel().length() < 1) && call.getContactName() != null && call.getContactName().equalsIgnoreCase("uploaded")) {
                                    callDao.updateSyncStatus(call.getStartTime(), call.getContactName());
                                }
                                callDao.markDeleted(call.getStartTime());
                            } catch (Exception e) {
                                // A failure on one call is logged, and the loop goes on with the
                                // next.
                                e.printStackTrace();
                            }
                        }
                        // Rebuilds the loaded list without the deleted calls, matching on start
                        // time. Example: allCalls start times [30, 20, 10] with [20] deleted
                        // leaves [30, 10]. Date headers are then recomputed for the new list.
                        List<RecordedCall> remaining = new ArrayList<>();
                        for (RecordedCall call : allCalls) {
                            boolean found = false;
                            for (RecordedCall deleted : deletedCalls) {
                                if (deleted.getStartTime() == call.getStartTime()) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                remaining.add(call);
                            }
                        }
                        RecordedCallsAdapter.markDateHeaders(remaining);
                        // Both lists are refilled from the same remaining rows, so the displayed
                        // list shows all surviving loaded calls even if a search was active.
                        allCalls.clear();
                        displayedCalls.clear();
                        allCalls.addAll(remaining);
                        displayedCalls.addAll(remaining);
                        callsAdapter.notifyDataSetChanged();
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).showInterstitial();
                        }
                    } else {
                        // Deletes the calls within the chosen date range
                        try {
                            // The boolean passed to markCallsInRange is the only difference
                            // between option 1 and the others.
                            List<RecordedCall> deletedCalls;
                            if (optionIndex == 1) {
                                deletedCalls = callDao.markCallsInRange(start, end, false);
                            } else {
                                deletedCalls = callDao.markCallsInRange(start, end, true);
                            }
                            List<RecordedCall> remaining = new ArrayList<>();
                            for (RecordedCall call : allCalls) {
                                boolean found = false;
                                for (RecordedCall deleted : deletedCalls) {
                                    if (deleted.getStartTime() == call.getStartTime()) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    remaining.add(call);
                                }
                            }
                            // Files are removed only for the calls that markCallsInRange returned,
                            // after the in-memory list has been rebuilt.
                            for (RecordedCall call : deletedCalls) {
                                new File(dir, call.getFileName()).delete();
                            }
                            RecordedCallsAdapter.markDateHeaders(remaining);
                            allCalls.clear();
                            displayedCalls.clear();
                            allCalls.addAll(remaining);
                            displayedCalls.addAll(remaining);
                            callsAdapter.notifyDataSetChanged();
                            if (activity instanceof MainActivity) {
                                ((MainActivity) activity).showInterstitial();
                            }
                            // When fewer than 10 rows remain, the next page is requested so the
                            // list refills. loadMoreCalls returns at once if everything has
                            // already loaded.
                            if (displayedCalls.size() < 10) {
                                loadMoreCalls();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached by both delete branches. Only the early return that prompts for the
                    // pro version skips it.
                    com.zensalin.callrecorder.cloud.drive.DriveHelper.requestSync();
                }

                @Override
                public void onCanceled() {

                }
            });
        }
        try {
            // A failure to show the dialog is logged and the tap has no effect.
            deletedOptionsDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without the pro version at most two checked calls can be deleted here, and three or more
     * lead to the purchase prompt. Each confirmed call loses its file, its adapter row, its
     * allCalls entry and its table row.
     */
    private void confirmDeleteChecked() {
        if (!ProVersionChecker.isAppReady() && checkedCalls.size() > 2) {
            promptBuyPro();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.confirm_delete_title)
                .setMessage(R.string.confirm_delete_text)
                .setPositiveButton(R.string.confirm_delete_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stays true only if every checked call had a file name. Only then
                                // is the selection cleared and the bottom bar hidden.
                                boolean deleted = true;
                                try {
                                    for (RecordedCall call : checkedCalls) {
                                        // A call without a file name stops the whole loop. Calls
                                        // handled before it stay deleted. The sync request, the
                                        // clearing of checkedCalls and the interstitial are then
                                        // skipped.
                                        if (call.getFileName() != null && call.getFileName().length() >= 1) {
                                            File f = new File(RecordingStorage.getRecordedCallsPath(), call.getFileName());
                                            RecordedCallTable callDao = new RecordedCallTable(activity);
                                            if (f.exists()) {
                                                f.delete();
                                            }
                                            if (callsAdapter != null) {
                                                callsAdapter.removeCall(call);
                                                allCalls.remove(call);
                                            }
                                            if ((call.getLabel() == null || call.getLabel().length() < 1) && call.getContactName() != null && call.getContactName().equalsIgnoreCase("uploaded")) {
                                                callDao.updateSyncStatus(call.getStartTime(), call.getContactName());
                                            }
                                            callDao.markDeleted(call.getStartTime());
                                        } else {
                                            deleted = false;
                                            break;
                                        }
                                    }
                                    if (deleted) {
                                        com.zensalin.callrecorder.cloud.drive.DriveHelper.requestSync();
                                        checkedCalls.clear();
                                        bottomActionLayout.setVisibility(View.GONE);
                                        if (activity instanceof MainActivity) {
                                            ((MainActivity) activity).showInterstitial();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton(R.string.confirm_delete_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }

    /**
     * The row leaves the adapter first. An end time of -1 sends the start time to
     * CallDatabase.deleteById, and any other value passes the end and start times to
     * ContactUtils.deleteContactEvent.
     */
    private void confirmDeleteEvent(final CallSummary event) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.confirm_delete_title)
                .setMessage(R.string.confirm_delete_text)
                .setPositiveButton(R.string.confirm_delete_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                eventsAdapter.removeItem(event);
                                CallDatabase eventDatabase = new CallDatabase(activity);
                                if (event.getEndTime() != -1) {
                                    ContactUtils.deleteContactEvent(activity, event.getEndTime(), event.getStartTime());
                                } else {
                                    eventDatabase.deleteById(event.getStartTime());
                                }
                            }
                        })
                .setNegativeButton(R.string.confirm_delete_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }


    private void confirmDeleteNote(final CallComment note) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.confirm_delete_title)
                .setMessage(R.string.confirm_delete_text)
                .setPositiveButton(R.string.confirm_delete_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The database row is deleted by start time in every case. A note
                                // whose end time is not -1 is also removed through
                                // ContactUtils.deleteNote, using its text and end time.
                                notesAdapter.removeItem(note);
                                EventDatabase eventDatabase = new EventDatabase(activity);
                                if (note.getEndTime() != -1) {
                                    ContactUtils.deleteNote(activity, note.getComment(), note.getEndTime());
                                }
                                eventDatabase.deleteById(note.getStartTime());
                            }
                        })
                .setNegativeButton(R.string.confirm_delete_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }

    /**
     * Deletes one confirmed call: its file, its adapter row and its allCalls entry, then marks it
     * deleted. A sync is requested only when markDeleted reports a changed row. A call without a
     * file name is left untouched, and no ad is considered for it.
     */
    private void confirmDeleteCall(final RecordedCall call) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.confirm_delete_title)
                .setMessage(R.string.confirm_delete_text)
                .setPositiveButton(R.string.confirm_delete_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (call.getFileName() == null || call.getFileName().length() < 1) {
                                        return;
                                    }
                                    File f = new File(RecordingStorage.getRecordedCallsPath(), call.getFileName());
                                    RecordedCallTable callDao = new RecordedCallTable(activity);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                    if (callsAdapter != null) {
                                        callsAdapter.removeCall(call);
                                        allCalls.remove(call);
                                        callsAdapter.notifyDataSetChanged();
                                    }
                                    if ((call.getLabel() == null || call.getLabel().length() < 1) && call.getContactName() != null && call.getContactName().equalsIgnoreCase("uploaded")) {
                                        callDao.updateSyncStatus(call.getStartTime(), call.getContactName());
                                    }
                                    if (callDao.markDeleted(call.getStartTime()) > 0) {
                                        com.zensalin.callrecorder.cloud.drive.DriveHelper.requestSync();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Placed outside the try, so an interstitial is still considered
                                // after a failed delete. Only the early return for a call without
                                // a file name skips it.
                                maybeShowAds();
                            }
                        })
                .setNegativeButton(R.string.confirm_delete_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                maybeShowAds();
                            }
                        })
                .show();
    }

    /**
     * Does nothing when the dialog was never created or is not showing. Any failure while
     * dismissing is logged.
     */
    private void dismissNoteDialog() {
        try {
            if (noteDialog != null && noteDialog.isShowing()) {
                noteDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, and holds the fragment only through a WeakReference. Each step that touches the UI
     * first checks get() and isAttached(), so a fragment closed mid-download is simply skipped.
     * Only calls whose contact name is exactly "uploaded" can be downloaded. Any other missing
     * file shows the generic error.
     */
    private static void downloadAndPlay(final WeakReference<HomeFragment> fragmentRef, final int position, final RecordedCall call) {
        if ("uploaded".equals(call.getContactName())) {
            // Without a signed-in DriveHelper account, no download starts and the user is asked to
            // log in.
            if (com.zensalin.callrecorder.cloud.drive.DriveHelper.isSignedIn(CallRecorderApp.getInstance())) {
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        HomeFragment fragment = fragmentRef.get();
                        if (fragment != null && fragment.isAttached()) {
                            fragment.progressVisible = true;
                            if (fragment.progressItem != null)
                                fragment.progressItem.setVisible(true);
                        }
                    }

                    @Override
                    protected Boolean doInBackground(Void... input) {
                        // Runs on the thread-pool executor, and the boolean from downloadRecording
                        // decides between playing and an error toast.
                        return com.zensalin.callrecorder.cloud.drive.DriveHelper.getInstance().downloadRecording(call);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        HomeFragment fragment = fragmentRef.get();
                        if (fragment != null && fragment.isAttached()) {
                            fragment.progressVisible = false;
                            // The same progress item also shows sync activity, so it is hidden
                            // only when no sync is running.
                            if (fragment.progressItem != null && !com.zensalin.callrecorder.cloud.drive.DriveHelper.isSyncing())
                                fragment.progressItem.setVisible(false);
                            if (result) {
                                // Uses the position captured at the click. If the list has changed
                                // since then, selectedPosition may not match the row.
                                fragment.playCall(position, call);
                            } else {
                                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                HomeFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.isAttached()) {
                    Toast.makeText(fragment.getActivity(), fragment.getString(R.string.login_drive), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            HomeFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAttached()) {
                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies each named recording to the root of external storage, skipping files of length 0,
     * which includes files that do not exist. FileUtils.copyFile reports success for each copy,
     * and only successful names are counted.
     */
    private void exportFiles(List<String> files) {
        List<String> movedFiles = new ArrayList<>();
        File newDir = Environment.getExternalStorageDirectory();
        for (String fileName : files) {
            File src = new File(RecordingStorage.getRecordedCallsPath(), fileName);
            if (src.length() > 0) {
                File dst = new File(newDir, fileName);
                if (com.quabetor.library.util.FileUtils.copyFile(src, dst)) {
                    movedFiles.add(fileName);
                }
            }
        }
        String msg = getString(R.string.export_data_successfully).concat("\n").concat(newDir.getPath());
        // With exactly one file copied, the message shows that file's full path. Otherwise it
        // shows only the folder, including when nothing was copied.
        if (movedFiles.size() == 1) {
            msg = getString(R.string.export_data_successfully).concat("\n").concat(newDir.getPath().concat("/").concat(movedFiles.get(0)));
        }
        DialogUtils.showMessageDialog(activity, getString(R.string.app_name), msg, null);
    }

    private void loadContactFromUri(Uri uri) {
        if (uri != null) {
            try {
                final Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // The picked contact's _ID is used to look up its display name and phone
                    // numbers. Only the first number is put in the phone field.
                    final String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    ContactUtils.ContactName contactName = ContactUtils.getContactDetails(activity, id);
                    List<ContactUtils.PhoneEntry> phones = ContactUtils.getPhoneNumbers(activity, id);
                    if (contactName != null) {
                        nameInput.setText(contactName.name);
                    }
                    if (phones.size() > 0) {
                        phoneInput.setText(phones.get(0).number);
                    }
                }
                if (cursor != null) {
                    // The cursor is closed whether or not it had a row. Any failure is logged and
                    // the fields are left as they were.
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void pickContact() {
        try {
            // Request code 9 is matched in onActivityResult. If no picker can start, the error is
            // logged and nothing happens.
            Intent pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // start activity for result
            startActivityForResult(pickIntent, 9);
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    private void playRecording(String filePath) {
        // The sound-quality prompt keeps appearing at each playback until one of its buttons sets
        // "testedSoundQuality". Dismissing it with back does not set it.
        if (!prefs.getBoolean("testedSoundQuality", false)) {
            showSoundQualityTest();
        }
        if (filePath != null && filePath.length() > 0) {
            Uri uri = com.quabetor.library.util.FileUtils.getFileUri(activity, new File(filePath));
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "audio/*");
            try {
                // Hands the file to an external audio app with read permission granted on its URI.
                // Request code 12 brings the user back through onActivityResult, which may then
                // show an ad.
                startActivityForResult(intent, 12);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, getString(R.string.audio_player_not_found), Toast.LENGTH_SHORT).show();
                // When no app can open the file, it is played inside the process instead.
                playWithMediaPlayer(filePath);
            }
        }
    }

    /**
     * Uses the in-app player when the controller and an initialized audioPlayerView both exist. If
     * play() returns false, it falls back to an external app and clears playerShown so the row stops
     * showing the inline player.
     */
    private void startPlayback(String lookupKey) {
        if (lookupKey != null && lookupKey.length() > 0) {
            // The key is a file name resolved under the recordings path, and this absolute path is
            // what the controller and external apps receive.
            File file = new File(RecordingStorage.getRecordedCallsPath(), lookupKey);
            if (playerView != null && audioPlayerView != null && audioPlayerView.isInitialized()) {
                if (!playerView.play(file.getAbsolutePath())) {
                    playRecording(file.getAbsolutePath());
                    if (playingCall != null) {
                        playingCall.setPlayerShown(false);
                        callsAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                playRecording(file.getAbsolutePath());
            }
        }
    }

    /**
     * Only the call's number, name and note are passed on. The dialog helper handles the rest.
     */
    private void addReminder(RecordedCall call) {
        DialogUtils.createAddReminderDialog(activity, call.getNumber(), call.getName(), call.getNote());
    }

    /**
     * The in-memory call is updated before the table, and the adapter is notified whatever
     * updateCallDetails returns. The toast reports whether at least one row changed. A null call
     * shows "contact not found" and changes nothing.
     */
    private void saveNote(RecordedCall call, String note, String name, String phone) {
        Logger.d(TAG, "saveNote, note=" + note + ", name=" + name + ", phone=" + phone);
        if (call == null) {
            Toast.makeText(activity.getApplicationContext(), getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
            return;
        } else {
            call.setNote(note);
            // As in the table, an empty name or number keeps the old one.
            if (name != null && name.length() > 0) {
                call.setNumber(name);
            }
            if (phone != null && phone.length() > 0) {
                call.setName(phone);
            }
            RecordedCallTable callTable = new RecordedCallTable(activity);
            int saved = callTable.updateCallDetails(call.getStartTime(), note, name, phone);
            callsAdapter.notifyDataSetChanged();
            if (saved > 0) {
                Toast.makeText(activity.getApplicationContext(), getString(R.string.update_note_successfully), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity.getApplicationContext(), getString(R.string.update_note_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returning false leaves the SearchView's default close handling in place, so this only clears
     * the searching flag.
     */
    @Override
    public boolean onClose() {
        searching = false;
        return false;
    }

    /**
     * The tab whose underline view is VISIBLE decides what is searched. Calls are replaced by the
     * table's search results, called with 0 and 30. Notes and events first keep the loaded rows
     * whose name or formatted number contains the query, matching case, and then append database
     * search results.
     */
    private boolean applySearch(String query) {
        if (selectedCallView.getVisibility() == View.VISIBLE && callsAdapter != null) {
            displayedCalls.clear();
            // Date headers are recomputed because the search results form a new sequence of rows.
            List<RecordedCall> queryCalls = callTable.searchCalls(query, 0, 30);
            displayedCalls.addAll(queryCalls);
            RecordedCallsAdapter.markDateHeaders(displayedCalls);
            callsAdapter.notifyDataSetChanged();
        } else if (selectedNoteView.getVisibility() == View.VISIBLE && notesAdapter != null) {
            displayedNotes.clear();
            for (CallComment record : allNotes) {
                if (record.getName().contains(query) || record.getFormattedNumber().contains(query)) {
                    displayedNotes.add(record);
                }
            }
            List<CallComment> events = eventDatabase.searchNotes(query, 0, 30);
            displayedNotes.addAll(events);
            notesAdapter.notifyDataSetChanged();
        } else if (selectedEventView.getVisibility() == View.VISIBLE && eventsAdapter != null) {
            displayedEvents.clear();
            for (CallSummary record : allEvents) {
                if (record.getName().contains(query) || record.getFormattedNumber().contains(query)) {
                    displayedEvents.add(record);
                }
            }
            List<CallSummary> events = callDatabase.searchEvents(query, 0, 30, false);
            displayedEvents.addAll(events);
            eventsAdapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Shares one recording through an ACTION_SEND chooser under request code 11. If the file no
     * longer exists, the intent goes out with subject and text only.
     */
    private void shareRecording(String fileName) {
        if (fileName != null && fileName.length() >= 1) {
            File file = new File(RecordingStorage.getRecordedCallsPath(), fileName);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.sendMail_subject));
            intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.sendMail_body));
            if (file.exists()) {
                intent.putExtra(Intent.EXTRA_STREAM, com.quabetor.library.util.FileUtils.getFileUri(activity, new File(RecordingStorage.getRecordedCallsPath() + "/" + fileName)));
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("audio/*");
            startActivityForResult(intent, 11);
        }
    }

    /**
     * MainActivity decides whether an interstitial is due, and this method only shows it when
     * shouldShowInterstitial returns true.
     */
    private void maybeShowAds() {
        Logger.i(TAG, "showAds");
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            if (mainActivity.shouldShowInterstitial()) {
                mainActivity.showInterstitial();
            }
        }
    }

    /**
     * Request codes: 9 is the contact picker, 10 the test call from the sound-quality prompt, 11
     * sharing and 12 the external player.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(TAG, "onActivityResult");
        if (requestCode == 10) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.refresh_home, Toast.LENGTH_SHORT).show();
        } else if (requestCode == 11 || requestCode == 12) {
            maybeShowAds();
        } else if (requestCode == 9) {
            if (data != null) {
                loadContactFromUri(data.getData());
            }
        }
    }

    /**
     * Opens the tables and connects the playback controller before any view exists. The view is
     * built later in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            Logger.d(TAG, "onCreate, restore some infos");
            selectedCall = savedInstanceState.getParcelable("mSelectedCall");
            checkedCalls = savedInstanceState.getParcelableArrayList("mCheckedCalls");
            // getParcelableArrayList returns null when the key is absent, so the selection is
            // reset to an empty list.
            if (checkedCalls == null) {
                checkedCalls = new ArrayList<>();
            }
        }
        try {
            callTable = new RecordedCallTable(activity);
            callDatabase = new CallDatabase(activity);
            eventDatabase = new EventDatabase(activity);
            if (activity instanceof MainActivity) {
                // The controller comes from MainActivity. With any other host activity, playerView
                // stays null, and playback always goes to an external app.
                playerView = ((MainActivity) activity).getRecorder();
                if (playerView != null) {
                    audioPlayerView = playerView.createPlayerView();
                    // A player view that failed to initialise is dropped (audioPlayerView set to
                    // null). startPlayback then uses external apps, and the scroll listener never
                    // docks.
                    if (audioPlayerView.isInitialized()) {
                        // These callbacks copy the controller's state into playingCall's flags and
                        // redraw the list, so the row icons follow real playback.
                        playerView.setListener(new PlaybackController.PlaybackListener() {
                            @Override
                            public void onPlayStarted() {
                                if (playingCall != null) {
                                    playingCall.setPlaying(true);
                                    if (callsAdapter != null)
                                        callsAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onPause() {
                                if (playingCall != null) {
                                    playingCall.setPlaying(false);
                                    if (callsAdapter != null)
                                        callsAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onPlaybackCompleted() {
                                Logger.d(TAG, "onCompletion");
                                if (playingCall != null) {
                                    playingCall.setPlayerShown(false);
                                    playingCall.setPlaying(false);
                                    if (callsAdapter != null)
                                        callsAdapter.notifyDataSetChanged();
                                }
                                // On completion or error the docked player is hidden, and the
                                // controller gets back the row view saved in currentPlayerView.
                                if (playerLayout.getVisibility() == View.VISIBLE) {
                                    playerLayout.setVisibility(View.GONE);
                                    if (currentPlayerView != null)
                                        playerView.setPlayerView(currentPlayerView);
                                }
                                // After playback ends, the first time shows the sound-quality
                                // prompt instead of an ad.
                                if (!prefs.getBoolean("testedSoundQuality", false)) {
                                    showSoundQualityTest();
                                } else {
                                    maybeShowAds();
                                }
                            }

                            @Override
                            public void onPlaybackError() {
                                if (playingCall != null) {
                                    playingCall.setPlayerShown(false);
                                    playingCall.setPlaying(false);
                                    if (callsAdapter != null)
                                        callsAdapter.notifyDataSetChanged();
                                }
                                if (playerLayout.getVisibility() == View.VISIBLE) {
                                    playerLayout.setVisibility(View.GONE);
                                    if (currentPlayerView != null)
                                        playerView.setPlayerView(currentPlayerView);
                                }
                                if (!prefs.getBoolean("testedSoundQuality", false)) {
                                    showSoundQualityTest();
                                } else {
                                    maybeShowAds();
                                }

                            }
                        });
                    } else {
                        audioPlayerView = null;
                    }
                }
            }
            // Round letter avatars, drawn for each call in loadMoreCalls.
            avatarBuilder = TextDrawable.builder().round();
            DialogUtils.showAccessibilityDialogForFragment(this, false);
        } catch (Exception e) {
            // A failure anywhere in setup is logged, which can leave playerView or audioPlayerView
            // null. Later code checks both before use.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home, menu);
        this.menu = menu;
        // The menu can be rebuilt while a load or sync is running, so the remembered spinner state
        // is applied again.
        progressItem = menu.findItem(R.id.action_show_progress);
        if (progressItem != null)
            progressItem.setVisible(progressVisible);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            // The fragment listens both for text changes and for the search view closing.
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setActionBarTitle(getString(R.string.home));
        // Registered before the view exists so sync callbacks are not missed. Each callback checks
        // isAttached before touching views.
        com.zensalin.callrecorder.cloud.drive.DriveHelper.addCallback(this);
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        // Every counter and one-time flag in this class lives in this private preferences file.
        prefs = activity.getSharedPreferences("homePref", Context.MODE_PRIVATE);
        playerLayout = v.findViewById(R.id.playerLayout);
        // The fixed player view is created once in onCreate and moved into each new layout.
        if (audioPlayerView != null) {
            // A View can belong to only one parent. The fixed player kept from onCreate must leave
            // the previous layout, or addView would throw IllegalStateException.
            if (audioPlayerView.getParent() != null) {
                ((ViewGroup) audioPlayerView.getParent()).removeView(audioPlayerView);
            }
            playerLayout.addView(audioPlayerView);
        }
        batteryWarningView = v.findViewById(R.id.batteryWarningView);
        listView = v.findViewById(R.id.listView);
        // Scrolling is the only trigger for docking and undocking the fixed player. Nothing
        // happens when there is no fixed player.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (audioPlayerView != null) {
                    // Shows the fixed player while the playing row is scrolled out of view
                    if (selectedPosition >= 0 && (selectedPosition < firstVisibleItem || selectedPosition > firstVisibleItem + visibleItemCount)) {
                        // Only the row flagged playerShown hands over, and only while the fixed
                        // player is hidden, so the swap happens once per departure.
                        if (audioPlayerView != null && playerLayout.getVisibility() == View.GONE && playingCall != null && playingCall.isPlayerShown()) {
                            // The controller switches to the fixed player, and the row's play
                            // state, seek range, position and elapsed time are copied over so it
                            // continues seamlessly. Example: selectedPosition 40 with rows 10 to
                            // 21 visible docks the player.
                            currentPlayerView = playerView.getPlayerView();
                            playerView.setPlayerView(audioPlayerView);
                            if (currentPlayerView != null) {
                                currentPlayerView.updatePlayIcon(playingCall.isPlaying());
                                Logger.d(TAG, "onScroll,mPlayerLayout is GONE audioPlayerView.isPlaying=" + audioPlayerView.isPlaying() + ", currentPlayerView.isPlaying=" + currentPlayerView.isPlaying());
                                audioPlayerView.setPlaying(currentPlayerView.isPlaying());
                                audioPlayerView.setSeekBarMax(currentPlayerView.getMaxSeekBarProgress());
                                audioPlayerView.setSeekBarProgress(currentPlayerView.getSeekBarProgress());
                                audioPlayerView.setTimeText(currentPlayerView.getPassedTime());
                            }
                            playerLayout.setVisibility(View.VISIBLE);
                        }
                    } else if (playerLayout.getVisibility() == View.VISIBLE) {
                        // Once the playing row is back in range, the fixed player's state is
                        // copied back to the row view, and the controller drives that view again.
                        playerLayout.setVisibility(View.GONE);
                        if (currentPlayerView != null) {
                            if (audioPlayerView != null) {
                                Logger.d(TAG, "onScroll,mPlayerLayout is VISIBLE audioPlayerView.isPlaying=" + audioPlayerView.isPlaying() + ", currentPlayerView.isPlaying=" + currentPlayerView.isPlaying());
                                currentPlayerView.setPlaying(audioPlayerView.isPlaying());
                                currentPlayerView.setSeekBarMax(audioPlayerView.getMaxSeekBarProgress());
                                currentPlayerView.setSeekBarProgress(audioPlayerView.getSeekBarProgress());
                                currentPlayerView.setTimeText(audioPlayerView.getPassedTime());
                            }
                            playerView.setPlayerView(currentPlayerView);
                        }
                    }
                }
            }
        });
        recordedCallTab = v.findViewById(R.id.recordedCallView);
        selectedCallView = v.findViewById(R.id.selectedCallView);
        bottomActionLayout = v.findViewById(R.id.bottomActionLayout);
        noteTab = v.findViewById(R.id.noteView);
        selectedNoteView = v.findViewById(R.id.selectedNoteView);
        eventTab = v.findViewById(R.id.eventView);
        selectedEventView = v.findViewById(R.id.selectedEventView);
        // Only the first checked call is shared, however many are checked.
        v.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkedCalls.size() > 0)
                    shareRecording(checkedCalls.get(0).getFileName());
            }
        });
        // Exporting requires the pro version, and then every checked call's file name is exported.
        v.findViewById(R.id.exportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ProVersionChecker.isAppReady()) {
                    promptBuyPro();
                    return;
                }
                if (checkedCalls.size() > 0) {
                    List<String> fileNames = new ArrayList<>();
                    for (RecordedCall rec : checkedCalls) {
                        fileNames.add(rec.getFileName());
                    }
                    exportFiles(fileNames);
                }
            }
        });
        // Replaces the selection with every row currently displayed. Rows hidden by an active
        // search are not selected.
        v.findViewById(R.id.selectAllButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkedCalls.clear();
                for (RecordedCall call : displayedCalls) {
                    call.setChecked(true);
                    checkedCalls.add(call);
                }
                callsAdapter.notifyDataSetChanged();
            }
        });
        v.findViewById(R.id.selectIntervalButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkedCalls.size() > 1) {
                    // Finds the lowest and highest displayed positions among the checked calls.
                    // Example: checks at 3 and 7 become checks on 3 through 7, five calls in all.
                    int left = displayedCalls.size() + 1;
                    int right = -1;
                    for (RecordedCall call : checkedCalls) {
                        int pos = displayedCalls.indexOf(call);
                        if (pos > right) {
                            right = pos;
                        }
                        if (pos < left) {
                            left = pos;
                        }
                    }
                    int count = displayedCalls.size();
                    // A checked call missing from displayedCalls gives indexOf -1, so left is
                    // below 0 and nothing changes. A single position also leaves the selection as
                    // it is.
                    if (right > left && left >= 0 && right < count) {
                        checkedCalls.clear();
                        while (left <= right) {
                            RecordedCall call = displayedCalls.get(left);
                            call.setChecked(true);
                            checkedCalls.add(call);
                            left++;
                        }
                        callsAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        v.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flags are cleared before the adapter is notified, so the rows redraw unchecked,
                // and only then is the list emptied.
                for (RecordedCall call : checkedCalls) {
                    call.setChecked(false);
                }
                callsAdapter.notifyDataSetChanged();
                if (checkedCalls.isEmpty()) {
                    bottomActionLayout.setVisibility(View.GONE);
                }
                checkedCalls.clear();
            }
        });
        // Each tab click underlines and colours only its own tab. It saves the scroll state of
        // whichever adapter is leaving and restores the saved state of the incoming one.
        recordedCallTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordedCallTab.setTextColor(getResources().getColor(R.color.home_tab_selected_text));
                noteTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
                eventTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
                selectedCallView.setVisibility(View.VISIBLE);
                selectedNoteView.setVisibility(View.INVISIBLE);
                selectedEventView.setVisibility(View.INVISIBLE);
                if (listView.getAdapter() == notesAdapter) {
                    notesListState = listView.onSaveInstanceState();
                } else if (listView.getAdapter() == eventsAdapter) {
                    eventsListState = listView.onSaveInstanceState();
                }
                listView.setAdapter(callsAdapter);
                if (callsListState != null) {
                    listView.onRestoreInstanceState(callsListState);
                }
            }
        });
        noteTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordedCallTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
                noteTab.setTextColor(getResources().getColor(R.color.home_tab_selected_text));
                eventTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
                selectedCallView.setVisibility(View.INVISIBLE);
                selectedNoteView.setVisibility(View.VISIBLE);
                selectedEventView.setVisibility(View.INVISIBLE);
                if (listView.getAdapter() == callsAdapter) {
                    callsListState = listView.onSaveInstanceState();
                } else if (listView.getAdapter() == eventsAdapter) {
                    eventsListState = listView.onSaveInstanceState();
                }
                listView.setAdapter(notesAdapter);
                if (notesListState != null) {
                    listView.onRestoreInstanceState(notesListState);
                }
            }
        });
        eventTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordedCallTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
                noteTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
                eventTab.setTextColor(getResources().getColor(R.color.home_tab_selected_text));
                selectedCallView.setVisibility(View.INVISIBLE);
                selectedNoteView.setVisibility(View.INVISIBLE);
                selectedEventView.setVisibility(View.VISIBLE);
                if (listView.getAdapter() == callsAdapter) {
                    callsListState = listView.onSaveInstanceState();
                } else if (listView.getAdapter() == notesAdapter) {
                    notesListState = listView.onSaveInstanceState();
                }
                listView.setAdapter(eventsAdapter);
                if (eventsListState != null) {
                    listView.onRestoreInstanceState(eventsListState);
                }
            }
        });
        // A new view starts paging from scratch, so the lists and their adapters are replaced
        // before loadMoreCalls fills them.
        allLoaded = false;
        loading = false;
        callOffset = 0;
        displayedCalls = new ArrayList<>();
        allCalls = new ArrayList<>();
        displayedNotes = new ArrayList<>();
        allNotes = new ArrayList<>();
        displayedEvents = new ArrayList<>();
        allEvents = new ArrayList<>();
        callsAdapter = null;
        notesAdapter = null;
        eventsAdapter = null;
        createNoteDialog();
        loadMoreCalls();
        // The guide is shown on the first seven view creations. Example: a stored count of 6 shows
        // it and writes 7, then 7 hides it. commit writes synchronously, unlike apply below.
        int showCount = prefs.getInt("shownGuideCount", 0);
        if (showCount > 6) {
            v.findViewById(R.id.guideView).setVisibility(View.GONE);
        } else {
            prefs.edit().putInt("shownGuideCount", ++showCount).commit();
        }
        // The battery warning shows on five view creations (counts 0 to 4) before it is hidden.
        showCount = prefs.getInt("showBatteryWarningCount", 0);
        if (showCount > 4) {
            batteryWarningView.setVisibility(View.GONE);
        } else {
            prefs.edit().putInt("showBatteryWarningCount", ++showCount).apply();
        }
        // Tapping sets the counter to 10, which hides the warning from the next view creation on.
        // The battery optimisation settings are tried first, and the warning activity opens only
        // if that call returns false.
        batteryWarningView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putInt("showBatteryWarningCount", 10).apply();
                if (!DeviceUtils.openBatteryOptimizationSettings(getActivity())) {
                    Intent intent = new Intent(getActivity(), BatteryWarningActivity.class);
                    startActivity(intent);
                }
            }
        });
        return v;
    }

    /**
     * Loads one page of calls, plus all notes and events on the first page. Rows reach the lists
     * in onProgressUpdate, before contact lookups finish, and onPostExecute redraws them with the
     * looked-up names, labels and avatars.
     */
    protected void loadMoreCalls() {
        if (!allLoaded && !loading) {
            // Set on the UI thread before the task starts. onLastItemBound can fire repeatedly,
            // and this flag turns the extra calls away.
            loading = true;
            new AsyncTask<Void, Void, Void>() {

                // Carries the page from the background thread to the UI callbacks. notes and
                // events start empty, so later pages add nothing to those lists.
                List<RecordedCall>   calls;
                List<CallComment> notes = new ArrayList<>();
                List<CallSummary> events   = new ArrayList<>();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressVisible = true;
                    if (menu != null && progressItem == null) {
                        progressItem = menu.findItem(R.id.action_show_progress);
                    }
                    if (progressItem != null)
                        progressItem.setVisible(progressVisible);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // Example: with 75 active calls, pages of 30, 30 and 15 are read. The third
                    // page sets allLoaded, and callOffset ends at 75.
                    calls = callTable.getActiveCalls(callOffset, 30);
                    // Notes and events are read only on the page starting at offset 0, the first
                    // one after onCreateView, and with the same arguments each time.
                    if (callOffset == 0) {
                        notes = eventDatabase.searchNotes("", 0, 0);
                        events = callDatabase.getUpcomingEvents(0, 0);
                    }
                    callOffset += calls.size();
                    if (calls.size() < 30) {
                        allLoaded = true;
                    }
                    // If the controller is playing a file, the row whose file name ends that path
                    // is flagged again as the playing call. Its position is counted within this
                    // page.
                    if (playerView != null) {
                        String watchingId = playerView.getPlayingPath();
                        if (watchingId != null) {
                            int pos = 0;
                            for (RecordedCall record : calls) {
                                if (!record.isPlaying() && (record.getFileName() != null && watchingId.endsWith(record.getFileName()))) {
                                    record.setPlayerShown(true);
                                    record.setPlaying(true);
                                    playingCall = record;
                                    selectedPosition = pos;
                                    break;
                                }
                                pos++;
                            }
                        }
                    }
                    // Headers are marked on this page only, before the page is published to the
                    // list.
                    RecordedCallsAdapter.markDateHeaders(calls);
                    // Sends the page to onProgressUpdate on the UI thread while this loop keeps
                    // editing the same RecordedCall objects. onPostExecute notifies again so those
                    // edits appear.
                    publishProgress();
                    for (RecordedCall call : calls) {
                        // A name starting with any CallAppInfo app name skips contact lookup. Such
                        // a call still gets an avatar if it has a number.
                        boolean isAppCall = false;
                        if (call.getName() != null && call.getName().length() > 0) {
                            for (CallAppInfo appInfo : CallAppInfo.apps) {
                                if (call.getName().startsWith(appInfo.appName)) {
                                    isAppCall = true;
                                    break;
                                }
                            }
                        }
                        if (!isAppCall) {
                            LabeledEntry entry = ContactUtils.lookupContact(activity, call.getName());
                            // The call's end time is taken from the matched contact entry's
                            // last-updated value.
                            call.setEndTime(entry.getLastUpdated());
                            // When the entry's number differs from its name, the call takes the
                            // entry's number in memory and in the table. This happens if the
                            // call's number equals its name, or if it holds a different non-null
                            // number.
                            if (!entry.getNumber().equalsIgnoreCase(entry.getName())) {
                                if ((call.getNumber() != null && call.getName() != null && call.getNumber().equals(call.getName()) && entry.getNumber() != null && entry.getNumber().length() > 0 && !entry.getNumber().equals(entry.getName()))
                                        ||
                                        ((entry.getNumber() != null && entry.getNumber().length() > 0) && (call.getNumber() != null && !entry.getNumber().equals(call.getNumber())))) {
                                    call.setNumber(entry.getNumber());
                                    callTable.updateNameByPhone(call.getName(), entry.getNumber(), call.getFormattedNumber());
                                }
                            }
                            // A call whose contact has a label gets that label and no letter
                            // avatar.
                            if (entry.getLabel() != null && entry.getLabel().length() > 0) {
                                call.setContactLabel(entry.getLabel());
                                continue;
                            }
                            // A call without a number gets no avatar, and the skip also keeps
                            // charAt(0) below from running on an empty string.
                            if (call.getNumber() == null || call.getNumber().length() <= 0) {
                                continue;
                            }
                        } else {
                            if (call.getNumber() == null || call.getNumber().length() <= 0) {
                                continue;
                            }
                        }
                        // The avatar shows the first character of the number, in a colour
                        // colorGenerator picks from the number.
                        TextDrawable drawable = avatarBuilder.build(String.valueOf(call.getNumber().charAt(0)), colorGenerator.getColor(call.getNumber()));
                        call.setAvatar(drawable);
                    }
                    return null;
                }


                @Override
                protected void onProgressUpdate(Void... values) {
                    super.onProgressUpdate(values);
                    // A detached fragment drops the page. The lists and adapters belong to the
                    // view that started the load.
                    if (isAttached()) {
                        allCalls.addAll(calls);
                        displayedCalls.addAll(calls);
                        allNotes.addAll(notes);
                        displayedNotes.addAll(notes);
                        allEvents.addAll(events);
                        displayedEvents.addAll(events);

                        // Adapters are created on the first page after onCreateView, which nulls
                        // them. Later pages only notify.
                        if (callsAdapter == null) {
                            callsAdapter = new RecordedCallsAdapter(activity, displayedCalls, new RecordedCallsAdapter.RecordedCallListener() {
                                @Override
                                public void onRestoreClick(int position, final RecordedCall call) {

                                }

                                // Deleting one call needs the admin password first, and then a
                                // confirmation dialog.
                                @Override
                                public void onTrashClick(int position, final RecordedCall call) {
                                    callsAdapter.closeAllItems();
                                    ((MainActivity) activity).requireAdminPassword(new MainActivity.VerifiedAction() {
                                        @Override
                                        public void onVerified() {
                                            confirmDeleteCall(call);
                                        }
                                    });
                                }

                                // A local non-empty file plays at once. Otherwise the recording is
                                // fetched through downloadAndPlay.
                                @Override
                                public void onItemClick(int position, RecordedCall recordedCall) {
                                    File audioFile = new File(RecordingStorage.getRecordedCallsPath(), recordedCall.getFileName());
                                    if (audioFile.exists() && audioFile.length() > 0) {
                                        playCall(position, recordedCall);
                                    } else {
                                        downloadAndPlay(new WeakReference<HomeFragment>(HomeFragment.this), position, recordedCall);
                                    }
                                }

                                // Long click toggles a row's check and keeps checkedCalls in step
                                // with the flag. The bottom action bar shows exactly while
                                // something is checked.
                                @Override
                                public void onItemLongClick(int position, RecordedCall recordedCall) {
                                    callsAdapter.closeAllItems();
                                    recordedCall.setChecked(!recordedCall.isChecked());
                                    callsAdapter.notifyDataSetChanged();
                                    if (recordedCall.isChecked()) {
                                        checkedCalls.add(recordedCall);
                                    } else {
                                        checkedCalls.remove(recordedCall);
                                    }
                                    if (checkedCalls.isEmpty()) {
                                        if (bottomActionLayout.getVisibility() != View.GONE) {
                                            bottomActionLayout.setVisibility(View.GONE);
                                        }
                                    } else {
                                        if (bottomActionLayout.getVisibility() != View.VISIBLE)
                                            bottomActionLayout.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onEditClick(int position, RecordedCall call) {
                                    callsAdapter.closeAllItems();
                                    showNoteDialog(call);
                                }

                                @Override
                                public void onReminderClick(int position, RecordedCall call) {
                                    callsAdapter.closeAllItems();
                                    addReminder(call);
                                }
                            });
                            // Binding the last row asks for the next page, except during a search,
                            // where the displayed rows are search results and not a page of the
                            // table.
                            callsAdapter.setPopupAdapter(new RecordedCallsAdapter.OnLastItemListener() {
                                @Override
                                public void onLastItemBound(int position) {
                                    if (!searching) {
                                        loadMoreCalls();
                                    }
                                }
                            });
                            // Gives the adapter the same controller this fragment plays through,
                            // so its row views can drive playback.
                            callsAdapter.setPlayer(playerView);
                            listView.setAdapter(callsAdapter);
                        } else {
                            callsAdapter.notifyDataSetChanged();
                        }
                        if (notesAdapter == null) {
                            // Tapping a note's action opens the delete confirmation, and an
                            // interstitial may show straight away, without waiting for the answer.
                            notesAdapter = new RecordingAdapter(activity, displayedNotes, new RecordingAdapter.OnRecordingActionListener() {
                                @Override
                                public void onItemAction(int position, CallComment record) {
                                    confirmDeleteNote(record);
                                    maybeShowAds();
                                }
                            });
                        } else {
                            notesAdapter.notifyDataSetChanged();
                        }
                        if (eventsAdapter == null) {
                            eventsAdapter = new CallAdapter(activity, displayedEvents, new CallAdapter.OnItemActionListener() {
                                @Override
                                public void onItemAction(int position, CallSummary record) {
                                    confirmDeleteEvent(record);
                                    maybeShowAds();
                                }
                            });
                        } else {
                            eventsAdapter.notifyDataSetChanged();
                        }

                        // The spinner turns off and loading clears only on this attached path,
                        // after the adapters are ready.
                        progressVisible = false;
                        if (menu != null && progressItem == null) {
                            progressItem = menu.findItem(R.id.action_show_progress);
                        }
                        if (progressItem != null) {
                            progressItem.setVisible(progressVisible);
                        }
                        loading = false;
                    }
                    // Gives MainActivity a chance to show an interstitial after each page, even
                    // when the fragment is detached.
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).maybeShowInterstitial();
                    }
                }

                @Override
                protected void onPostExecute(Void void1) {
                    super.onPostExecute(void1);
                    if (!isAttached()) return;
                    // Redraws rows changed by the contact lookups after the page was published.
                    callsAdapter.notifyDataSetChanged();
                    showDetectCallerGuide();
                    // Loading a page hid the shared spinner, so it is shown again if a DriveHelper
                    // sync is still running.
                    if (com.zensalin.callrecorder.cloud.drive.DriveHelper.isSyncing()) {
                        progressVisible = true;
                        if (progressItem != null) {
                            progressItem.setVisible(progressVisible);
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns true when it had something to undo: it unchecked rows or hid a visible bottom bar.
     * Returns false when there was neither.
     */
    public boolean clearChecked() {
        if (checkedCalls.isEmpty()) {
            if (bottomActionLayout.getVisibility() == View.VISIBLE) {
                bottomActionLayout.setVisibility(View.GONE);
                return true;
            }
            return false;
        } else {
            for (RecordedCall call : checkedCalls) {
                call.setChecked(false);
            }
            checkedCalls.clear();
            callsAdapter.notifyDataSetChanged();
            if (bottomActionLayout.getVisibility() != View.GONE) {
                bottomActionLayout.setVisibility(View.GONE);
            }
            return true;
        }
    }

    /**
     * Unregisters the callback added in onCreateView, so sync results stop reaching a fragment
     * without a view.
     */
    @Override
    public void onDestroyView() {
        com.zensalin.callrecorder.cloud.drive.DriveHelper.removeCallback(this);
        super.onDestroyView();
    }

    /**
     * The delete action is behind the admin password. With no selection it offers bulk and
     * date-range options, and with a selection it deletes the checked calls.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            ((MainActivity) activity).requireAdminPassword(new MainActivity.VerifiedAction() {
                @Override
                public void onVerified() {
                    if (checkedCalls.isEmpty())
                        showDeleteOptions();
                    else
                        confirmDeleteChecked();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the progress item again, because the menu may have been recreated since
     * onCreateOptionsMenu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        progressItem = menu.findItem(R.id.action_show_progress);
        if (progressItem != null)
            progressItem.setVisible(progressVisible);
    }

    /**
     * Keys match those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d(TAG, "onSaveInstanceState");
        outState.putParcelable("mSelectedCall", selectedCall);
        outState.putParcelableArrayList("mCheckedCalls", checkedCalls);
    }

    /**
     * A blank query restores the full list of the visible tab and ends search mode, so paging
     * resumes; a collapsing search view clears its query without calling onClose.
     */
    @Override
    public boolean onQueryTextChange(String pQuery) {
        if (pQuery != null && pQuery.trim().length() >= 1) {
            searching = true;
            return applySearch(pQuery);
        } else {
            searching = false;
            if (selectedCallView.getVisibility() == View.VISIBLE && callsAdapter != null) {
                displayedCalls.clear();
                displayedCalls.addAll(allCalls);
                callsAdapter.notifyDataSetChanged();
            } else if (selectedNoteView.getVisibility() == View.VISIBLE && notesAdapter != null) {
                displayedNotes.clear();
                displayedNotes.addAll(allNotes);
                notesAdapter.notifyDataSetChanged();
            } else if (selectedEventView.getVisibility() == View.VISIBLE && eventsAdapter != null) {
                displayedEvents.clear();
                displayedEvents.addAll(allEvents);
                eventsAdapter.notifyDataSetChanged();
            }
        }
        return true;
    }

    /**
     * Returning false leaves submit handling to the SearchView. Results are already applied on
     * each text change.
     */
    @Override
    public boolean onQueryTextSubmit(String pQuery) {
        return false;
    }

    /**
     * Turns the spinner off before the attach check, so the next menu build shows it off as well.
     */
    @Override
    public void onError(Exception e) {
        progressVisible = false;
        if (!isAttached()) return;
        if (progressItem != null) {
            progressItem.setVisible(progressVisible);
        }
        if (!isAttached()) return;
        if (e instanceof TokenExpiredException) {
            // The session-expired dialog is created at most once per fragment instance. Its OK
            // button signs out and then signs in again through MainActivity.
            if (sessionDialog == null) {
                sessionDialog = DialogUtils.showMessageDialogWithCallbackById(getActivity(), R.string.app_name, R.string.session_expired, new DialogUtils.MessageCallback() {
                    @Override
                    public void onOk() {
                        ((MainActivity) activity).signOut();
                        ((MainActivity) activity).signIn();
                    }
                });
            }
        }
    }

    /**
     * Merges the changed recordings reported in errors[0].calls into the loaded list. Only the
     * first result is read.
     */
    @Override
    public void onResult(SyncResult[] errors) {
        progressVisible = false;
        if (!isAttached()) return;
        if (progressItem != null) {
            progressItem.setVisible(progressVisible);
        }
        // Nothing is merged unless the adapter and allCalls exist and the first result carries a
        // non-empty list.
        if (errors != null && errors.length > 0 && errors[0].calls != null) {
            List<RecordedCall> updatedRecordings = errors[0].calls;
            if (callsAdapter != null && updatedRecordings != null && updatedRecordings.size() > 0 && allCalls != null) {
                RecordedCall lastRecording = null;
                // The oldest loaded row is the last one. Unknown recordings older than it are left
                // for paging to bring in.
                if (allCalls.size() > 0) {
                    lastRecording = allCalls.get(allCalls.size() - 1);
                }
                for (RecordedCall newRec : updatedRecordings) {
                    boolean done = false;
                    for (RecordedCall recordedCall : allCalls) {
                        // Rows are matched on timestamp. Leaving the loop right after remove keeps
                        // the for-each iterator from running again on the changed list.
                        if (recordedCall.getTimestamp() == newRec.getTimestamp()) {
                            allCalls.remove(recordedCall);
                            displayedCalls.remove(recordedCall);
                            // A matched row is replaced unless the new contact name is null,
                            // "deleted" or "local_deleted", in which case it is only removed.
                            if (newRec.getContactName() != null && !newRec.getContactName().equals("deleted") && !newRec.getContactName().equals("local_deleted")) {
                                allCalls.add(newRec);
                                displayedCalls.add(newRec);
                            }
                            done = true;
                            break;
                        }
                    }
                    // An unmatched recording is added only when it is newer than the oldest loaded
                    // row. Example: last row at 1000 lets 1500 in but not 800.
                    if (!done) {
                        if ((lastRecording == null || lastRecording.getTimestamp() < newRec.getTimestamp()) && (newRec.getContactName() != null && !newRec.getContactName().equals("deleted") && !newRec.getContactName().equals("local_deleted"))) {
                            allCalls.add(newRec);
                            displayedCalls.add(newRec);
                        }
                    }
                }
                // Appended rows end up at the bottom, so displayedCalls is re-sorted newest first
                // and its headers are recomputed. allCalls keeps its order.
                Collections.sort(displayedCalls, new Comparator<RecordedCall>() {
                    @Override
                    public int compare(RecordedCall r1, RecordedCall r2) {
                        return Long.compare(r2.getTimestamp(), r1.getTimestamp());
                    }
                });
                RecordedCallsAdapter.markDateHeaders(displayedCalls);
                callsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The flag is set before the attach check, so a spinner started while detached appears when
     * the menu is next built.
     */
    @Override
    public void onSyncStarted() {
        progressVisible = true;
        if (!isAttached()) return;
        if (progressItem != null) {
            progressItem.setVisible(progressVisible);
        }
    }

    /**
     * The purchase prompt shared by pro-only actions. OK starts the purchase in MainActivity, and
     * Cancel does nothing.
     */
    private void promptBuyPro() {
        String msg = getString(R.string.confirm_buy_pro_feature);
        DialogUtils.showConfirmDialog(activity, getString(R.string.app_name), msg, new DialogUtils.ConfirmCallback() {
            @Override
            public void onOk() {
                ((MainActivity) activity).purchaseProVersion();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Remembers the call for the save button and loads its values into the fields, then shows the
     * dialog if it is not already showing.
     */
    private void showNoteDialog(RecordedCall call) {
        selectedCall = call;
        // The number goes into nameInput and the name into phoneInput. The save button compares
        // them the same way, and saveNote writes them back the same way.
        nameInput.setText(call.getNumber());
        phoneInput.setText(call.getName());
        noteInput.setText(call.getNote());
        if (call.getNote() != null) {
            noteInput.setSelection(call.getNote().length());
        }
        try {
            if (noteDialog != null && !noteDialog.isShowing()) {
                noteDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * prepare runs synchronously on the calling thread before playback starts. Any failure is
     * logged without a message to the user.
     */
    private void playWithMediaPlayer(String filePath) {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                // reset returns the reused player to its idle state, which setDataSource needs
                // before it can take a new file.
                mediaPlayer.reset();
            }
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sound-quality prompt. setCancelable(true) lets back dismiss it without setting the flag,
     * so it can appear again.
     */
    private void showSoundQualityTest() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name)
                .setMessage(R.string.check_sound_quality)
                .setCancelable(true)
                .setPositiveButton(R.string.try_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Below Android N, Try flips the soft-recorder setting and places a test
                        // call under request code 10. On newer versions it opens the settings
                        // screen instead.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            if (!SettingsFragment.isSoftRecorder(activity)) {
                                SettingsFragment.setSoftRecorder(activity, true);
                            } else {
                                SettingsFragment.setSoftRecorder(activity, false);
                            }
                            try {
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:01234567899012"));
                                startActivityForResult(callIntent, 10);
                            } catch (SecurityException someException) {
                                someException.printStackTrace();
                            } catch (Exception someOtherException) {
                                someOtherException.printStackTrace();
                            }
                        } else if (activity instanceof MainActivity) {
                            ((MainActivity) activity).showSettingsFragment();
                        }
                        // Marked as tested as soon as Try is pressed, whether or not the test call
                        // could start.
                        prefs.edit().putBoolean("testedSoundQuality", true).commit();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("testedSoundQuality", true).commit();
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
