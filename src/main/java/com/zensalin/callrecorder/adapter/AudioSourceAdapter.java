/*
 * Lists the MediaRecorder audio sources a user can pick and shows each source's name in a row from
 * item_audio_source. The static getAudioSources builds a new array on every call. It reads the
 * first label through CallRecorderApp.getAppContext(), so that context must be set before the
 * adapter or the array is created.
 */
package com.zensalin.callrecorder.adapter;

import android.content.Context;
import android.media.MediaRecorder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.model.IdNamePair;

public class AudioSourceAdapter extends ArrayAdapter<IdNamePair> {

    private LayoutInflater inflater;

    public AudioSourceAdapter(Context context) {
        super(context, R.layout.item_audio_source, getAudioSources());
        inflater = LayoutInflater.from(context);
    }

    /**
     * Positions 0 and 2 both carry VOICE_CALL and differ only in their label: the localized
     * "automatic" text in upper case versus "VOICE_CALL". Code that maps a selection back to an
     * entry by id cannot tell them apart; only the position does.
     */
    public static IdNamePair[] getAudioSources() {
        return new IdNamePair[]{
                new IdNamePair(MediaRecorder.AudioSource.VOICE_CALL, CallRecorderApp.getAppContext().getString(R.string.automatic).toUpperCase()),
                new IdNamePair(MediaRecorder.AudioSource.MIC, "MIC"),
                new IdNamePair(MediaRecorder.AudioSource.VOICE_CALL, "VOICE_CALL"),
                new IdNamePair(MediaRecorder.AudioSource.VOICE_COMMUNICATION, "VOICE_COMMUNICATION"),
                new IdNamePair(MediaRecorder.AudioSource.VOICE_UPLINK, "VOICE_UPLINK"),
                new IdNamePair(MediaRecorder.AudioSource.CAMCORDER, "CAMCORDER"),
                new IdNamePair(MediaRecorder.AudioSource.VOICE_RECOGNITION, "VOICE_RECOGNITION"),
                new IdNamePair(MediaRecorder.AudioSource.VOICE_DOWNLINK, "VOICE_DOWNLINK")};
    }

    private class SourceViewHolder {
        TextView label;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SourceViewHolder holder;
        // A row is inflated only when nothing can be recycled. The holder kept in the tag lets a
        // reused row skip the view lookup.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_audio_source, parent, false);
            holder = new SourceViewHolder();
            holder.label = convertView.findViewById(R.id.textView);
            convertView.setTag(holder);
        } else {
            holder = (SourceViewHolder) convertView.getTag();
        }
        IdNamePair item = getItem(position);
        holder.label.setText(item.name);
        return convertView;
    }
}
