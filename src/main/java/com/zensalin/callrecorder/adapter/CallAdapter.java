/*
 * Backs a swipeable list of call summaries on a swipe library's base adapter. The library calls
 * generateView to build a row and fillValues to bind a position's data into it. The adapter keeps
 * the caller's list object, so getCount reads its current size and removeItem changes that same
 * list. Dragging a row from its right edge reveals a trash button, and a tap on it is passed to
 * the listener with the position and the item.
 */
package com.zensalin.callrecorder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.model.CallSummary;
import com.zensalin.callrecorder.utils.DateUtils;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.List;

public class CallAdapter extends BaseSwipeAdapter {

    private List<CallSummary> items;
    private LayoutInflater inflater;
    private OnItemActionListener listener;

    public CallAdapter(Context context, List<CallSummary> dataSet, OnItemActionListener listener) {
        this.items = dataSet;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Receives the position and summary of the row whose trash button was tapped. The adapter
     * itself removes nothing on a tap.
     */
    public interface OnItemActionListener {
        void onItemAction(int position, CallSummary item);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public void fillValues(final int position, View convertView) {
        // Listeners are set again on every bind because rows are reused for other positions. The
        // position and item captured here are those current at bind time.
        final CallSummary item = items.get(position);
        // The tag was set in generateView, so this cast holds only for rows built there.
        CallViewHolder holder = (CallViewHolder) convertView.getTag();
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
        holder.messageView.setText(item.getTitle());
        // Only the date part of the event time is shown, via DateUtils.formatDate.
        holder.timeView.setText(DateUtils.formatDate(item.getEventTime()));
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        // The row is inflated with no parent, so layout parameters on the XML root are not
        // applied.
        View view = inflater.inflate(R.layout.item_call_home, null);
        SwipeLayout swipeLayout = view.findViewById(R.id.swipe);
        // In LayDown mode the bottom view stays fixed while the surface slides over it. The view
        // tagged "Bottom2" is the one revealed when dragging from the right edge.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewWithTag("Bottom2"));

        CallViewHolder holder = new CallViewHolder();
        SwipeLayout layout = view.findViewById(R.id.swipe);
        holder.trashButton = view.findViewById(R.id.trash);
        holder.reminderButton = view.findViewById(R.id.reminder);
        // The row layout is shared with other lists. Here the reminder and edit buttons are
        // hidden, so of the three buttons only trash shows.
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

    private class CallViewHolder {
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
     * List.remove(Object) drops the first element equal to the item. The adapter is then notified,
     * and all open swipe rows are closed so a reused row does not stay revealed for a different
     * item.
     */
    public void removeItem(CallSummary item) {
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
        // Ids are plain positions, so an item's id changes once an item before it is removed.
        return position;
    }
}
