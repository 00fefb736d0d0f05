/*
 * Builds the player panel in code: a waveform view, a seek bar, a right-aligned row with
 * play/pause and stop buttons, and an elapsed-time label. User actions go out through
 * PlayerControls, while the controller pushes progress, time and waveform data in through the
 * setters. Play state is kept in the play button's tag, where "play" means audio is playing and
 * the pause icon is shown. A tracking flag is raised while the seek bar is dragged, so that
 * outside progress updates hold off until the new position has been sent.
 */
package com.zensalin.callrecorder.player;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.utils.DateUtils;

public class PlayerView extends RelativeLayout {
    private WaveformView visualizer;
    private ImageView playButton, stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * Receives play, pause, seek and stop requests; it may be null, and every call site checks for
     * that.
     */
    private PlayerControls controls;
    /**
     * True from touch-down to release on the seek bar; others read it through isTracking.
     */
    private boolean tracking = false;
    /**
     * Set only when initViews runs to completion; after an exception, some child views may still
     * be null.
     */
    private boolean initialized = false;

    public PlayerView(Context context, PlayerControls controls) {
        super(context);
        this.controls = controls;
        initViews();
    }

    private void initViews() {
        try {
            this.setBackgroundColor(getResources().getColor(R.color.background_player_view));

            // visualizer
            visualizer = new WaveformView(getContext());
            visualizer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelSize(R.dimen.visualizer_height)));

            addView(visualizer);

            // seekbar
            seekBar = createSeekBar();

            addView(seekBar, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // buttons
            int debugControlButtonSize = getContext().getResources().getDimensionPixelSize(R.dimen.stop_button_margin);
            LinearLayout buttonsLayout = new LinearLayout(getContext());
            buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams buttonsLayoutLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            buttonsLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The stop_button_margin dimension serves as the row's right margin and as the time
            // label's top and left margins.
            buttonsLayoutLp.rightMargin = debugControlButtonSize;
            addView(buttonsLayout, buttonsLayoutLp);
            // - play
            playButton = new ImageView(getContext());
            // Starts with the pause icon and tag "play", so a new view reports isPlaying() true
            // before anything has played.
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag("play");
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles through setPlaying, which swaps the icon and sends the matching
                    // request to the controls.
                    setPlaying(!isPlaying());
                }
            });
            int controlButtonSize = getContext().getResources().getDimensionPixelSize(R.dimen.control_button_size);
            LinearLayout.LayoutParams playButtonLp = new LinearLayout.LayoutParams(controlButtonSize, controlButtonSize, Gravity.CENTER_VERTICAL);
            buttonsLayout.addView(playButton, playButtonLp);
            // - stop
            stopButton = new ImageView(getContext());
            stopButton.setImageResource(R.drawable.ic_stop);
            stopButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controls != null) {
                        controls.onStop();
                    }
                }
            });
            LinearLayout.LayoutParams stopButtonLp = new LinearLayout.LayoutParams(controlButtonSize, controlButtonSize, Gravity.CENTER_VERTICAL);
            stopButtonLp.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.play_button_margin);
            buttonsLayout.addView(stopButton, stopButtonLp);

            // time label
            timeView = new TextView(getContext());
            timeView.setTextColor(getResources().getColor(R.color.time_view_text_color));
            LayoutParams timeViewLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            timeViewLp.topMargin = debugControlButtonSize;
            timeViewLp.leftMargin = debugControlButtonSize;
            addView(timeView, timeViewLp);

            initialized = true;


        } catch (Exception e) {
            initialized = false;
            e.printStackTrace();
        }

    }

    private SeekBar createSeekBar() {
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        seekBar.setPadding(0, 0, 0, 0);
        // 100 is only the starting max; the controller replaces it with the track duration clamped
        // to 5000.
        seekBar.setMax(100);
        seekBar.setThumb(getContext().getResources().getDrawable(R.drawable.seekbar_thumb));
        seekBar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.seekbar_progress));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // set position
                if (controls != null) {
                    // Converts progress to a 0 to 1 fraction: progress 1250 of max 5000 gives
                    // 0.25.
                    float pos = (float) seekBar.getProgress() / seekBar.getMax();
                    controls.onSeek(pos);

                }

                // Cleared after onSeek, so progress ticks take over the bar again only once the
                // seek has been requested.
                tracking = false;

            }
        });

        return seekBar;
    }

    /**
     * Swaps the icon and tag, then sends onPlay or onPauseRequest; updatePlayIcon makes the same
     * icon change with no callback.
     */
    public void setPlaying(boolean playing) {

        if (playButton == null) {
            return;
        }

        if (!playing) {
            playButton.setImageResource(R.drawable.ic_play);
            playButton.setTag("pause");
            if (controls != null) {
                controls.onPauseRequest();
            }
        } else {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag("play");
            if (controls != null) {
                controls.onPlay();
            }
        }

    }

    public void updatePlayIcon(boolean playing) {
        if (playButton == null) {
            return;
        }

        if (!playing) {
            playButton.setImageResource(R.drawable.ic_play);
            playButton.setTag("pause");
        } else {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag("play");
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isPlaying() {
        if (playButton == null) {
            return false;
        }

        // State comes from the tag, not from the player, so it reflects the last button state set
        // on this view.
        return playButton.getTag() != null && playButton.getTag().equals("play");
    }

    /**
     * This and the accessors below use the child views with no null check, so they depend on
     * construction having succeeded (see isInitialized).
     */
    public int getMaxSeekBarProgress() {
        return seekBar.getMax();
    }


    public String getPassedTime() {
        return timeView.getText().toString();
    }

    public int getSeekBarProgress() {
        return seekBar.getProgress();
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * Clamps to 5000 and returns the max actually in effect: 120000 gives 5000, 3000 gives 3000;
     * setMax is skipped when the value is unchanged.
     */
    public int setSeekBarMax(int max) {
        if (max > 5000) {
            max = 5000;
        }

        int realMax = seekBar.getMax();

        if (realMax == max) {
            return realMax;
        }

        seekBar.setMax(max);

        return max;
    }

    public void setElapsedTime(long time) {
        // Milliseconds become whole seconds before formatting, so 65400 ms becomes 65; any "(s)"
        // text in the result is removed.
        String elapsedTime = DateUtils.formatDuration((int) (time / 1000));
        if (elapsedTime != null) {
            elapsedTime = elapsedTime.replace("(s)", "");
        }
        timeView.setText(elapsedTime);
    }

    public void setTimeText(String s) {
        timeView.setText(s);
    }

    public void setWaveform(byte[] waveform) {
        visualizer.setWaveform(waveform);
    }

    public void setSeekBarProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public interface PlayerControls {
        void onPlay();


        void onPauseRequest();

        void onSeek(float pos);

        void onStop();
    }
}
