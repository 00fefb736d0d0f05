/*
 * Shows a list of CallFlags entries as swipeable rows, each with a name, a number and a trash
 * button revealed by dragging the row from its right edge. The list passed in is held directly, so
 * removeItem changes the caller's list too, and getCount and getItem read it on every call. A
 * trash click only reports the row's position and entry to the ItemClickListener; taking the entry
 * out is left to a call to removeItem.
 */
package com.zensalin.callrecorder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.model.CallFlags;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.List;

public class HidePopupAdapter extends BaseSwipeAdapter {

    private List<CallFlags> contacts;
    private ItemClickListener listener;
    private LayoutInflater inflater;

    public HidePopupAdapter(Context context, List<CallFlags> contacts, ItemClickListener listener) {
        this.contacts = contacts;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * Removes by equals, so with duplicates only the first matching entry goes.
     * notifyDataSetChanged rebinds the rows and refreshes each row's captured position.
     * closeAllItems then shuts any swiped-open row, so a revealed trash button does not stay open
     * over a row that now shows another entry.
     */
    public void removeItem(CallFlags callFlags) {
        contacts.remove(callFlags);
        notifyDataSetChanged();
        closeAllItems();
    }

    @Override
    public void fillValues(final int position, View view) {
        final CallFlags flags = contacts.get(position);
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // position and flags are captured at bind time and stay correct only because each list
        // change here is followed by notifyDataSetChanged.
        viewHolder.trashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(position, flags);
                }
            }
        });

        viewHolder.nameView.setText(flags.getName());
        viewHolder.phoneView.setText(flags.getNumber());
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_hide_popup_settings, null);
        SwipeLayout swipeLayout = view.findViewById(R.id.swipe);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // The child tagged "Bottom2" in the inflated layout is the panel exposed when the row is
        // dragged from the right.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewWithTag("Bottom2"));

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.trashView = view.findViewById(R.id.trash);
        viewHolder.nameView = view.findViewById(R.id.displayNameView);
        viewHolder.phoneView = view.findViewById(R.id.phoneView);

        view.findViewById(R.id.itemLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swallow clicks on the row itself
            }
        });

        view.setTag(viewHolder);
        return view;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id does not follow its entry after a removal.
        return position;
    }

    private class ViewHolder {
        View trashView;
        TextView nameView;
        TextView phoneView;
    }

    public interface ItemClickListener {
        void onItemClick(int position, CallFlags flags);
    }

}
