package com.zensalin.callrecorder;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zensalin.automaticcallrecorder.R;
import com.quabetor.library.util.FileUtils;

import java.io.File;

/**
 * Full-screen, title-less player for the file path in the "videoPath" extra, with a standard
 * MediaController. onPause records the position and playing state and pauses, and onResume
 * resumes, seeks back and restores the paused or playing state. The path, position and playing
 * flag are saved across recreation and restored in onCreate. A progress view stays visible until
 * playback is first started.
 */
public class VideoPlayerActivity extends Activity {


    private VideoView videoView;
    private View progressBar;
    /**
     * Starts true so the first onResume after creation keeps the video playing.
     */
    private boolean wasPlaying=true;
    /**
     * Milliseconds from getCurrentPosition; 0 means onResume does not seek.
     */
    private int playbackPosition = 0;
    private String videoPath;
    private MediaController mediaController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window settings are applied before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);

        this.videoView = this.findViewById(R.id.video_view);
        this.progressBar= this.findViewById(R.id.progressBar);

        mediaController = new MediaController(this) {
            @Override
            public void hide() {
                super.hide();
            }

            @Override
            public void show() {
                super.show();
            }

        };
        videoView.setMediaController(mediaController);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            }
        });


        Intent intent = getIntent();
        videoPath = intent.getStringExtra("videoPath");

        if (savedInstanceState!=null)
        {
            // Saved state replaces the intent's values whenever it exists; a path saved as null
            // leaves nothing to play.
            videoPath = savedInstanceState.getString("mVideoPath");

            playbackPosition = savedInstanceState.getInt("mPlayingPosition");
            wasPlaying = savedInstanceState.getBoolean("mIsPlaying");
        }
        // With a null or empty path nothing is loaded and the progress view stays visible.
        if (videoPath!=null && videoPath.length()>0) {
            Uri video = FileUtils.getFileUri(this,new File(videoPath));
            videoView.setVideoURI(video);
            startPlayback();
        }
    }


    private void startPlayback()
    {
        // start is called only when the video is not already playing; the progress view is hidden
        // as soon as start is requested.
        if (!videoView.isPlaying())
            videoView.start();
        progressBar.setVisibility(View.GONE);
    }
    @Override
    protected void onDestroy() {
        if (videoView!=null && videoView.isPlaying())
            videoView.stopPlayback();
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (videoView!=null) {

            // The position and playing flag are read before pausing, and onSaveInstanceState saves
            // these same fields.
            playbackPosition = videoView.getCurrentPosition();
            wasPlaying = videoView.isPlaying();
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView!=null) {
            // Resume, start if it was playing, seek, then pause if it was not playing: a video
            // paused at 42000 ms comes back at 42000 ms without running.
            videoView.resume();
            if (wasPlaying)
                videoView.start();
            if (playbackPosition>0)
                videoView.seekTo(playbackPosition);
            if (!wasPlaying)
                videoView.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mVideoPath",videoPath);
        outState.putBoolean("mIsPlaying",wasPlaying);
        outState.putInt("mPlayingPosition",playbackPosition);
    }
}
