/*
 * Shows each NamedCount as a row whose text is its name. The row's left drawable is a checked or
 * unchecked radio image, chosen from the item's checked flag. The selection state lives only in
 * the items, and each bind reads it again.
 */
package com.zensalin.callrecorder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.model.NamedCount;

public class NumberChoiceAdapter extends ArrayAdapter<NamedCount> {

    private LayoutInflater inflater;

    /**
     * ArrayAdapter wraps an array in a fixed-size list, so add or remove on this adapter throws
     * UnsupportedOperationException.
     */
    public NumberChoiceAdapter(Context context, NamedCount[] dataSet) {
        super(context, R.layout.item_choose_number, dataSet);
        inflater = LayoutInflater.from(context);
    }

    private class NumberViewHolder {
        TextView radioButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NumberViewHolder holder;
        // A row is inflated only when there is no recycled view. The holder in the tag gives
        // direct access to the text view afterwards.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_choose_number, parent, false);
            holder = new NumberViewHolder();
            holder.radioButton = convertView.findViewById(R.id.radioButton);
            convertView.setTag(holder);
        } else {
            holder = (NumberViewHolder) convertView.getTag();
        }
        NamedCount item = getItem(position);
        holder.radioButton.setText(item.name);
        // Both branches set the drawable, so a recycled row never keeps the previous item's radio
        // image.
        if (item.checked) {
            holder.radioButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkedradiobutton, 0, 0, 0);
        } else {
            holder.radioButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unchekedradiobutton, 0, 0, 0);
        }
        return convertView;
    }
}
