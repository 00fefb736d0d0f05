/*
 * Holds a native audio recorder. The constructor passes the file descriptor, strategy, format,
 * channel count and sample rate to the native init, and finalize calls destroy when the object is
 * collected. prepare, destroy and the private start and stop calls all go to native code.
 */
package com.solsalia.naudio.recorder;

import android.os.Build;

public class AudioRecorder {

    static {
        // The native library is loaded only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                System.loadLibrary("audio-recorder");
        }
    }

    protected long nativeHandle = 0;

    private native boolean init(int fd, int strategy, short format,
                                int jChannelCount, short jSampleRate);
    public native boolean prepare();
    private native void stopRecording();
    private native boolean startRecording(String filename);
    public native void destroy();

    public AudioRecorder(int fd, int strategy, short format, int jChannelCount, short jSampleRate) {
        init(fd, strategy, format, jChannelCount, jSampleRate);
    }

    @Override
    public void finalize() {
        destroy();

        try {
            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

};
