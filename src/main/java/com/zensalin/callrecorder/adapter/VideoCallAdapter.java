/*
 * Shows video call records as swipeable rows with a thumbnail, duration, direction icon and day
 * header. The caller's list is held directly, so clearItems and removeItem change it in place.
 * generateView inflates a row and stores a holder of its child views as the tag. fillValues reads
 * that holder on each bind, sets texts and icons, loads the thumbnail through a Picasso instance
 * shared by all adapters, and attaches click handlers, most of which report to the listener with
 * the bound position and item. Header flags are taken from the items as given, and removeItem
 * re-marks them through RecordedCallsAdapter.markDateHeaders when a header row leaves.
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
import com.zensalin.callrecorder.m.CallAppInfo;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.model.VideoCallRecord;
import com.zensalin.callrecorder.player.PlayerView;
import com.zensalin.callrecorder.ui.SettingsFragment;
import com.zensalin.callrecorder.utils.CallRecordUtils;
import com.zensalin.callrecorder.utils.DateUtils;
import com.zensalin.callrecorder.utils.VideoThumbnailRequestHandler;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

/**
 * This adapter never sorts; rows appear in the order of the list passed in.
 */
public class VideoCallAdapter extends BaseSwipeAdapter {

    private final Context context;
    private List<VideoCallRecord> items;
    private VideoCallListener listener;
    /**
     * When true, rows generated afterwards hide the reminder, edit and call buttons and show
     * restore; it starts false.
     */
    private boolean hideActions = false;
    private boolean use24HourFormat = false;
    private LayoutInflater inflater;
    private LastItemListener endListener;
    /**
     * Static, so it is shared by every instance of this adapter and lives as long as the process;
     * the first constructor call builds it.
     */
    static Picasso picasso;
    /**
     * Each constructor makes a new handler, but only the one made by the first constructor call is
     * registered with the shared Picasso.
     */
    VideoThumbnailRequestHandler requestListener;

