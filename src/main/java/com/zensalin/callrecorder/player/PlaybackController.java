/*
 * Plays an audio file through one reusable MediaPlayer and pushes progress and waveform data to a
 * weakly held PlayerView. The first play() creates and prepares the player from the path, falls
 * back to a file descriptor, and as a last resort retries without the Visualizer; later calls
 * reset and reuse the same player. After each start, a Handler loop refreshes the seek bar and
 * elapsed time every 300 ms, and it stops rescheduling once the player is no longer playing.
 * Button and seek events from the view come back through the PlayerControls built in
 * createPlayerView and are passed on to the PlaybackListener; release() frees the Visualizer and
 * the player.
 */
package com.zensalin.callrecorder.player;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;

import com.zensalin.callrecorder.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;

/**
 * 承接播放、暂停、停止、seek... 等行为, 并通过 PlayerView 显示信息&触发操作事件.
 */
public class PlaybackController {
    /**
     * Null until the first play() and again after release() or a failed play(); play() branches on
     * this to decide between creating a player and reusing one.
     */
    private MediaPlayer mediaPlayer;
    private Visualizer visualizer;
    /**
     * Held weakly so the controller does not keep a discarded view alive; every reader checks for
     * null and skips the update when the view is gone.
     */
    private WeakReference<PlayerView> playerViewRef;
    private PlaybackListener listener;
    /**
     * Self-rescheduling progress tick; it queues itself again only while the player is playing, so
     * each start has to post it anew.
     */
    Runnable progressRunnable = null;
    /**
     * Created with no Looper argument, so ticks run on the looper of the thread that constructs
     * the controller.
     */
    final Handler handler = new Handler();
    private String currentPath;
    private boolean useDirectSource = true; // Track which loading method worked - default to direct
    /**
     * Cleared for good when a play() fails with it enabled, so the retry and every later play run
     * without a Visualizer.
     */
    private boolean showVisualizer = true;
    private Activity activity;

    public PlaybackController(Activity activity) {

        this.activity = activity;

        // Makes the hardware volume keys adjust the music stream while this activity is in the
        // foreground.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                if (playerViewRef != null) {
                                    PlayerView playerView = playerViewRef.get();

                                    if (playerView != null) {
                                        // Skips the update while the user drags the thumb, so the
                                        // tick does not pull it back under the finger.
                                        if (!playerView.isTracking()) {
                                            int currentPosition = mediaPlayer.getCurrentPosition();
                                            // The bar's max is the duration clamped to 5000, so
                                            // progress is scaled and not in ms: for a 120000 ms
                                            // track at 30000 ms, 30000 * 5000 / 120000 gives 1250;
                                            // for a 3000 ms track the max is 3000 and progress
                                            // equals the position.
                                            int seekBarMax = playerView.setSeekBarMax(mediaPlayer.getDuration());
                                            int seekBarProgress = (int) (currentPosition * (float) seekBarMax / mediaPlayer.getDuration());
                                            playerView.setSeekBarProgress(seekBarProgress);

                                            playerView.setElapsedTime(currentPosition);
                                        }
                                    }
                                }

