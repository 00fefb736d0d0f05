/*
 * Backs a swipeable list of call comments on a swipe library's base adapter. The library builds
 * rows with generateView and binds data with fillValues. Rows reuse the call list layout and show
 * name, number, comment text and a date-time. The adapter keeps the caller's list object, so
 * getCount and removeItem work on that same list. A tap on the trash button revealed by a
 * right-edge drag is passed to the listener along with the position and the comment.
 */
package com.zensalin.callrecorder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.model.CallComment;
import com.zensalin.callrecorder.utils.DateUtils;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.Date;
import java.util.List;

public class RecordingAdapter extends BaseSwipeAdapter {

    private List<CallComment> items;
    private LayoutInflater inflater;
    private OnRecordingActionListener listener;

    public RecordingAdapter(Context context, List<CallComment> dataSet, OnRecordingActionListener listener) {
        this.items = dataSet;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Receives the position and comment of the row whose trash button was tapped. Removing the
     * item is up to the receiver, for example through removeItem.
     */
    public interface OnRecordingActionListener {
        void onItemAction(int position, CallComment item);
    }


    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public void fillValues(final int position, View convertView) {
        // Listeners are replaced on each bind because a reused row may now show another position.
        // The click reports the item captured at bind time.
        final CallComment item = items.get(position);
        // The holder was stored as the tag in generateView, so the cast assumes the row came from
        // there.
        RecordingViewHolder holder = (RecordingViewHolder) convertView.getTag();
        holder.trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemAction(position, item);
                }
            }
        });
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        holder.nameView.setText(item.getName());
        holder.phoneView.setText(item.getNumber());
        holder.messageView.setText(item.getComment());
        // A positive timestamp is shown as its date and time. Zero or a negative value shows the
        // current date-time instead, so a comment with timestamp 0 shows whatever time it was last
        // bound at, and that text changes on each rebind.
        if (item.getTimestamp() > 0) {
            holder.timeView.setText(DateUtils.formatDateTime(new Date(item.getTimestamp())));
        } else {
            holder.timeView.setText(DateUtils.getCurrentDateTime());
        }
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        // The row is inflated without a parent, so the root's XML layout parameters are not
        // applied.
        View view = inflater.inflate(R.layout.item_call_home, null);
        SwipeLayout swipeLayout = view.findViewById(R.id.swipe);
        // LayDown keeps the bottom view still while the surface slides. The view tagged "Bottom2"
        // is attached to the right edge and revealed by the drag.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewWithTag("Bottom2"));

        RecordingViewHolder holder = new RecordingViewHolder();
        SwipeLayout layout = view.findViewById(R.id.swipe);
        holder.trashButton = view.findViewById(R.id.trash);
        holder.reminderButton = view.findViewById(R.id.reminder);
        // The shared row layout's reminder and edit buttons are hidden, so only trash remains of
        // the three.
        holder.reminderButton.setVisibility(View.GONE);
        holder.editButton = view.findViewById(R.id.edit);
        holder.editButton.setVisibility(View.GONE);
        holder.timeView = view.findViewById(R.id.timeView);
        holder.phoneView = view.findViewById(R.id.phoneView);
        holder.messageView = view.findViewById(R.id.messageView);
        holder.itemLayout = view.findViewById(R.id.itemLayout);
        holder.nameView = view.findViewById(R.id.nameView);
        view.setTag(holder);
        return view;
    }

    private class RecordingViewHolder {
        TextView timeView;
        TextView phoneView;
        TextView messageView;
        View itemLayout;
        View trashButton;
        View reminderButton;
        View editButton;
        TextView nameView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Removes the first element equal to the item, refreshes the list, and closes every open swipe
     * row so no reused row stays revealed.
     */
    public void removeItem(CallComment item) {
        items.remove(item);
        notifyDataSetChanged();
        closeAllItems();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift when earlier items are removed.
        return position;
    }
}
