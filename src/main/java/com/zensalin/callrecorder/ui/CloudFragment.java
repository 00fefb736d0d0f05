/*
 * Shows calls that were deleted on the device in a paged, searchable list, next to Google Drive
 * sign-in, sign-out and last-sync controls, split across an account tab and a deleted-calls tab.
 * onCreateView resets the paging state and starts loadNextPage, whose background task reads 30
 * rows at a time from RecordedCallTable and filters them by account. It then publishes the rows to
 * the shared allCalls and visibleCalls lists, builds the adapter on first use and fills in contact
 * names and avatars. Searching swaps visibleCalls for store results, and trash or delete-all
 * actions change the store and then call DriveHelper.requestSync.
 */
package com.zensalin.callrecorder.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.MainActivity;
import com.zensalin.callrecorder.adapter.RecordedCallsAdapter;
import com.zensalin.callrecorder.m.CallAppInfo;
import com.zensalin.callrecorder.cloud.drive.DriveHelper;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.model.LabeledEntry;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.utils.ColorGenerator;
import com.zensalin.callrecorder.utils.ContactUtils;
import com.zensalin.callrecorder.utils.DateUtils;
import com.zensalin.callrecorder.utils.VietnameseTextUtils;
import com.zensalin.callrecorder.views.TextDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CloudFragment extends BaseFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    private TextDrawable.IBuilder drawableBuilder;
    private MainActivity mainActivity;
    private Button logoutButton;
    private View loginDriveButton;
    private ListView listView;
    private TextView accountTab;
    private View selectedAccountTabView;
    private TextView deletedTabView;
    private View deletedDescView;
    private View selectedDeletedTabView;
    private View accountLayout;
    private View deletedLayout;
    private View lastModifiedCloudDbLayout;
    private TextView lastModifiedCloudDbView;
    private SharedPreferences prefs;
    /**
     * Backs the adapter; it holds either every loaded call or the current search results, and is
     * refilled in place so the adapter keeps the same list object.
     */
    private List<RecordedCall> visibleCalls;
    /**
     * Every call loaded so far across pages, used to restore the list when the search text is
     * cleared and to choose which tab to show.
     */
    private List<RecordedCall> allCalls;
    private RecordedCallsAdapter adapter;
    private MenuItem progressMenuItem;
    private RecordedCallTable recordStore;
    private Menu menu;
    private SearchView searchView;
    /**
     * Offset for the next store query. It grows by the number of raw rows read, before account
     * filtering, so paging follows store rows rather than shown rows.
     */
    private int loadedCount = 0;
    /**
     * Set once a page returns fewer than 30 rows; loadNextPage then does nothing until
     * onCreateView resets it.
     */
    private boolean endReached = false;
    /**
     * Guards against overlapping loads; set in loadNextPage and cleared in onProgressUpdate.
     */
    private boolean loading = false;
    /**
     * Set when non-blank search text arrives and cleared only by onClose; while set, reaching the
     * last row does not load more pages.
     */
    private boolean searching = false;
    private ColorGenerator colorGenerator = ColorGenerator.DEFAULT;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Private preferences store whose only use here is the openCount counter that controls the
        // deleted-calls description.
        prefs = getActivity().getSharedPreferences("cloudNotecallrecorder", Context.MODE_PRIVATE);
        recordStore = new RecordedCallTable(activity);
        mainActivity = (MainActivity) activity;
        drawableBuilder = TextDrawable.builder().round();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cloud, menu);
        this.menu = menu;
        progressMenuItem = menu.findItem(R.id.action_show_progress);
        if (progressMenuItem != null) {
            progressMenuItem.setVisible(false);
        }
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            // The search item's action view must be the AndroidX SearchView, because the cast
            // would fail otherwise.
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cloud, container, false);

        loginDriveButton = rootView.findViewById(R.id.loginDriveButton);
        loginDriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in is handed to MainActivity, and only when DriveHelper reports that
                // signing in is possible.
                if (DriveHelper.canSignIn(getActivity())) {
                    mainActivity.signIn();
                }
            }
        });
        
        logoutButton = rootView.findViewById(R.id.logout_button);
        if (DriveHelper.isSignedIn(activity)) {
            logoutButton.setText(getString(R.string.logout_drive));
        }
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out is refused with a toast while a sync is running, so an account is not
                // removed mid-sync.
                if (DriveHelper.isSyncing()) {
                    Toast.makeText(getActivity(), getString(R.string.warning_syncing_not_logout),
                            Toast.LENGTH_SHORT).show();
                } else {
                    logout();
                }
            }
        });
        
        accountLayout = rootView.findViewById(R.id.accountLayout);
        deletedLayout = rootView.findViewById(R.id.deletedLayout);
        accountTab = rootView.findViewById(R.id.accountTabView);
        selectedAccountTabView = rootView.findViewById(R.id.selectedAccountTabView);
        selectedDeletedTabView = rootView.findViewById(R.id.selectedDeletedTabView);
        deletedTabView = rootView.findViewById(R.id.deletedTabView);
        listView = rootView.findViewById(R.id.listView);
        deletedDescView = rootView.findViewById(R.id.deletedDescView);
        lastModifiedCloudDbLayout = rootView.findViewById(R.id.lastModifiedCloudDbLayout);
        lastModifiedCloudDbView = rootView.findViewById(R.id.lastModifiedCloudDbView);
        accountTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountTab();
            }
        });
        deletedTabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeletedTab();
            }
        });

        // A positive value is treated as a stored sync time; zero or less shows the not-synced
        // text. Both branches make the layout visible.
        long lastSync = DriveHelper.getLastCloudSync(activity);
        if (lastSync > 0) {
            lastModifiedCloudDbLayout.setVisibility(View.VISIBLE);
            lastModifiedCloudDbView.setText(formatDate(new Date(lastSync)));
        } else {
            lastModifiedCloudDbLayout.setVisibility(View.VISIBLE);
            lastModifiedCloudDbView.setText(activity.getString(R.string.not_synced_yet));
        }

        // Paging state and both lists are rebuilt each time the view is created, so a recreated
        // view starts again from offset 0 with an empty list.
        endReached = false;
        loading = false;
        loadedCount = 0;
        visibleCalls = new ArrayList<>();
        allCalls = new ArrayList<>();
        loadNextPage();

        // The description is shown and the counter incremented while the stored count is 0 to 3.
        // After the fourth open the count is 4, so the fifth and later opens hide the view and
        // stop writing.
        int openCount = prefs.getInt("openCount", 0);
        if (openCount > 3) {
            deletedDescView.setVisibility(View.GONE);
        } else {
            openCount++;
            prefs.edit().putInt("openCount", openCount).apply();
        }
        
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            confirmDeleteAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the progress item starts hidden until
        // onPreExecute shows it.
        super.onPrepareOptionsMenu(menu);
        progressMenuItem = menu.findItem(R.id.action_show_progress);
        if (progressMenuItem != null) {
            progressMenuItem.setVisible(false);
        }
    }

    /**
     * Highlights the account tab and its indicator and swaps the visible layout; showDeletedTab is
     * its mirror, and the two are the only places that switch layouts.
     */
    private void showAccountTab() {
        accountTab.setTextColor(getResources().getColor(R.color.home_tab_selected_text));
        deletedTabView.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
        selectedAccountTabView.setVisibility(View.VISIBLE);
        selectedDeletedTabView.setVisibility(View.INVISIBLE);
        accountLayout.setVisibility(View.VISIBLE);
        deletedLayout.setVisibility(View.GONE);
    }

    private void showDeletedTab() {
        accountTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
        deletedTabView.setTextColor(getResources().getColor(R.color.home_tab_selected_text));
        selectedAccountTabView.setVisibility(View.INVISIBLE);
        selectedDeletedTabView.setVisibility(View.VISIBLE);
        accountLayout.setVisibility(View.GONE);
        deletedLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A signed-in user lands on the deleted tab only when some calls are already loaded. The
        // signed-out branch leaves the login button's visibility as it was.
        if (DriveHelper.isSignedIn(activity)) {
            if (allCalls != null && allCalls.size() > 0) {
                showDeletedTab();
            } else {
                showAccountTab();
            }
            loginDriveButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setText(getString(R.string.logout_drive));
        } else {
            showAccountTab();
            logoutButton.setVisibility(View.GONE);
        }
    }

    // Treats the wall-clock time as UTC and shows it in the default time zone
    private String formatDate(Date date) {
        try {
            // For example, in a UTC+7 zone a date shown locally as 10:00:00 is formatted, reparsed
            // as 10:00:00 UTC, and formatted again as 17:00:00.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String dateStr = sdf.format(date);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = sdf.parse(dateStr);
            sdf.setTimeZone(TimeZone.getDefault());
            return sdf.format(date);
        } catch (Throwable t) {
            t.printStackTrace();
            return DateUtils.formatDateTime(date);
        }
    }

    private void confirmDeleteAll() {
        // Only the positive button acts; the negative button just dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.confirm_delete_title)
                .setMessage(R.string.confirm_delete_all_records)
                .setPositiveButton(R.string.confirm_delete_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // The in-memory lists are emptied first. The store is then told to
                                // mark uploads done and move locally deleted rows to deleted, and
                                // a Drive sync is requested. Any exception is printed and dropped,
                                // so the lists may already be empty when a store call fails.
                                try {
                                    if (adapter != null) {
                                        adapter.clear();
                                    }
                                    allCalls.clear();
                                    RecordedCallTable store = new RecordedCallTable(activity);
                                    store.markSyncUploaded();
                                    store.markLocalDeletedAsDeleted();
                                    DriveHelper.requestSync();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton(R.string.confirm_delete_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // do nothing
                            }
                        }).show();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Blank text restores the full loaded list and recomputes date headers. It does nothing
        // before the adapter exists, and it does not clear the searching flag.
        if (newText == null || newText.trim().length() < 1) {
            if (adapter != null) {
                visibleCalls.clear();
                visibleCalls.addAll(allCalls);
                RecordedCallsAdapter.markDateHeaders(visibleCalls);
                adapter.notifyDataSetChanged();
            }
        } else {
            searching = true;
            return search(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to SearchView, because results already update on
        // every change.
        return false;
    }

    @Override
    public boolean onClose() {
        searching = false;
        // Returning false keeps SearchView's default close behaviour; clearing searching lets
        // scrolling load pages again.
        return false;
    }

    private boolean search(String input) {
        // Accents are stripped so the query matches the store's accent-free name copy, the same
        // form written by updateNameByPhone.
        input = VietnameseTextUtils.removeAccents(input);
        if (adapter != null) {
            visibleCalls.clear();
            // Returns only the first 30 matching deleted calls. No further pages are fetched while
            // searching is true.
            visibleCalls.addAll(recordStore.searchDeletedCalls(input, 0, 30));
            RecordedCallsAdapter.markDateHeaders(visibleCalls);
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    private void logout() {
        // The sign-out call uses the mainActivity field cast in onCreate, and the UI then switches
        // to the login button.
        if (activity instanceof MainActivity) {
            mainActivity.signOut();
        }
        showLoginButton();
    }

    void loadNextPage() {
        // Skipped while a load is running or after the last short page, so repeated last-item
        // callbacks cannot start duplicate tasks.
        if (endReached || loading) {
            return;
        }
        loading = true;

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            List<RecordedCall> loadedCalls;
            String accountFilter;

            @Override
            protected Void doInBackground(Void... voids) {
                // Reads up to 30 rows starting at loadedCount. For example, 70 stored rows come
                // back as 30, 30 and 10; the third page sets endReached and leaves loadedCount at
                // 70.
                loadedCalls = recordStore.getLocalDeletedCalls(loadedCount, 30);
                loadedCount += loadedCalls.size();
                if (loadedCalls.size() < 30) {
                    endReached = true;
                }

                // keep only calls without an account or belonging to the signed-in account
                List<RecordedCall> filteredList = new ArrayList<>();
                for (RecordedCall call : loadedCalls) {
                    // A call is dropped only when it has a non-blank account name that differs
                    // from the filter. Calls without an account are always kept, and the filter is
                    // never empty because it carries a fixed prefix.
                    if (accountFilter != null && accountFilter.length() > 0 && call.getAccountName() != null
                            && call.getAccountName().trim().length() > 0 && !call.getAccountName().equals(accountFilter)) {
                        continue;
                    }
                    filteredList.add(call);
                }
                // The filtered rows are copied back into the same list, so onProgressUpdate
                // publishes only the kept calls.
                loadedCalls.clear();
                loadedCalls.addAll(filteredList);

                RecordedCallsAdapter.markDateHeaders(loadedCalls);
                // display list now
                publishProgress();

                for (RecordedCall call : loadedCalls) {
                    boolean found = false;
                    // Calls whose number starts with the appName of any CallAppInfo.apps entry
                    // skip the contact lookup and get an avatar only if they already have a name.
                    if (call.getPhoneNumber() != null && call.getPhoneNumber().length() > 0) {
                        for (CallAppInfo app : CallAppInfo.apps) {
                            if (call.getPhoneNumber().startsWith(app.appName)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (found) {
                        if (call.getName() == null || call.getName().length() <= 0) {
                            continue;
                        }
                    } else {
                        // Each remaining call is looked up in contacts and takes that contact's
                        // last-updated value.
                        LabeledEntry contact = ContactUtils.lookupContact(activity, call.getPhoneNumber());
                        call.setLastUpdated(contact.getLastUpdated());
                        // The contact name replaces the call's name in two cases: the call's name
                        // is just its number and the contact has a real name that differs from the
                        // contact's number, or the contact has a non-empty name that differs from
                        // the call's non-null name.
                        if((call.getName() != null && call.getPhoneNumber() != null && call.getName().equals(call.getPhoneNumber())
                                && contact.getName() != null && contact.getName().length() > 0
                                && !contact.getName().equals(contact.getPhoneNumber())
                        )
                        || (contact.getName() != null && contact.getName().length() > 0
                                && call.getName() != null && !contact.getName().equals(call.getName()))){
                            call.setName(contact.getName());
                            // update local database
                            recordStore.updateNameByPhone(call.getPhoneNumber(), contact.getName(), VietnameseTextUtils.removeAccents(contact.getName()));
                        }
                        // A call that gets a contact label then gets no
                        // avatar.
                        if (contact.getLabel() != null && contact.getLabel().length() > 0) {
                            call.setContactLabel(contact.getLabel());
                            continue;
                        } else if (call.getName() == null || call.getName().length() <= 0) {
                            continue;
                        }
                    }

                    // The avatar is a round drawable showing the name's first character, coloured
                    // by a colour derived from the full name, so the same name always gets the
                    // same colour.
                    call.setAvatar(drawableBuilder.build(String.valueOf(call.getName().charAt(0)), colorGenerator.getColor(call.getName())));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // UI updates are skipped once the fragment is no longer attached, because the
                // views and activity may be gone.
                if (isAttached()) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                if (isAttached()) {
                    // Runs on the main thread. It adds the filtered page to both lists, creates
                    // and attaches the adapter the first time, and otherwise just refreshes it.
                    allCalls.addAll(loadedCalls);
                    visibleCalls.addAll(loadedCalls);
                    if (adapter == null) {
                        adapter = new RecordedCallsAdapter(activity, visibleCalls, new RecordedCallsAdapter.RecordedCallListener() {
                            @Override
                            public void onItemLongClick(int pos, RecordedCall item) {

                            }

                            @Override
                            public void onItemClick(int pos, RecordedCall item) {

                            }

                            @Override
                            public void onReminderClick(int pos, RecordedCall item) {
                                // Swipe actions other than trash only close any open row. Item
                                // clicks and long clicks do nothing.
                                adapter.closeAllItems();
                            }

                            @Override
                            public void onRestoreClick(int pos, RecordedCall item) {
                                adapter.closeAllItems();
                            }

                            @Override
                            public void onTrashClick(int pos, RecordedCall item) {
                                adapter.closeAllItems();
                                // Marks the row deleted in the store and drops it from both lists
                                // before requesting a sync, so it disappears at once.
                                recordStore.markDeleted(item.getId());
                                visibleCalls.remove(item);
                                allCalls.remove(item);
                                adapter.notifyDataSetChanged();
                                DriveHelper.requestSync();
                            }

                            @Override
                            public void onEditClick(int pos, RecordedCall item) {
                                adapter.closeAllItems();
                            }
                        });
                        // Row actions are hidden in this list.
                        adapter.setHideActions(true);

                        // setup adapter to load more items
                        adapter.setPopupAdapter(new RecordedCallsAdapter.OnLastItemListener() {
                            @Override
                            public void onLastItemBound(int pos) {
                                // Binding the last row triggers the next page unless a search is
                                // showing.
                                if (!searching) {
                                    // continue to load next page
                                    loadNextPage();
                                }
                            }
                        });

                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    // The menu may be created after the load started, so the progress item is
                    // looked up again here.
                    if (menu != null && progressMenuItem == null) {
                        progressMenuItem = menu.findItem(R.id.action_show_progress);
                    }

                    if (progressMenuItem != null) {
                        progressMenuItem.setVisible(false);
                    }
                    // Cleared here rather than in onPostExecute, so paging can continue while
                    // contact lookups still run.
                    loading = false;

                    // Once a page arrives, a signed-in user is moved to the deleted tab if any
                    // calls are loaded.
                    if (DriveHelper.isSignedIn(activity)) {
                        if (allCalls != null && allCalls.size() > 0) {
                            showDeletedTab();
                        } else {
                            showAccountTab();
                        }
                    }
                }

                // The interstitial check runs on each progress update, even when the fragment is
                // no longer attached.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).maybeShowInterstitial();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (menu != null && progressMenuItem == null) {
                    progressMenuItem = menu.findItem(R.id.action_show_progress);
                }
                if (progressMenuItem != null) {
                    progressMenuItem.setVisible(true);
                }
                // The account filter is built on the main thread before doInBackground runs, from
                // element 1 of DriveHelper.getAccountInfo.
                accountFilter = ("google_" + DriveHelper.getAccountInfo(getActivity())[1]);
            }
        };
        // The thread-pool executor lets this load run alongside other AsyncTasks rather than wait
        // in the serial queue.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hides the last-sync row together with the logout button. showLogoutButton restores the
     * logout button but not the sync row.
     */
    public void showLoginButton() {
        loginDriveButton.setVisibility(View.VISIBLE);
        logoutButton.setVisibility(View.GONE);
        lastModifiedCloudDbLayout.setVisibility(View.GONE);
    }

    public void showLogoutButton() {
        loginDriveButton.setVisibility(View.GONE);
        logoutButton.setVisibility(View.VISIBLE);
        logoutButton.setText(getString(R.string.logout_drive));
    }
}
