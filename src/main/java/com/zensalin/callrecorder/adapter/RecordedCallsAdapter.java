/*
 * Binds RecordedCall items to swipeable rows showing time, name, number, duration, note,
 * direction, sync state, avatar and an optional day header. The swipe panel holds trash, reminder,
 * edit, restore and a direct-call button. Each button or row click is forwarded with the bound
 * position and call to the RecordedCallListener, and markDateHeaders decides which rows start a
 * new day. A shared PlaybackController, if set, gets a PlayerView for each generated row and is
 * pointed at the row being bound or clicked. setPlayer and setHideActions only affect rows
 * generated after they are called, so they belong before the list is first shown.
 */
package com.zensalin.callrecorder.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.m.CallAppInfo;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.player.PlaybackController;
import com.zensalin.callrecorder.player.PlayerView;
import com.zensalin.callrecorder.ui.SettingsFragment;
import com.zensalin.callrecorder.utils.DateUtils;
import com.zensalin.callrecorder.views.CircleImageView;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class RecordedCallsAdapter extends BaseSwipeAdapter {

    private final Context context;
    private List<RecordedCall> calls;
    private RecordedCallListener listener;
    private OnLastItemListener popupAdapter;
    private LayoutInflater inflater;
    private PlaybackController player;
    private boolean hideActions = false;
    /**
     * Read once in the constructor from SettingsFragment.isFormat12h and passed to
     * DateUtils.formatTime for every row, so a later change to that setting is not seen by this
     * instance.
     */
    private boolean is24Hour = false;

    public RecordedCallsAdapter(Context context, List<RecordedCall> calls, RecordedCallListener listener) {
        this.calls = calls;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        is24Hour = SettingsFragment.isFormat12h(context);
    }


    /**
     * Marks the first call of each day as a header and expects the calls ordered newest first. The
     * first call is always a header, and each later call becomes one when its timestamp is before
     * the start of the day of the last header. Example: D 15:00, D 09:00, D-1 20:00 gives headers
     * on the first and third only. 09:00 is not before the start of day D, but D-1 20:00 is.
     */
    public static void markDateHeaders(List<? extends RecordedCall> calls) {
        for (RecordedCall call : calls) {
            // All flags are cleared first, so headers left from an earlier order or from a removed
            // call do not survive.
            call.setHeader(false);
        }

        if (calls != null && calls.size() > 0) {
            calls.get(0).setHeader(true);

            long lastTimestamp = DateUtils.getStartOfDay(calls.get(0).getTimestamp());
            for (int i = 1; i < calls.size(); i++) {
                RecordedCall callItem = calls.get(i);
                if (callItem.getTimestamp() < lastTimestamp) {
                    callItem.setHeader(true);
                    lastTimestamp = DateUtils.getStartOfDay(callItem.getTimestamp());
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
        // A position past the end is logged and the row is left as it was, rather than letting
        // calls.get throw.
        if (position >= calls.size()) {
            Logger.error("RecordedCallsAdapter", "exception: position=" + position + ", size=" + calls.size());
            return;
        }

        final RecordedCall call = calls.get(position);
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // The click handlers capture position and call at bind time. They stay correct only while
        // each list change is followed by notifyDataSetChanged, as clear and removeCall do.
        viewHolder.trashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTrashClick(position, call);
                }
            }
        });

        viewHolder.reminderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onReminderClick(position, call);
                }
            }
        });

        viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the swiped-open row first, so it shuts even when there is no number to
                // dial. ACTION_CALL dials at once and throws SecurityException without the
                // CALL_PHONE permission. That exception and any other failure are printed, and the
                // click does nothing more.
                closeAllItems();
                if (call.getPhoneNumber() == null) return;
                if (call.getPhoneNumber().length() <= 0) return;
                try {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + call.getPhoneNumber()));
                    context.startActivity(callIntent);
                } catch (SecurityException se) {
                    se.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Reset on every bind because rows are recycled. A playerShown row below swaps the note for
        // the player.
        viewHolder.noteLayout.setVisibility(View.VISIBLE);
        if (viewHolder.playerView != null) {
            // Rows that are not playerShown are set back to true in the else branch below, so this
            // value only lasts for playerShown rows.
            viewHolder.playerView.updatePlayIcon(call.isPlaying());
        }

        // Only playerShown rows show the inline player, and the shared player is attached to the row
        // being bound.
        if (call.isPlayerShown() && player != null && viewHolder.playerView != null) {
            viewHolder.playerView.setVisibility(View.VISIBLE);
            viewHolder.noteLayout.setVisibility(View.GONE);
            player.setPlayerView(viewHolder.playerView);
        } else if (viewHolder.playerView != null) {
            viewHolder.playerView.setVisibility(View.GONE);
            viewHolder.playerView.updatePlayIcon(true);
        }

        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    // Points the shared player at this row's view before the listener runs, so
                    // anything the listener then does with the player uses the clicked row's view.
                    player.setPlayerView(viewHolder.playerView);
                }
                if (listener != null) {
                    listener.onItemClick(position, call);
                }
            }
        });

        viewHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    // The long press is consumed only when a listener is there to handle it.
                    listener.onItemLongClick(position, call);
                    return true;
                }
                return false;
            }
        });

        viewHolder.editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onEditClick(position, call);
                }
            }
        });

        viewHolder.restoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onRestoreClick(position, call);
                }
            }
        });

        // Set icon
        if (call.getSourceApp() != null && call.getSourceApp().equals("OUTGOING_CALL")) {
            viewHolder.directionView.setImageResource(R.drawable.ic_outgoing_call);
        } else {
            // Any source value other than "OUTGOING_CALL", null included, gets the incoming icon.
            viewHolder.directionView.setImageResource(R.drawable.ic_incoming_call);
        }

        if (call.isChecked()) {
            viewHolder.checkedView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkedView.setVisibility(View.GONE);
        }

        // Compared case-insensitively; a null status hides the icon.
        if (call.getSyncStatus() != null && call.getSyncStatus().equalsIgnoreCase("uploaded")) {
            viewHolder.syncIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.syncIcon.setVisibility(View.GONE);
        }

        viewHolder.timeView.setText(DateUtils.formatTime(call.getTimestamp(), is24Hour));

        if (call.isHeader()) {
            viewHolder.headerView.setVisibility(View.VISIBLE);
            viewHolder.headerView.setText(DateUtils.getRelativeDayLabel(context, call.getTimestamp()));
            // Header rows also show the divider, except the header at the top of the list.
            if (position > 0) {
                viewHolder.dividerView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dividerView.setVisibility(View.GONE);
            }
        } else {
            viewHolder.headerView.setVisibility(View.GONE);
            viewHolder.dividerView.setVisibility(View.GONE);
        }

        viewHolder.messageView.setText(call.getNote());
        viewHolder.nameView.setText(call.getName());
        viewHolder.phoneView.setText(call.getNumber());
        // The call length is divided by 1000 and truncated before formatting, e.g. 95500 gives 95.
        viewHolder.durationView.setText(DateUtils.formatDuration((int) (call.getCallLength() / 1000)));

        // A contact label longer than one character is treated as an image URI and loaded by
        // Picasso, with the default avatar as placeholder and on load error. A parse or request
        // failure sets the default avatar directly. Without such a label the call's own avatar
        // drawable is shown in textAvatarView, and failing that the default avatar.
        if (call.getContactLabel() != null && call.getContactLabel().length() > 1) {
            viewHolder.avatarView.setVisibility(View.VISIBLE);
            viewHolder.textAvatarView.setVisibility(View.GONE);
            try {
                Uri uri = Uri.parse(call.getContactLabel());
                RequestCreator requestCreator = Picasso.get().load(uri);
                requestCreator.error(R.drawable.ic_no_avatar);
                requestCreator.placeholder(R.drawable.ic_no_avatar);
                requestCreator.into(viewHolder.avatarView);
            } catch (Exception e) {
                e.printStackTrace();
                viewHolder.avatarView.setImageResource(R.drawable.ic_no_avatar);
            }
        } else if (call.getAvatar() != null) {
            viewHolder.textAvatarView.setImageDrawable(call.getAvatar());
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.textAvatarView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.avatarView.setImageResource(R.drawable.ic_no_avatar);
            viewHolder.avatarView.setVisibility(View.VISIBLE);
            viewHolder.textAvatarView.setVisibility(View.GONE);
        }

        // The first entry of CallAppInfo.apps whose appName prefixes the file name (or, below,
        // the number) replaces the phone text. List order therefore decides overlapping prefixes.
        if ((call.getNumber() == null || call.getNumber().length() < 1) && call.getFileName() != null && call.getFileName().length() > 0) {
            // The file name is the lookup key only when the number is missing or empty.
            String lookUpKey = call.getFileName();
            for (CallAppInfo appInfo : CallAppInfo.apps) {
                if (lookUpKey.startsWith(appInfo.appName)) {
                    viewHolder.phoneView.setText(appInfo.appName);
                    break;
                }
            }
        } else if (call.getNumber() != null && call.getNumber().length() > 0) {
            for (CallAppInfo appInfo : CallAppInfo.apps) {
                if (call.getNumber().startsWith(appInfo.appName)) {
                    viewHolder.phoneView.setText(appInfo.appName);
                    break;
                }
            }
        }

        // Fires every time the last row is bound in a list of two or more calls, so the listener
        // can be called more than once for the same position as that row is rebound.
        if (popupAdapter != null && position > 0 && position == calls.size() - 1) {
            popupAdapter.onLastItemBound(position);
        }
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        // Inflated without a parent, so the root's layout parameters from the XML are not applied
        // here.
        View view = inflater.inflate(R.layout.item_call_home, null);
        SwipeLayout swipeLayout = view.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // The child tagged "Bottom2" is the action panel revealed by dragging the row from its
        // right edge.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewWithTag("Bottom2"));

        ViewHolder viewHolder = new ViewHolder();
        SwipeLayout swipeItem = view.findViewById(R.id.swipe);
        viewHolder.messageView = view.findViewById(R.id.messageView);
        viewHolder.trashView = view.findViewById(R.id.trash);
        viewHolder.reminderView = view.findViewById(R.id.reminder);
        viewHolder.editView = view.findViewById(R.id.edit);
        viewHolder.callButton = view.findViewById(R.id.call);
        viewHolder.editView.setVisibility(View.VISIBLE);
        viewHolder.timeView = view.findViewById(R.id.timeView);
        viewHolder.phoneView = view.findViewById(R.id.phoneView);
        viewHolder.durationView = view.findViewById(R.id.durationView);
        viewHolder.durationView.setVisibility(View.VISIBLE);
        viewHolder.itemLayout = view.findViewById(R.id.itemLayout);
        viewHolder.nameView = view.findViewById(R.id.nameView);
        viewHolder.noteLayout = view.findViewById(R.id.noteLayout);
        viewHolder.checkedView = view.findViewById(R.id.checkedView);
        viewHolder.headerView = view.findViewById(R.id.headerView);
        viewHolder.directionView = view.findViewById(R.id.directionView);
        viewHolder.dividerView = view.findViewById(R.id.dividerView);
        viewHolder.restoreView = view.findViewById(R.id.restore);
        viewHolder.syncIcon = view.findViewById(R.id.syncIcon);

        viewHolder.avatarView = view.findViewById(R.id.avatarView);
        viewHolder.textAvatarView = view.findViewById(R.id.textAvatarView);

        // hideActions is read once per generated row. With it on, the reminder, edit and call
        // buttons are hidden, restore is shown and no player view is created.
        if (hideActions) {
            viewHolder.reminderView.setVisibility(View.GONE);
            viewHolder.editView.setVisibility(View.GONE);
            viewHolder.callButton.setVisibility(View.GONE);
            viewHolder.restoreView.setVisibility(View.VISIBLE);
        } else if (player != null) {
            viewHolder.playerView = player.createPlayerView();
            // The player view is kept in the holder even when it is not initialized. Only an
            // initialized one is added to the row's frame layout, at full width and pinned to the
            // top.
            if (viewHolder.playerView.isInitialized()) {
                FrameLayout frameLayout = view.findViewById(R.id.frameLayout);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
                frameLayout.addView(viewHolder.playerView, params);
            }
        }

        view.setTag(viewHolder);
        return view;
    }

    @Override
    public int getCount() {
        return calls.size();
    }

    @Override
    public Object getItem(int position) {
        return calls.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id does not follow its call after a removal.
        return position;
    }

    public void clear() {
        if (calls != null) {
            calls.clear();
        }
        notifyDataSetChanged();
        closeAllItems();
    }

    /**
     * Removes by equals. When the removed call started a day, headers are recomputed so that the
     * next call of that day, if any, takes over the header. closeAllItems then shuts any
     * swiped-open row so that it does not stay open over a different call.
     */
    public void removeCall(final RecordedCall call) {
        if (calls != null) {
            calls.remove(call);
        }

        if (call.isHeader()) markDateHeaders(calls);

        notifyDataSetChanged();
        closeAllItems();
    }

    /**
     * Rows already generated keep the player view they have or lack; only rows generated
     * afterwards get one.
     */
    public void setPlayer(PlaybackController player) {
        this.player = player;
    }

    public void setHideActions(boolean hideActions) {
        this.hideActions = hideActions;
    }

    public void setPopupAdapter(OnLastItemListener popupAdapter) {
        this.popupAdapter = popupAdapter;
    }

    public interface OnLastItemListener {
        void onLastItemBound(int position);
    }

    public interface RecordedCallListener {

        void onReminderClick(int position, RecordedCall call);

        void onTrashClick(int position, RecordedCall call);

        void onEditClick(int position, RecordedCall call);

        void onRestoreClick(int position, RecordedCall call);

        void onItemLongClick(int position, RecordedCall call);

        void onItemClick(int i, RecordedCall call);
    }

    private class ViewHolder {

        TextView messageView;
        TextView timeView;
        TextView phoneView;
        TextView durationView;
        TextView nameView;
        TextView headerView;
        View editView;
        View reminderView;
        View trashView;
        View itemLayout;
        View noteLayout;
        View checkedView;
        ImageView directionView;
        View dividerView;
        View restoreView;
        View callButton;
        View syncIcon;
        PlayerView playerView;

        CircleImageView avatarView;
        ImageView textAvatarView;

    }

}
