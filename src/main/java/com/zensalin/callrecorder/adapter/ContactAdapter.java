/*
 * Shows each ContactIdentity in the supplied list as a row with its name and phone number from
 * item_contact. Recycled rows are reused through a holder stored in the view's tag.
 */
package com.zensalin.callrecorder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.model.ContactIdentity;

import java.util.List;

public class ContactAdapter extends ArrayAdapter<ContactIdentity> {

    private LayoutInflater inflater;

    public ContactAdapter(Context context, List<ContactIdentity> dataSet) {
        super(context, R.layout.item_contact, dataSet);
        inflater = LayoutInflater.from(context);
    }

    private class ContactViewHolder {
        TextView nameView;
        TextView phoneView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        // A row is inflated only when there is no view to reuse. Otherwise the holder from the tag
        // supplies both text views without a new lookup.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact, parent, false);
            holder = new ContactViewHolder();
            holder.nameView = convertView.findViewById(R.id.nameView);
            holder.phoneView = convertView.findViewById(R.id.phoneView);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        // getItem reads from the list given to the constructor, so both text views are set on
        // every bind and never keep the previous row's text.
        ContactIdentity item = getItem(position);
        holder.nameView.setText(item.getName());
        holder.phoneView.setText(item.getNumber());
        return convertView;
    }
}
