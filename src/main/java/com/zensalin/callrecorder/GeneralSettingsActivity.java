/*
 * Each setting row opens a DialogUtils chooser, and the chooser's callback writes the choice at
 * once, either through SettingsFragment's static setters or straight into "SettingsPref". There is
 * no save step, and cancelling a dialog changes nothing. The five check boxes go through
 * bindOption, which shows each stored value and writes every toggle back under the same key.
 */
package com.zensalin.callrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.model.ContactEntry;
import com.zensalin.callrecorder.model.IdNamePair;
import com.zensalin.callrecorder.ui.SettingsFragment;
import com.zensalin.callrecorder.utils.DialogUtils;

/**
 * The general settings behind SettingsFragment's general button: the recording source and format,
 * auto-deletion of old recordings, the launcher number, and the on/off options that SettingsFragment
 * reads from "SettingsPref".
 */
public class GeneralSettingsActivity extends Activity {
    /**
     * Opened in onCreate before any row or box is bound. The audio format, the encoder and the
     * check-box values are written to it directly.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);
        prefs = getSharedPreferences("SettingsPref", Context.MODE_PRIVATE);

        findViewById(R.id.audioSourceView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showAudioSourceChooser(GeneralSettingsActivity.this, new DialogUtils.ItemChoiceCallback() {
                    @Override
                    public void onItemSelected(IdNamePair item) {
                        // The audio source is stored per file type. With mp3 chosen it goes to the
                        // mp3 setting; with any other type, or none (null never equals "mp3"), it
                        // goes to the 3gp one.
                        if ("mp3".equals(SettingsFragment.getFileType(GeneralSettingsActivity.this))) {
                            SettingsFragment.setMp3AudioSource(GeneralSettingsActivity.this, item.id);
                        } else {
                            SettingsFragment.set3gpAudioSource(GeneralSettingsActivity.this, item.id);
                        }
                    }

                    // Cancelling leaves the stored source as it was, and the same holds for the
                    // other dialogs below.
                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
        findViewById(R.id.audioFormatView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showAudioFormatChooser(GeneralSettingsActivity.this, new DialogUtils.ContactChoiceCallback() {
                    @Override
                    public void onItemSelected(ContactEntry item) {
                        // The output format and the encoder come from the same chosen entry and
                        // are stored together, so they always match. apply writes them in the
                        // background.
                        prefs.edit().putInt("audioFormat", item.outputFormat)
                                .putInt("audioEncoder", item.audioEncoder).apply();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
        findViewById(R.id.deletedCallsView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showDayChooser(GeneralSettingsActivity.this, new DialogUtils.NumberCallback() {
                    @Override
                    public void onSelected(Integer number) {
                        // Stores the day count from the chooser through SettingsFragment, which
                        // holds the auto-deletion period.
                        SettingsFragment.setDeletedCallsPeriod(GeneralSettingsActivity.this, number);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
        findViewById(R.id.launcherNumberView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the choosers above, createPhoneNumberDialog returns the dialog, so show()
                // must be called here.
                DialogUtils.createPhoneNumberDialog(GeneralSettingsActivity.this, new DialogUtils.PhoneNumberCallback() {
                    @Override
                    public void onPhoneEntered(String phone) {
                        // The entered text is stored as given, and its format is not checked here.
                        SettingsFragment.setLauncherNumber(GeneralSettingsActivity.this, phone);
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show();
            }
        });
        bindOption(R.id.shakeToRecordBox, "shakeToRecord");
        bindOption(R.id.format12hBox, "format12h");
        bindOption(R.id.hideLatestNoteBox, "hideLatestNote");
        bindOption(R.id.turnOnSpeakerBox, "turnOnSpeaker");
        bindOption(R.id.noiseSuppressBox, "noiseSuppress");
    }

    /**
     * A box whose key was never written starts unchecked. The stored value is set before the
     * listener is attached, so loading it does not write it straight back.
     */
    private void bindOption(int boxId, final String key) {
        CheckBox box = findViewById(boxId);
        box.setChecked(prefs.getBoolean(key, false));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is written under the key the box was read from, so SettingsFragment
                // sees the same value the box shows.
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}
