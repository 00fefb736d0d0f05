/*
 * Shows a paged, searchable list of recorded video calls stored in VideoCallTable, and lets the
 * user play, share, annotate and delete them. loadVideos reads pages of LIMIT_CALLS rows on a
 * background thread and keeps only records whose video file exists and is non-empty. On the UI
 * thread it appends them to allCalls, which holds everything loaded so far, and to videoCalls,
 * which the adapter displays. The adapter's end-of-list callback requests the next page unless a
 * search is active. A non-blank query replaces videoCalls with database search results, and a
 * blank one restores it from allCalls. Long-press selection is tracked in selectedCalls, which
 * decides whether the delete action removes the selection or the whole video folder.
 */
package com.zensalin.callrecorder.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.MainActivity;
import com.zensalin.callrecorder.VideoPlayerActivity;
import com.zensalin.callrecorder.adapter.RecordedCallsAdapter;
import com.zensalin.callrecorder.adapter.VideoCallAdapter;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.data.calls.VideoCallTable;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.model.VideoCallRecord;
import com.zensalin.callrecorder.utils.CallRecordUtils;
import com.zensalin.callrecorder.utils.VietnameseTextUtils;
import com.quabetor.library.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoCallsFragment extends BaseFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private final static String TAG = VideoCallsFragment.class.getSimpleName();

    private ListView listView;
    private SearchView searchView;
    private VideoCallAdapter adapter;
    private Menu menu;
    private MenuItem progressItem;

    private View noteLayout;
    private ViewGroup dialogView;
    private Dialog noteDialog;
    private EditText noteEditText;
    /**
     * The record whose note is being edited; set by showNoteDialog and read by the dialog's save
     * button.
     */
    private RecordedCall selectedCall;
    /**
     * The list the adapter was built on; it is cleared and refilled in place, because assigning a
     * new list would leave the adapter showing the old one.
     */
    private List<VideoCallRecord> videoCalls;
    /**
     * Every record loaded by paging so far; it is the source used to restore the list when a
     * search is cleared.
     */
    private List<VideoCallRecord> allCalls;
    private VideoCallTable dbHelper;

    /**
     * Counts database rows read so far, including rows dropped for missing files, so the next page
     * starts after them.
     */
    private int recordOffset = 0;
    /**
     * Becomes true once a page returns fewer than LIMIT_CALLS rows; after that loadVideos does
     * nothing until the view is recreated.
     */
    private boolean allLoaded = false;
    /**
     * Set while a page is in flight, so repeated end-of-list callbacks start only one load at a
     * time.
     */
    private boolean loading = false;
    /**
     * True while a non-blank query is shown; it stops end-of-list paging from mixing more pages
     * into the search results.
     */
    private boolean searching = false;
    /**
     * Mirrors the records whose checked flag was set by long-press; an empty list makes the delete
     * action delete everything.
     */
    private ArrayList<RecordedCall> selectedCalls = new ArrayList<RecordedCall>();

    /**
     * Builds the note dialog once per view: it inflates the layout, wires the cancel and save
     * buttons, and wraps the layout in a translucent Dialog with no title bar.
     */
    private void createNoteDialog() {
        dialogView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.dialog_edit_note_event, null, false);
        noteEditText = dialogView.findViewById(R.id.noteView);
        dialogView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissNoteDialog();
            }
        });

        dialogView.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The save button writes only when the trimmed text is non-blank and differs
                    // from the stored note. For example, input "  hi " trims to "hi"; if the
                    // stored note is already "hi", nothing is written and the dialog simply
                    // closes.
                    if (selectedCall != null) {
                        String originText = selectedCall.getNote();
                        String newNote = noteEditText.getText().toString().trim();
                        if (newNote != null && newNote.length() > 0) {

                            if (originText == null || !originText.equals(newNote)) {
                                saveNote(selectedCall, newNote);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                } finally {
                    // The dialog closes whether the save succeeded or threw; an exception is
                    // reported to the user as a toast with its message.
                    dismissNoteDialog();
                }

                // Runs after every save press, including presses that wrote nothing, and may show
                // an interstitial.
                refreshMainActivity();
            }
        });

        noteLayout = dialogView.findViewById(R.id.noteLayout);

        noteDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        noteDialog.setContentView(dialogView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single table helper per fragment instance, shared by paging, search and deletion.
        dbHelper = new VideoCallTable(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.video_calls, menu);

        // Kept so the loader can look up the progress item later if it was not found here.
        this.menu = menu;
        MenuItem menuItem = menu.findItem(R.id.action_show_progress);
        progressItem = menuItem;
        if (menuItem != null) {
            menuItem.setVisible(false);
        }

        MenuItem menuSearchItem = menu.findItem(R.id.action_search);
        if (menuSearchItem != null) {
            // The fragment handles both query changes and search closing.
            searchView = (SearchView) MenuItemCompat.getActionView(menuSearchItem);
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_called_video, container, false);
        listView = rootView.findViewById(R.id.listView);

        // A recreated view starts paging from the first row again, with fresh lists.
        allLoaded = false;
        loading = false;
        recordOffset = 0;
        videoCalls = new ArrayList<VideoCallRecord>();
        allCalls = new ArrayList<VideoCallRecord>();
        // The adapter of an earlier view holds the old lists, so the first page makes a new one.
        adapter = null;

        // The dialog must exist before any row's edit action calls showNoteDialog.
        createNoteDialog();

        loadVideos();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // An empty selection turns the delete action into "delete all"; otherwise only the
            // selected records are deleted.
            if (selectedCalls.isEmpty()) {
                showDeleteAllDialog();
            } else {
                showDeleteSelectedDialog();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The progress item is looked up again and hidden each time the menu is prepared.
        MenuItem menuItem = menu.findItem(R.id.action_show_progress);
        progressItem = menuItem;
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    /*
     * Delete all files in folder
     */
    private void showDeleteAllDialog() {
        // On confirmation, every file in the video directory is deleted, the shown items and
        // allCalls are cleared, and all rows are marked as locally deleted in the database.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.confirm_delete_title)
                .setMessage(R.string.confirm_delete_all_records)
                .setPositiveButton(R.string.confirm_delete_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            File dir = new File(CallRecordUtils.getVideoDir());
                            File[] files = dir.listFiles();

                            // listFiles returns null when the directory is missing or cannot be
                            // read, so the loop is skipped in that case.
                            if (files != null) {
                                for (File f : files) {
                                    f.delete();
                                }
                            }

                            if (adapter != null) {
                                adapter.clearItems();
                            }
                            allCalls.clear();

                            dbHelper.markAllLocalDeleted();

                            if (activity instanceof MainActivity) {
                                ((MainActivity) activity).showInterstitial();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.confirm_delete_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /*
     * Delete all selected file
     */
    private void showDeleteSelectedDialog() {
        // On confirmation, each selected record loses its file, its adapter item and its allCalls
        // entry, and its row is marked as locally deleted by start time.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.confirm_delete_title)
                .setMessage(R.string.confirm_delete_text)
                .setPositiveButton(R.string.confirm_delete_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            for (RecordedCall vc : selectedCalls) {
                                // A record with no file name ends the whole handler at this point:
                                // records earlier in the loop are already deleted, and
                                // selectedCalls is not cleared.
                                if (vc.getFileName() == null || vc.getFileName().length() < 1) {
                                    return;
                                }

                                // Video files are named by the call's file name.
                                File file = new File(CallRecordUtils.getVideoDir(), vc.getFileName());
                                if (file.exists()) {
                                    file.delete();
                                }
                                if (adapter != null) {
                                    adapter.removeItem(vc);
                                }
                                allCalls.remove(vc);

                                dbHelper.markLocalDeleted(vc.getStartTime());
                            }

                            // The selection is emptied only after the loop finishes, so the menu
                            // goes back to "delete all" mode.
                            selectedCalls.clear();

                            if (activity instanceof MainActivity) {
                                ((MainActivity) activity).showInterstitial();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.confirm_delete_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Delete from library and local storage
     */
    private void showDeleteDialog(final RecordedCall vc) {

        // Deletes a single record from a row's trash action, using markDeleted rather than the
        // local-only mark.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.confirm_delete_title)
                .setMessage(R.string.confirm_delete_text)
                .setPositiveButton(R.string.confirm_delete_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            if (vc.getFileName() == null || vc.getFileName().length() < 1) {
                                return;
                            }

                            File file = new File(CallRecordUtils.getVideoDir(), vc.getFileName());

                            // The file is removed only when at least one row was updated for this
                            // start time.
                            int result = dbHelper.markDeleted(vc.getStartTime());
                            if (result > 0) {
                                file.delete();
                            }
                            // The record is removed from both lists so that it stays gone after a
                            // search is cleared.
                            allCalls.remove(vc);
                            videoCalls.remove(vc);
                            if (adapter != null) adapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.confirm_delete_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    //////////////////////////////////// Load Calls ////////////////////////////////////////////////////////////////////////////

    private static final int LIMIT_CALLS = 30;

    /**
     * Loads the next page. It returns at once while a load is running or after the last page has
     * been reached.
     */
    protected void loadVideos() {
        if (allLoaded || loading) {
            return;
        }
        Logger.d(TAG, "asyncLoadVideos, mRecordedCallOffset=" + recordOffset + ", LIMIT_CALLS=" + LIMIT_CALLS);
        // Set on the UI thread before the task starts and cleared in onProgressUpdate.
        loading = true;

        // Runs on the shared thread pool rather than the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            List<VideoCallRecord> records;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The menu may have been created after this fragment's view, so the progress item
                // is fetched lazily here.
                if (menu != null && progressItem == null) {
                    MenuItem menuItem = menu.findItem(R.id.action_show_progress);
                    progressItem = menuItem;
                }

                if (progressItem != null) {
                    progressItem.setVisible(true);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The offset advances by rows read, not rows kept. For example, from offset 0 a
                // page of 30 rows with 5 missing files moves the offset to 30 and shows 25
                // records; a page of only 12 rows also sets allLoaded.
                records = dbHelper.getRecordPage(recordOffset, LIMIT_CALLS);
                recordOffset += records.size();
                if (records.size() < LIMIT_CALLS) {
                    allLoaded = true;
                }

                // Drops records whose file is missing or empty, so no row points to a video that
                // cannot be played.
                List<VideoCallRecord> temp = new ArrayList<VideoCallRecord>();
                for (VideoCallRecord vc : records) {
                    File file = new File(CallRecordUtils.getVideoDir(), vc.getFileName());
                    if (file.exists() && file.length() > 0) {
                        temp.add(vc);
                    }
                }
                records.clear();
                records.addAll(temp);

                // Date headers are marked on the filtered list, so they match the rows that are
                // actually shown.
                RecordedCallsAdapter.markDateHeaders(records);

                // Hands the page to the UI thread, where onProgressUpdate changes the lists and
                // the adapter.
                publishProgress();
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);

                // When the fragment is detached the page is discarded and loading stays true;
                // onCreateView resets the flag.
                if (!isAttached()) {
                    return;
                }

                allCalls.addAll(records);
                videoCalls.addAll(records);

                // The first page creates the adapter bound to videoCalls and sets it on the list;
                // later pages only notify it.
                if (adapter == null) {
                    adapter = new VideoCallAdapter(activity, videoCalls, new VideoCallAdapter.VideoCallListener() {
                        @Override
                        public void onItemClick(int position, VideoCallRecord model) {
                            adapter.closeAllItems();
                        }

                        @Override
                        public void onItemLongClick(int position, VideoCallRecord model) {
                            // Long-press toggles the record's checked flag and adds it to or
                            // removes it from selectedCalls to match.
                            adapter.closeAllItems();
                            // The selection state is kept in the model's checked flag and
                            // mirrored in selectedCalls.
                            model.setChecked(!model.isChecked());
                            adapter.notifyDataSetChanged();

                            if (model.isChecked()) {
                                selectedCalls.add(model);
                            } else {
                                selectedCalls.remove(model);
                            }
                        }

                        @Override
                        public void onReminderClick(int position, VideoCallRecord model) {
                            adapter.closeAllItems();
                            try {
                                // Shares the video through a chooser using an ACTION_SEND intent
                                // with the file's URI and a wildcard MIME type.
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                File file = new File(CallRecordUtils.getVideoDir(), model.getFileName());
                                shareIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(activity, file));
                                shareIntent.setType("*/*");

                                startActivity(Intent.createChooser(shareIntent, ""));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onTrashClick(int position, VideoCallRecord model) {
                            adapter.closeAllItems();
                            showDeleteDialog(model);
                        }

                        @Override
                        public void onRestoreClick(int position, VideoCallRecord model) {
                            adapter.closeAllItems();
                            File file = new File(CallRecordUtils.getVideoDir(), model.getFileName());
                            // Plays the video by passing its absolute path to the player activity
                            // as the "videoPath" extra.
                            Intent intent = new Intent(activity, VideoPlayerActivity.class);
                            intent.putExtra("videoPath", file.getAbsolutePath());
                            activity.startActivity(intent);
                        }

                        @Override
                        public void onEditClick(int position, VideoCallRecord model) {
                            adapter.closeAllItems();
                            showNoteDialog(model);
                        }
                    });

                    adapter.setEndListener(new VideoCallAdapter.LastItemListener() {
                        @Override
                        public void onLastItemShown(int lastItemPosition) {
                            // Reaching the last row loads another page only when no search is
                            // shown.
                            if (!searching) {
                                loadVideos();
                            }
                        }
                    });

                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                if (menu != null && progressItem == null) {
                    MenuItem menuItem = menu.findItem(R.id.action_show_progress);
                    progressItem = menuItem;
                }
                // Hides the progress item once the page has been added.
                if (progressItem != null) {
                    progressItem.setVisible(false);
                }

                loading = false;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The adapter is notified again after the task finishes, but only while the
                // fragment is still attached.
                if (isAttached()) {
                    adapter.notifyDataSetChanged();
                }

                // No records at all: clear leftover files in the video folder
                if (recordOffset <= 0) {
                    File dir = new File(CallRecordUtils.getVideoDir());
                    File[] files = dir.listFiles();
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView perform its default close behavior.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // A blank query restores the full loaded list. It returns false when no adapter exists
        // yet, because nothing could be restored.
        if (query == null || query.trim().length() < 1) {
            //No search criteria, show all for default
            searching = false;
            if (adapter != null) {
                videoCalls.clear();
                videoCalls.addAll(allCalls);
                adapter.notifyDataSetChanged();
                return true;
            }
        } else {
            searching = true;
            return searchCalls(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens as
        // the text changes.
        return false;
    }

    private boolean searchCalls(String query) {
        // Accents are removed from the query before the database search. Only the first
        // LIMIT_CALLS matches from offset 0 are shown, because paging is suspended while
        // searching.
        query = VietnameseTextUtils.removeAccents(query);
        if (adapter != null) {
            videoCalls.clear();
            videoCalls.addAll(dbHelper.searchRecords(query, 0, LIMIT_CALLS));
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Unselect all selected items
     */
    public boolean clearSelection() {
        // Returns whether anything was unselected; when records were selected it clears every
        // checked flag and the list, then redraws.
        if (selectedCalls.isEmpty()) {
            return false;
        }
        for (RecordedCall vc : selectedCalls) {
            vc.setChecked(false);
        }
        selectedCalls.clear();
        adapter.notifyDataSetChanged();
        return true;
    }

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
     * Stores the note on the model and writes it to the row with the record's start time, using a
     * new table instance. The toast shown depends on whether any row was updated.
     */
    private void saveNote(RecordedCall vc, String note) {
        if (note == null || note.length() < 1) {
            return;
        }

        if (vc == null) {
            Toast.makeText(activity.getApplicationContext(), getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
        }

        vc.setNote(note);
        int result = new VideoCallTable(activity).updateNote(vc.getStartTime(), note);
        adapter.notifyDataSetChanged();
        if (result > 0) {
            Toast.makeText(activity.getApplicationContext(), getString(R.string.update_note_successfully), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity.getApplicationContext(), getString(R.string.update_note_fail), Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshMainActivity() {
        // The interstitial appears only when MainActivity reports that it should be shown.
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            if (mainActivity.shouldShowInterstitial()) {
                mainActivity.showInterstitial();
            }
        }
    }

    private void showNoteDialog(RecordedCall vc) {
        // The record is remembered for the save button; an existing note is filled in with the
        // cursor at its end. When the record has no note, the field keeps whatever text it held
        // before.
        selectedCall = vc;
        if (vc.getNote() != null) {
            noteEditText.setText(vc.getNote());
            noteEditText.setSelection(vc.getNote().length());
        }
        try {
            if (noteDialog != null && !noteDialog.isShowing()) {
                noteDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
