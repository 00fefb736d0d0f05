/*
 * Binds FileItem objects to rows inflated from the item_file layout. getView reuses recycled row
 * views and caches their child views in a ViewHolder stored as the view's tag. It then fills the
 * thumbnail through FileUtils.loadImage, and the name and size text from the item.
 */
package com.quabetor.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.quabetor.library.model.FileItem;
import com.quabetor.library.util.FileUtils;

import java.util.List;

public class FileItemAdapter extends ArrayAdapter<FileItem> {

    private LayoutInflater inflater;
    private List<FileItem> items;

    public FileItemAdapter(Context context, List<FileItem> objects) {
        super(context, R.layout.item_file, objects);
        inflater = LayoutInflater.from(context);
        items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated without attaching it to the parent, because the adapter view
        // attaches it itself; a recycled row already carries its holder in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_file, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = convertView.findViewById(R.id.thumbnailImageView);
            holder.nameView = convertView.findViewById(R.id.nameTextView);
            holder.sizeView = convertView.findViewById(R.id.fileSizeView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FileItem item = getItem(position);

        // Clearing first keeps a recycled row from showing the previous item's picture while the
        // new one loads, or at all when the path is null or too short for loadImage to act on.
        holder.thumbnail.setImageDrawable(null);
        FileUtils.loadImage(getContext(), holder.thumbnail, item.getThumbnailPath());
        holder.nameView.setText(item.getName());
        String sizeText = item.getSizeText();
        // Directories and items without a file give an empty size, so the view is set to GONE and
        // its layout space collapses.
        if (sizeText != null && sizeText.length() > 0) {
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.sizeView.setText(sizeText);
        } else {
            holder.sizeView.setVisibility(View.GONE);
            holder.sizeView.setText("");
        }

        return convertView;
    }

    private class ViewHolder {

        ImageView thumbnail;
        TextView nameView;
        TextView sizeView;
    }

}