                                // Reposted only inside the playing branch; once the player pauses
                                // or ends, the loop stops.
                                handler.postDelayed(progressRunnable, 300);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

            }
        };

    }

    /**
     * The visualizer is attached before start. Because onError returns false, MediaPlayer also
     * calls the completion listener after an error, so onPlaybackError is followed by
     * onPlaybackCompleted.
     */
    private void startPlayback() {

        // An exception thrown by startVisualizer escapes startPlayback and reaches play()'s catch,
        // which then retries with the Visualizer turned off.
        if (showVisualizer) {
            startVisualizer();
        }

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (listener != null) {
                    listener.onPlaybackCompleted();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

                if (listener != null) {
                    listener.onPlaybackError();
                }

                return false;
            }
        });
        mediaPlayer.setVolume(1f, 1f);
        mediaPlayer.start();

        // Starts the progress tick for this newly created player.
        handler.postDelayed(progressRunnable, 300);
    }

    private void startVisualizer() {

        if (mediaPlayer == null) {
            return;
        }

        try {
            // A Visualizer left from an earlier session is released before a new one is bound.
            if (visualizer != null) {
                visualizer.release();
            }

            // Bound to this player's audio session id, so it captures this player's output.
            visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
            // 获取Visualizer波形捕捉的大小范围
            int range[] = Visualizer.getCaptureSizeRange();
            // 设置捕捉的波形大小,此处，将其设为波形的大小范围内的最大值
            visualizer.setCaptureSize(range[1]);

            // 设置数据捕捉监听器,此处在监听器中更新波形
            visualizer.setDataCaptureListener(
                    new Visualizer.OnDataCaptureListener() {
                        @Override
                        public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {

                            if (playerViewRef != null) {
                                PlayerView playerView = playerViewRef.get();

                                if (playerView != null) {
                                    playerView.setWaveform(waveform);
                                }
                            }

                        }

                        @Override
                        public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {

                        }
                    }, Visualizer.getMaxCaptureRate() / 2, true, false);

            // Capture begins only once the Visualizer is enabled; the listener gets waveform data
            // at half the maximum capture rate and no FFT data, as the true and false flags
            // request.
            visualizer.setEnabled(true);

        } catch (Exception e) {
            // Rethrown so that play() sees the failure, releases both objects and retries with
            // showVisualizer false.
            throw e;
        }

    }

    public PlayerView createPlayerView() {

        // The returned view is not stored here; progress and waveform updates reach a view only
        // after it is passed to setPlayerView.
        PlayerView view = new PlayerView(activity, new PlayerView.PlayerControls() {

            @Override
            public void onPlay() {


                // Resumes the existing player and restarts the progress tick, which ended when
                // playback paused; the listener hears onPlayStarted even when no player exists.
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    handler.postDelayed(progressRunnable, 300);
                }

                if (listener != null) {
                    listener.onPlayStarted();
                }
            }

            @Override
            public void onPauseRequest() {

                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }


                if (listener != null) {
                    listener.onPause();
                }
            }

            @Override
            public void onSeek(float pos) {

                if (mediaPlayer != null) {

                    // pos is the seek bar fraction from 0 to 1; with a 120000 ms duration, 0.25
                    // seeks to 30000 ms.
                    float seekTo = pos * mediaPlayer.getDuration();
                    mediaPlayer.seekTo((int) seekTo);
                }

            }

            @Override
            public void onStop() {

                if (mediaPlayer != null) {

                    // stop() leaves the player stopped but not released; the listener still gets
                    // onPlaybackCompleted when no player exists.
                    mediaPlayer.stop();
                }

                if (listener != null) {
                    listener.onPlaybackCompleted();
                }

            }

        });


        return view;

    }

    public void release() {

        // The Visualizer is released before the player whose audio session it observes; nulling
        // both makes the next play() build a new player and Visualizer.
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }


    }

    public PlayerView getPlayerView() {
        if (playerViewRef != null) {
            return playerViewRef.get();
        }

        return null;
    }

    public String getPlayingPath() {
        // Returns the path only while audio is actually playing; a paused, stopped or failed
        // player gives null, even though currentPath still holds the last requested path.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return currentPath;
        }

        return null;
    }

    public void setPlayerView(PlayerView pv) {
        playerViewRef = new WeakReference<>(pv);
    }

    public boolean play(String audioPath) {
        Logger.log("AudioPlayerController", "setDataSource, audioPath=" + audioPath + ", showVisualizer=" + showVisualizer);

        // Recorded before loading, so it holds the requested path even when loading fails.
        currentPath = audioPath;


        try {

            // First load: the path is tried directly, and if setDataSource or prepare fails, that
            // player is discarded and the file is loaded through a descriptor; the method that
            // worked is remembered for reuse.
            if (mediaPlayer == null) {
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(audioPath);
                    mediaPlayer.prepare();
                    useDirectSource = true; // Direct path works, use it
                } catch (Exception e) {
                    e.printStackTrace();
                    useDirectSource = false; // Fall back to loading through a file descriptor
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.release();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        mediaPlayer = null;
                    }

                    mediaPlayer = new MediaPlayer();
                    // The stream is closed only after prepare() succeeds; if this fallback throws,
                    // the close is skipped and control goes to the outer catch.
                    FileInputStream fileInputStream = new FileInputStream(new File(audioPath));
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                    mediaPlayer.prepare();
                    fileInputStream.close();
                }

                // Only a newly created player goes through startPlayback, which attaches the
                // listeners and the Visualizer.
                startPlayback();

            } else {
                // Reuse the existing player without recreating the visualizer
                mediaPlayer.reset();

                // Loads with whichever source kind worked on the first load; a failure here also
                // lands in the outer catch.
                if (useDirectSource) {
                    mediaPlayer.setDataSource(audioPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } else {
                    FileInputStream fileInputStream = new FileInputStream(new File(audioPath));
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    fileInputStream.close();
                }

                // Restarts the progress tick, which stopped when the previous track ended or
                // paused.
                handler.postDelayed(progressRunnable, 300);
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();

            // Both objects are torn down so that the retry, or the next play(), starts again from
            // the creation branch.
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.release();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                mediaPlayer = null;
            }

            if (visualizer != null) {
                try {
                    visualizer.release();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                visualizer = null;
            }

            // At most one retry: the flag is cleared before the recursive call, so a second
            // failure falls through to return false.
            if (showVisualizer) {
                showVisualizer = false;
                return play(audioPath); // Retry once without the visualizer
            }

            // File.length() reports 0 for a missing file, so the logged size helps tell an absent
            // file from one that could not be prepared.
            String exceptionMsg = e.getMessage() + ", file size=" + new File(audioPath).length();
            System.err.println(exceptionMsg);
            return false;

        }

    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * onPlaybackCompleted fires on natural end, on user stop, and after onPlaybackError.
     */
    public interface PlaybackListener {
        /**
         * 播放完成
         */
        void onPlaybackCompleted();

        /**
         * 播放失败时候的反馈事件.
         */
        void onPlaybackError();

        /**
         * 开始播放時的反馈事件.
         */
        void onPlayStarted();

        /**
         * Sent when the view requests a pause, after the player, if there is one, has been paused.
         */
        void onPause();
    }

}
