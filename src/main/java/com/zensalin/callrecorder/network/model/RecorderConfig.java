package com.zensalin.callrecorder.network.model;

import android.content.Context;

import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.ui.SettingsFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recording setup (file type, MP3 setup, audio source) and on how many devices of a model it was
 * reported to work.
 */
public class RecorderConfig {
    public String fileType;
    public int mp3Config;
    public int audioSource;
    public int verifiedCount;

    /**
     * The setup this device uses now.
     */
    static RecorderConfig current(Context context) {
        RecorderConfig config = new RecorderConfig();
        config.fileType = SettingsFragment.getFileType(context);
        config.mp3Config = SettingsFragment.getMp3Config(context);
        config.audioSource = "mp3".equals(config.fileType) ? SettingsFragment.getMp3AudioSource(context)
                : SettingsFragment.get3gpAudioSource(context);
        return config;
    }

    /**
     * Makes the app record with this setup.
     */
    public static void apply(RecorderConfig config) {
        Context context = CallRecorderApp.getAppContext();
        context.getSharedPreferences("SettingsPref", Context.MODE_PRIVATE).edit()
                .putString("fileType", config.fileType).putInt("mp3Config", config.mp3Config).commit();
        if ("mp3".equals(config.fileType)) {
            SettingsFragment.setMp3AudioSource(context, config.audioSource);
        } else {
            SettingsFragment.set3gpAudioSource(context, config.audioSource);
        }
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("fileType", fileType).put("mp3Config", mp3Config)
                .put("audioSource", audioSource).put("verifiedCount", verifiedCount);
    }

    static RecorderConfig fromJson(JSONObject json) {
        RecorderConfig config = new RecorderConfig();
        config.fileType = json.optString("fileType", "3gp");
        config.mp3Config = json.optInt("mp3Config");
        config.audioSource = json.optInt("audioSource");
        config.verifiedCount = json.optInt("verifiedCount");
        return config;
    }

    @Override
    public String toString() {
        return fileType + "/" + mp3Config + "/" + audioSource + " x" + verifiedCount;
    }
}
