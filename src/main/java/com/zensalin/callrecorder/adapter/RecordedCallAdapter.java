/*
 * Shows call summaries as swipeable rows grouped under day headers. The constructor keeps the
 * caller's list itself, so addItem and removeItem change that list in place. generateView inflates
 * each row once and stores a holder of its child views as the view tag. fillValues reads that tag
 * on every bind to set texts, icons and the header label, and attaches click handlers, most of
 * which report to the listener with the bound position and item. addItem and sortItems sort by
 * event time and call markHeadersAsc or markHeadersDesc, which set the header flags that
 * fillValues reads; newestFirst picks the direction and which buttons new rows show.
 */
package com.zensalin.callrecorder.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.model.CallSummary;
import com.zensalin.callrecorder.ui.SettingsFragment;
import com.zensalin.callrecorder.utils.DateUtils;
import com.zensalin.callrecorder.views.CircleImageView;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Swipeable list of call summaries with date headers. Every mutator re-sorts or re-marks headers
 * itself, so item order and header flags stay consistent with the newestFirst setting.
 */
public class RecordedCallAdapter extends BaseSwipeAdapter {

    private final Context context;
    /**
     * This is the caller's list, not a copy: every mutator below changes it in place, and getCount
     * reads its size directly.
     */
    private List<CallSummary> items;
    /**
     * May be null; each click handler checks it before calling.
     */
    private RecordedCallListener listener;
    /**
     * Filled from SettingsFragment.isFormat12h in the constructor and passed unchanged to
     * DateUtils.formatTime for every row.
     */
    private boolean use24HourFormat = false;
    /**
     * Selects descending order and markHeadersDesc in addItem and removeItem, and hides the call
     * and edit buttons in rows generated while it is true. It defaults to false, so a new adapter
     * sorts oldest first.
     */
    private boolean newestFirst = false;
    private LayoutInflater inflater;
    /**
     * Optional; when it is null, reaching the end of the list reports nothing.
     */
    private LastItemListener endListener;