    public VideoCallAdapter(Context context, List<VideoCallRecord> items, VideoCallListener listener) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.use24HourFormat = SettingsFragment.isFormat12h(context);
        requestListener = new VideoThumbnailRequestHandler();
        // The application context keeps this Picasso instance from holding a reference to an
        // activity. The added handler lets it load video thumbnails, which the shared
        // Picasso.get() instance could not. It is built once, so adapters of recreated screens
        // share its threads and cache.
        if (picasso == null) {
            Picasso.Builder builder = new Picasso.Builder(context.getApplicationContext());
            builder.addRequestHandler(requestListener);
            picasso = builder.build();
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public void fillValues(final int position, View view) {
        // Out-of-range positions are logged, and the view keeps its old content instead of letting
        // items.get throw.
        if (position >= items.size()) {
            com.zensalin.callrecorder.common.Logger.log("RecordedCallsAdapter", "exception: position=" + position + ", size=" + items.size());
            return;
        }
        final VideoCallRecord item = items.get(position);
        VideoCallHolder holder = (VideoCallHolder) view.getTag();

        // Handlers are replaced on every bind, so a recycled row reports its latest position and
        // item.
        holder.reminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onReminderClick(position, item);
            }
        });

        holder.trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onTrashClick(position, item);
            }
        });

        // The call button dials by itself with ACTION_CALL instead of going through the listener,
        // after closing open swipe rows. A null or empty number does nothing, and any exception,
        // including a SecurityException when the call permission is missing, is only printed.
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAllItems();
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

        // The note area is shown by default and hidden below only while the player row is shown,
        // so the two never appear together.
        holder.noteLayout.setVisibility(View.VISIBLE);
        // Every use of progressView is guarded, so a row without one still binds.
        if (holder.progressView != null) {
            holder.progressView.updatePlayIcon(item.isPlaying());
        }

        if (item.isPlayerShown() && holder.progressView != null) {
            holder.progressView.setVisibility(View.VISIBLE);
            holder.noteLayout.setVisibility(View.GONE);
        } else if (holder.progressView != null) {
            holder.progressView.setVisibility(View.GONE);
            holder.progressView.updatePlayIcon(true);
        }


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
                    listener.onRestoreClick(position, item);
            }
        });

        // Only the exact string OUTGOING_CALL gets the outgoing icon; a null or any other source
        // app shows the incoming icon.
        if (item.getSourceApp() != null && item.getSourceApp().equals("OUTGOING_CALL")) {
            holder.directionView.setImageResource(R.drawable.ic_outgoing_call);
        } else {
            holder.directionView.setImageResource(R.drawable.ic_incoming_call);
        }
        if (item.isChecked()) {
            holder.checkedView.setVisibility(View.VISIBLE);
        } else {
            holder.checkedView.setVisibility(View.GONE);
        }

        // The sync icon marks an upload status of uploaded in any letter case; null or any other
        // value hides it.
        if (item.getUploadStatus() != null && item.getUploadStatus().equalsIgnoreCase("uploaded")) {
            holder.syncIcon.setVisibility(View.VISIBLE);
        } else {
            holder.syncIcon.setVisibility(View.GONE);
        }

        holder.timeView.setText(DateUtils.formatTime(item.getTimestamp(), use24HourFormat));

        View divider = null;
        TextView headerView = null;
        // A true isHeader marks the row that opens a day and shows its date label. Both branches
        // reset the header and divider because views are recycled.
        if (item.isHeader()) {
            headerView = holder.headerView;
            headerView.setVisibility(View.VISIBLE);
            headerView.setText(DateUtils.getRelativeDayLabel(context, item.getTimestamp()));
            divider = holder.dividerView;
            // The first row has no divider above its header; later headers get one.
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

        // The duration in milliseconds is divided by 1,000 and truncated before formatting. For
        // example, 95,400 becomes 95.
        holder.durationView.setText(DateUtils.formatDuration((int) (item.getDuration() / 1_000)));

        // Every row shows the thumbnail view here, and the text avatar is always hidden.
        holder.avatarView.setVisibility(View.VISIBLE);
        holder.textAvatarView.setVisibility(View.GONE);
        try {
            // The thumbnail comes from the record's file under CallRecordUtils.getVideoDir(),
            // loaded through the shared Picasso. A null file name makes new File throw
            // NullPointerException, which the catch turns into the default video image.
            RequestCreator requestCreator = picasso.load(com.quabetor.library.util.FileUtils.getFileUri(context, new File(CallRecordUtils.getVideoDir(), item.getFileName())));
            requestCreator.error(R.drawable.video_default_image);
            requestCreator.placeholder(R.drawable.video_default_image);
            requestCreator.into(holder.avatarView);
        } catch (Exception e) {
            e.printStackTrace();
            holder.avatarView.setImageResource(R.drawable.video_default_image);
        }
        // Shows the call app's name when the number (or, without one, the file key) starts with it.
        if ((item.getPhoneNumber() == null || item.getPhoneNumber().length() < 1)
                && item.getFileName() != null && item.getFileName().length() > 0) {
            // With no number, the file name is checked instead. Apps are tried in list order and
            // the first whose appName is a prefix wins, so an earlier shorter name beats a later,
            // longer one that starts with it. With no match, phoneView keeps the text set above.
            String phone = item.getFileName();
            for (CallAppInfo callApp : CallAppInfo.apps) {
                if (phone.startsWith(callApp.appName)) {
                    holder.phoneView.setText(callApp.appName);
                    break;
                }
            }
        } else if (item.getPhoneNumber() != null && item.getPhoneNumber().length() > 0) {
            // Applies the same prefix test to the number itself, replacing the shown number with
            // the app's name when one matches.
            for (CallAppInfo callApp : CallAppInfo.apps) {
                if (item.getPhoneNumber().startsWith(callApp.appName)) {
                    holder.phoneView.setText(callApp.appName);
                    break;
                }
            }
        }
        // Fires on each bind of the last row, and never for a one-item list; with 8 items, it
        // fires whenever position 7 is bound.
        if (endListener != null && position > 0 && position == items.size() - 1) {
            endListener.onLastItemShown(position);
        }

    }

    @Override
    public View generateView(final int position, ViewGroup parent) {
        // Rows use their own layout. The duration view is shown here, and the other views keep
        // their layout state until fillValues binds them.
        View view = inflater.inflate(R.layout.item_video_call_home, null);
        SwipeLayout swipeLayout = view.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // LayDown keeps the hidden actions still under the sliding row; a drag from the right edge
        // reveals the child tagged Bottom2.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewWithTag("Bottom2"));

        final VideoCallHolder holder = new VideoCallHolder();

        holder.messageView = view.findViewById(R.id.messageView);
        holder.reminderButton = view.findViewById(R.id.reminder);
        holder.trashButton = view.findViewById(R.id.trash);
        holder.editButton = view.findViewById(R.id.edit);
        holder.callButton = view.findViewById(R.id.call);
        holder.editButton.setVisibility(View.VISIBLE);
        holder.timeView = view.findViewById(R.id.timeView);
        holder.phoneView = view.findViewById(R.id.phoneView);
        holder.durationView = view.findViewById(R.id.durationView);
        holder.durationView.setVisibility(View.VISIBLE);
        holder.itemLayout = view.findViewById(R.id.itemLayout);
        holder.nameView = view.findViewById(R.id.nameView);
        holder.noteLayout = view.findViewById(R.id.noteLayout);
        holder.checkedView = view.findViewById(R.id.checkedView);
        holder.headerView = view.findViewById(R.id.headerView);
        holder.directionView = view.findViewById(R.id.directionView);
        holder.dividerView = view.findViewById(R.id.dividerView);
        holder.restoreButton = view.findViewById(R.id.restore);
        holder.syncIcon = view.findViewById(R.id.syncIcon);
        holder.avatarView = view.findViewById(R.id.avatarView);
        holder.textAvatarView = view.findViewById(R.id.textAvatarView);
        // There is no else branch, so rows generated while hideActions is false keep the layout's
        // visibility for reminder, call and restore, with edit made visible above.
        if (hideActions) {
            holder.reminderButton.setVisibility(View.GONE);
            holder.editButton.setVisibility(View.GONE);
            holder.callButton.setVisibility(View.GONE);
            holder.restoreButton.setVisibility(View.VISIBLE);
        }

        // fillValues depends on this tag to find the holder.
        view.setTag(holder);
        return view;
    }

    /**
     * Empties the caller's own list, refreshes, and closes any open swipe row.
     */
    public void clearItems() {
        if (items != null)
            items.clear();
        notifyDataSetChanged();

        closeAllItems();
    }

    @Override
    public int getCount() {
        // Reads the caller's list directly, so outside changes show up in the count but reach the
        // screen only after notifyDataSetChanged.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position-based ids change whenever rows are removed or the list is reordered.
        return position;
    }

    /**
     * Headers are re-marked only when the removed row was one; the order of the list is not
     * changed.
     */
    public void removeItem(RecordedCall item) {
        if (items != null)
            items.remove(item);

        if (item.isHeader()) {
            com.zensalin.callrecorder.adapter.RecordedCallsAdapter.markDateHeaders(items);
        }
        notifyDataSetChanged();

        closeAllItems();
    }

    public void setEndListener(LastItemListener listener) {
        endListener = listener;
    }

    /**
     * Holds child views looked up once per row in generateView and reused on each bind.
     */
    private class VideoCallHolder {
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
        ImageView directionView;
        ImageView avatarView;
        ImageView textAvatarView;
        PlayerView progressView;
        View syncIcon;
    }

    /**
     * Receives the last row's position each time it is bound while the list has more than one
     * item.
     */
    public interface LastItemListener {
        void onLastItemShown(int position);
    }

    /**
     * Has no call callback, because the call button dials directly in fillValues.
     */
    public interface VideoCallListener {
        void onRestoreClick(int position, VideoCallRecord item);

        void onItemLongClick(int position, VideoCallRecord item);

        void onReminderClick(int position, VideoCallRecord item);

        void onTrashClick(int position, VideoCallRecord item);

        void onItemClick(int position, VideoCallRecord call);

        void onEditClick(int position, VideoCallRecord item);
    }
}
