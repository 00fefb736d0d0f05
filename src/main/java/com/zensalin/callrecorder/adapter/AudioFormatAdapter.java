/*
 * Builds a fixed list of recording choices and shows each choice's label in a row inflated from
 * item_audio_source. Each choice pairs a MediaRecorder output format with an audio encoder and a
 * display label. The list is computed once, in the constructor, from the running SDK level.
 * Because of that, positions differ between devices: below Jelly Bean there are four entries, from
 * Jelly Bean there are seven, and from Lollipop there are eight.
 */
package com.zensalin.callrecorder.adapter;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.model.ContactEntry;

import java.util.ArrayList;
import java.util.List;

public class AudioFormatAdapter extends ArrayAdapter<ContactEntry> {

    private LayoutInflater inflater;

    public AudioFormatAdapter(Context context) {
        // The list comes from a static helper because instance members cannot be used inside the
        // argument list of the super call.
        super(context, R.layout.item_audio_source, createFormatList(context));
        inflater = LayoutInflater.from(context);
    }

    private static List<ContactEntry> createFormatList(Context context) {
        List<ContactEntry> items = new ArrayList<>();
        // Position 0 uses the localized default string in upper case as its label and pairs 3GPP
        // output with the AMR narrowband encoder.
        items.add(new ContactEntry(MediaRecorder.OutputFormat.THREE_GPP,
                MediaRecorder.AudioEncoder.AMR_NB,
                context.getString(R.string.default_val).toUpperCase()));
        items.add(new ContactEntry(MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.AudioEncoder.AAC, "MPEG_4"));
        items.add(new ContactEntry(MediaRecorder.OutputFormat.AMR_WB,
                MediaRecorder.AudioEncoder.AMR_WB, "AMR_WB"));
        items.add(new ContactEntry(MediaRecorder.OutputFormat.AMR_NB,
                MediaRecorder.AudioEncoder.AMR_NB, "AMR_NB"));

        // These three entries need API 16. All of them write AAC_ADTS output and differ only in
        // the encoder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            items.add(new ContactEntry(MediaRecorder.OutputFormat.AAC_ADTS,
                    MediaRecorder.AudioEncoder.AAC, "AAC"));
            items.add(new ContactEntry(MediaRecorder.OutputFormat.AAC_ADTS,
                    MediaRecorder.AudioEncoder.AAC_ELD, "AAC_ELD"));
            items.add(new ContactEntry(MediaRecorder.OutputFormat.AAC_ADTS,
                    MediaRecorder.AudioEncoder.HE_AAC, "HE_AAC"));
        }

        // Needs API 21 and always lands last, at position 7.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            items.add(new ContactEntry(MediaRecorder.OutputFormat.WEBM,
                    MediaRecorder.AudioEncoder.VORBIS, "VORBIS"));
        }
        return items;
    }

    private class FormatViewHolder {
        TextView label;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FormatViewHolder holder;
        // A row is inflated only when there is no recycled view. The holder stored as the view's
        // tag saves the findViewById lookup when the row is reused, which assumes recycled rows
        // were built here.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_audio_source, parent, false);
            holder = new FormatViewHolder();
            holder.label = convertView.findViewById(R.id.textView);
            convertView.setTag(holder);
        } else {
            holder = (FormatViewHolder) convertView.getTag();
        }
        ContactEntry item = getItem(position);
        holder.label.setText(item.label);
        return convertView;
    }
}