    public RecordedCallAdapter(Context context, List<CallSummary> items, RecordedCallListener listener) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.use24HourFormat = SettingsFragment.isFormat12h(context);
    }

    // Marks the first item of each day as a header in an oldest-first list.
    public static void markHeadersAsc(List<? extends CallSummary> records) {
        // Flags are cleared first so that a header from an earlier order or an earlier list never
        // survives a re-mark; only the scan below sets them again.
        for (CallSummary summary : records)
            summary.setHeader(false);

        if (records != null && records.size() > 0) {
            long dateLastHeader;
            // The first row always opens a group, whatever its time.
            records.get(0).setHeader(true);
            dateLastHeader = DateUtils.getStartOfDay(records.get(0).getEventTime());

            for (int i = 1; i < records.size(); i++) {
                CallSummary rec = records.get(i);
                long startOfDay = DateUtils.getStartOfDay(rec.getEventTime());
                // Comparing day starts means calls on the same day never both become headers. For
                // example, 09:00 and 17:00 on one day share a start of day, so only the 09:00 call
                // is a header.
                if (startOfDay > dateLastHeader) {
                    rec.setHeader(true);
                    dateLastHeader = startOfDay;
                }
            }
        }
    }

    // Marks the first item of each day as a header in a newest-first list.
    public static void markHeadersDesc(List<? extends CallSummary> records) {
        // Cleared first for the same reason as in markHeadersAsc: headers are rebuilt from scratch
        // on every call.
        for (CallSummary summary : records)
            summary.setHeader(false);

        if (records != null && records.size() > 0) {
            long dateLastHeader;
            records.get(0).setHeader(true);
            dateLastHeader = DateUtils.getStartOfDay(records.get(0).getEventTime());

            for (int i = 1; i < records.size(); i++) {
                CallSummary rec = records.get(i);
                // In newest-first order, the bound is the midnight of the last header's day. For
                // example, with a header at 14:00 on some day, a call at 08:00 that day is not
                // below that midnight and stays a plain row, while a call at 22:00 the day before
                // is below it and becomes a header.
                if (rec.getEventTime() < dateLastHeader) {
                    rec.setHeader(true);
                    // Moves the bound to the new header's own midnight, so further calls on that
                    // same earlier day are not headers.
                    dateLastHeader = DateUtils.getStartOfDay(rec.getEventTime());
                }
            }
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public void fillValues(final int position, View view) {
        // A position at or past the end is logged and the view keeps its earlier binding, instead
        // of letting items.get throw.
        if (position >= items.size()) {
            Logger.log("RecordedCallsAdapter", "exception: position=" + position + ", size=" + items.size());
            return;
        }
        final CallSummary item = items.get(position);
        // The holder was attached as the tag in generateView, so no child lookup happens here.
        RecordedCallHolder holder = (RecordedCallHolder) view.getTag();
        // Every bind replaces these handlers, so a recycled row reports the position and item of
        // its latest bind, not of the one it was created for.
        holder.trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onRestoreClick(position, item);
            }
        });

        holder.reminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onReminderClick(position, item);
            }
        });

        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open swipe rows are closed before the listener runs.
                closeAllItems();
                if (listener != null)
                    listener.onCallClick(position, item);
            }
        });

        holder.noteLayout.setVisibility(View.VISIBLE);

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(position, item);
            }
        });

        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long click is consumed only when a listener handles it; with no listener,
                // returning false leaves it unhandled.
                if (listener != null) {
                    listener.onItemLongClick(position, item);
                    return true;
                }
                return false;
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onEditClick(position, item);
            }
        });

        holder.restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onTrashClick(position, item);
            }
        });

        // Both branches set visibility because a recycled view may still carry another item's
        // state.
        if (item.isSelected()) {
            holder.checkedView.setVisibility(View.VISIBLE);
        } else {
            holder.checkedView.setVisibility(View.GONE);
        }

        // Only items of event type 10 show the sync icon. For them, the icon dials the number at
        // once with ACTION_CALL instead of going through the listener. A null or empty number
        // makes the tap do nothing, and a SecurityException, which ACTION_CALL throws without the
        // call permission, is only printed.
        if (item.getEventType() == 10) {
            holder.syncIcon.setVisibility(View.VISIBLE);
            holder.syncIcon.setImageResource(R.drawable.ic_call_green);
            holder.syncIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getPhoneNumber() != null && item.getPhoneNumber().length() > 0) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + item.getPhoneNumber()));
                            context.startActivity(intent);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // Hidden explicitly so that a row recycled from a type 10 item does not keep the icon.
            holder.syncIcon.setVisibility(View.GONE);
        }
        holder.timeView.setText(DateUtils.formatTime(item.getEventTime(), use24HourFormat));
        View divider = null;
        TextView headerView = null;
        if (item.isHeader()) {
            headerView = holder.headerView;
            headerView.setVisibility(View.VISIBLE);
            headerView.setText(DateUtils.getRelativeDayLabel(context, item.getEventTime()));
            divider = holder.dividerView;
            // The top row gets no divider, so the list does not start with a line above its first
            // date; every later header has one separating it from the previous day.
            if (position > 0) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }
        } else {
            headerView = holder.headerView;
            headerView.setVisibility(View.GONE);
            divider = holder.dividerView;
            divider.setVisibility(View.GONE);
        }
        holder.messageView.setText(item.getNote());
        holder.nameView.setText(item.getName());
        holder.phoneView.setText(item.getPhoneNumber());
        // A photo Uri longer than one character is loaded as the avatar. Otherwise the
        // drawable avatar is used, and failing that, the placeholder.
        if (item.getPhotoUri() != null && item.getPhotoUri().length() > 1) {
            holder.avatarView.setVisibility(View.VISIBLE);
            holder.textAvatarView.setVisibility(View.GONE);
            // Any exception while building the request falls back to the placeholder drawable, so
            // the row still shows an avatar; Picasso itself uses the same drawable while loading
            // and on a load error.
            try {
                RequestCreator requestCreator = Picasso.get().load(Uri.parse(item.getPhotoUri()));
                requestCreator.error(R.drawable.ic_no_avatar);
                requestCreator.placeholder(R.drawable.ic_no_avatar);
                requestCreator.into(holder.avatarView);
            } catch (Exception e) {
                e.printStackTrace();
                holder.avatarView.setImageResource(R.drawable.ic_no_avatar);
            }
        } else {
            // The drawable avatar goes into the separate textAvatarView, and avatarView is hidden
            // so that only one avatar shows.
            if (item.getAvatar() != null) {
                holder.textAvatarView.setImageDrawable(item.getAvatar());
                holder.avatarView.setVisibility(View.GONE);
                holder.textAvatarView.setVisibility(View.VISIBLE);
            } else {
                holder.avatarView.setImageResource(R.drawable.ic_no_avatar);
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.textAvatarView.setVisibility(View.GONE);
            }
        }
        // Fires each time the last row is bound, not only once, and never for a one-item list
        // because position must be above 0. With 20 items, it fires whenever position 19 is bound.
        if (endListener != null && position > 0 && position == items.size() - 1) {
            endListener.onLastItemShown(position);
        }

    }

    @Override
    public View generateView(final int position, ViewGroup parent) {
        // Each row is built here once and later rebound through fillValues; nothing item-specific
        // is set in this method.
        View view = inflater.inflate(R.layout.item_reminder, null);
        SwipeLayout swipeLayout = view.findViewById(R.id.swipe);
        // LayDown keeps the hidden actions fixed under the row while it slides; dragging from the
        // right edge reveals the child tagged Bottom2.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewWithTag("Bottom2"));

        final RecordedCallHolder holder = new RecordedCallHolder();

        holder.messageView = view.findViewById(R.id.messageView);
        holder.trashButton = view.findViewById(R.id.trash);
        holder.reminderButton = view.findViewById(R.id.reminder);
        holder.editButton = view.findViewById(R.id.edit);
        holder.callButton = view.findViewById(R.id.call);
        holder.editButton.setVisibility(View.VISIBLE);
        holder.timeView = view.findViewById(R.id.timeView);
        holder.phoneView = view.findViewById(R.id.phoneView);
        holder.durationView = view.findViewById(R.id.durationView);
        holder.durationView.setVisibility(View.GONE);
        holder.itemLayout = view.findViewById(R.id.itemLayout);
        holder.nameView = view.findViewById(R.id.nameView);
        holder.noteLayout = view.findViewById(R.id.noteLayout);
        holder.checkedView = view.findViewById(R.id.checkedView);
        holder.headerView = view.findViewById(R.id.headerView);
        ImageView directionView = view.findViewById(R.id.directionView);
        holder.dividerView = view.findViewById(R.id.dividerView);
        holder.restoreButton = view.findViewById(R.id.restore);
        holder.syncIcon = view.findViewById(R.id.syncIcon);
        holder.avatarView = view.findViewById(R.id.avatarView);
        holder.textAvatarView = view.findViewById(R.id.textAvatarView);
        // newestFirst is read only when a row is created, so changing it later does not alter rows
        // already generated.
        if (newestFirst) {
            holder.callButton.setVisibility(View.GONE);
            holder.editButton.setVisibility(View.GONE);
        } else {
            holder.editButton.setVisibility(View.VISIBLE);
            holder.callButton.setVisibility(View.VISIBLE);
        }

        // fillValues casts this tag back to the holder, so every generated view needs it.
        view.setTag(holder);
        return view;
    }

    /**
     * Appends the item, then re-sorts the whole list and rebuilds every header flag, because the
     * new item can land anywhere and can take or give up a day's header.
     */
    public void addItem(CallSummary item) {
        if (items != null)
            items.add(item);

        if (newestFirst) {
            // Sorts descending by event time. Comparing with > and < gives the sign directly.
            // Equal times return 0, so Collections.sort, which is stable, keeps such items in
            // their current relative order.
            Collections.sort(items, new Comparator<CallSummary>() {
                @Override
                public int compare(CallSummary lhs, CallSummary rhs) {
                    if (lhs.getEventTime() > rhs.getEventTime())
                        return -1;
                    else if (lhs.getEventTime() < rhs.getEventTime())
                        return 1;
                    else
                        return 0;
                }
            });

            markHeadersDesc(items);
        } else {
            // Sorts ascending by event time, with the same tie handling as above.
            Collections.sort(items, new Comparator<CallSummary>() {
                @Override
                public int compare(CallSummary lhs, CallSummary rhs) {
                    if (lhs.getEventTime() > rhs.getEventTime())
                        return 1;
                    else if (lhs.getEventTime() < rhs.getEventTime())
                        return -1;
                    else
                        return 0;
                }
            });
            markHeadersAsc(items);
        }
        // Tells the list about the new order, then closes any row left open, since its position
        // may now hold another item.
        notifyDataSetChanged();

        closeAllItems();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids move with the rows after any sort or removal and
        // are not tied to an item.
        return position;
    }

    public void removeItem(CallSummary item) {
        // remove matches through the item's equals. If nothing matches, the list is unchanged, but
        // the refresh below still runs.
        if (items != null)
            items.remove(item);

        // Removing an item that is no header never changes which item opens its day, so headers are
        // recomputed only when a header row goes.
        if (item.isHeader()) {
            // The marking direction must match the list's current order, which follows
            // newestFirst.
            if (newestFirst)
                markHeadersDesc(items);
            else
                markHeadersAsc(items);
        }
        notifyDataSetChanged();

        closeAllItems();
    }

    public void setEndListener(LastItemListener listener) {
        endListener = listener;
    }

    /**
     * Only stores the flag: the list is re-sorted the next time addItem runs, and removeItem and
     * generateView read the flag when they are called.
     */
    public void setNewestFirst(boolean newestFirst) {
        this.newestFirst = newestFirst;
    }

    /**
     * Sorts oldest first and marks headers ascending whatever newestFirst is, then refreshes; open
     * swipe rows are left as they are.
     */
    public void sortItems(final CallSummary firstHeader) {
        Collections.sort(items, new Comparator<CallSummary>() {
            @Override
            public int compare(CallSummary lhs, CallSummary rhs) {
                if (lhs.getEventTime() > rhs.getEventTime())
                    return 1;
                else if (lhs.getEventTime() < rhs.getEventTime())
                    return -1;
                else
                    return 0;
            }
        });
        markHeadersAsc(items);

        notifyDataSetChanged();
    }

    /**
     * Holds child views found once in generateView and reused on every bind.
     */
    private class RecordedCallHolder {
        TextView messageView;
        TextView timeView;
        TextView phoneView;
        TextView nameView;
        TextView durationView;
        View itemLayout;
        View noteLayout;
        View checkedView;
        View trashButton, reminderButton, editButton, callButton;
        View restoreButton;
        TextView headerView;
        View dividerView;
        CircleImageView avatarView;
        ImageView textAvatarView;
        ImageView syncIcon;
    }

    /**
     * Receives the position of the last row each time fillValues binds it while the list has more
     * than one item.
     */
    public interface LastItemListener {
        void onLastItemShown(int position);
    }

    /**
     * Each callback receives the position and item captured at the row's latest bind.
     */
    public interface RecordedCallListener {
        void onRestoreClick(int position, CallSummary item);

        void onCallClick(int position, CallSummary item);

        void onItemLongClick(int position, CallSummary item);

        void onReminderClick(int position, CallSummary item);

        void onTrashClick(int position, CallSummary item);

        void onItemClick(int position, CallSummary call);

        void onEditClick(int position, CallSummary item);
    }
}
