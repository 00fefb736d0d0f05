/*
 * Wraps a native playback engine in a looper thread. audioPlay, audioPause, audioStop and destroy
 * only post message codes, and handleMessage turns each code into a native call on the looper
 * thread, so these native calls run one at a time in the order they were posted. The static
 * updateMsg and updatePlayback entry points forward to the current instance only when one exists.
 * Frame data is read through native getters on the caller's own thread, and getValues caches it.
 */
package com.solsalia.naudio.editor;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Runs playback commands on its own looper thread. The handler exists once start() has returned,
 * so call start() before audioPlay, audioPause, audioStop or destroy.
 */
public class Editor extends HandlerThread {

    private static final String TAG = "NAudio_Editor";

    static {
        // The native library is loaded only on API 21 (Lollipop) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            System.loadLibrary("audio-recorder");
        }
    }

    /**
     * Codes that handleMessage reads; each maps to one native call, and MSG_QUIT also ends the
     * looper.
     */
    public static final int MSG_START = 0;
    public static final int MSG_PAUSE = 1;
    public static final int MSG_STOP = 2;
    public static final int MSG_QUIT = 3;

    private boolean isStarted;
    /**
     * Reset to 0 once MSG_QUIT has run nativeDestroy.
     */
    private long nativeObj = 0;
    private Thread updateThread;

    /**
     * The single instance that the static updateMsg and updatePlayback calls reach; createInstance
     * replaces it and clearInstance drops it.
     */
    private static Editor instance = null;

    /**
     * Cache filled by the first getValues call that finds it null or empty.
     */
    float[] values;

    private Editor() {
        super("Editor");
    }

    private native void playbackStart();
    private native void playbackPause();
    private native void playbackStop();

    private Handler handler;

    /**
     * Posts MSG_QUIT to the old instance before dropping the reference, so its native teardown
     * runs on that instance's own thread.
     */
    public static void clearInstance() {
        if (instance != null) {
            instance.destroy();
            instance = null;
        }
    }

    /**
     * Returns a new, unstarted Editor, so the caller must still call start(); any previous
     * instance is sent MSG_QUIT first.
     */
    public static Editor createInstance() {
        if (instance != null) {
            instance.destroy();
            instance = null;
        }

        instance = new Editor();
        return instance;
    }

    /**
     * Creates the instance lazily if none exists, but does not start it.
     */
    public static Editor getInstance() {

        if (instance == null) {
            instance = new Editor();
        }
        return instance;
    }

    /**
     * Returns at once; the native call runs later on the looper thread.
     */
    public void audioPlay() {
        handler.sendEmptyMessage(MSG_START);
    }

    public void audioPause() {
        handler.sendEmptyMessage(MSG_PAUSE);
    }

    public void audioStop() {
        handler.sendEmptyMessage(MSG_STOP);
    }

    /**
     * MSG_QUIT is queued behind any commands already posted, so those still run before the native
     * teardown.
     */
    public void destroy() {
        handler.sendEmptyMessage(MSG_QUIT);
    }

    @Override
    public synchronized void start() {
        super.start();
        // Route queued playback commands to handleMessage on this thread. getLooper() waits until
        // the thread has prepared its looper, so the handler exists once start() returns.
        handler = new Handler(getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Editor.this.handleMessage(msg);
                return true;
            }
        });
    }

    private void handleMessage(Message msg) {
        // Unknown codes fall through the switch and are ignored.
        switch (msg.what) {
            case MSG_START:
                playbackStart();
                break;
            case MSG_PAUSE:
                playbackPause();
                break;
            case MSG_STOP:
                playbackStop();
                break;
            case MSG_QUIT:
                // nativeDestroy runs before quit(); after quit() the looper processes no further
                // messages.
                nativeDestroy();
                nativeObj = 0;
                quit();
                break;
        }
    }

    public native int open();

    public native void nativeDestroy();

    public native int seekFrame(int pos);

    /**
     * Calls seekFrame directly on the caller's thread rather than through the handler, then forces
     * a playback update.
     */
    public void seekBeginning() {
        seekFrame(0);
        onPlaybackUpdate(true);
    }

    private void onPlaybackUpdate() {
        onPlaybackUpdate(false);
    }

    private void onPlaybackUpdate(boolean force) {

    }

    private void onUpdateMsg(int id) {

    }

    public native int getFrameCount();

    public native int getMaxFrameValue();

    public native int getCurrentFrame();

    public native int getStreamState();

    public native int getFrameValue(int pos);

    public native boolean isPlaying();

    /**
     * Sized from getFrameCount, and each native int value is widened to float: 3 frames with
     * values 5, 0 and 12 give {5.0, 0.0, 12.0}. A count of 0 leaves an empty array, which the
     * length test rebuilds on the next call.
     */
    public float[] getValues() {
        if (values == null || values.length == 0) {
            values = new float[getFrameCount()];

            for (int i = 0; i < getFrameCount(); i++) {
                values[i] = getFrameValue(i);
            }
        }

        return values;
    }

    /**
     * Static, so it needs no reference to the object; does nothing when no instance exists.
     */
    public static void updateMsg(int id) {
        if (instance != null) {
            instance.onUpdateMsg(id);
        }
    }

    public static void updatePlayback() {
        if (instance != null) {
            instance.onPlaybackUpdate();
        }
    }

}
