/*
 * Java wrapper around a native audio library, exposed as a lazily created singleton guarded by a
 * lock. The static initializer loads the library by name and, if that throws, copies the library
 * out of the app's assets into internal storage and loads it from that file. getInstance builds
 * the object and runs native init, returning null when init fails. The phase methods pass an
 * AudioRecord to native code and swallow any Throwable, and destroyInstance or finalization
 * release native state through destroy.
 */
package il.co.dorvinor.callrecorder.yoni.recorder;

import android.media.AudioRecord;
import android.os.Build;

import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.common.Logger;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RecordingHelper {

    private static final String TAG = "AudioConf";

    private static RecordingHelper instance;
    private int sdkLevel = Build.VERSION.SDK_INT;

    static String libLame = "alame";

    static {
        try {
            System.loadLibrary(libLame);
        } catch (Throwable e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
            // Fall back to the library copy bundled in the assets
            try {
                // Reached when the system lookup by name throws, such as when no matching library
                // is found for the device; the same relative path is used under the assets root
                // and under the files directory.
                System.load(copyLib("armeabi-v7a/lib" + libLame + ".so").getAbsolutePath());
            } catch (Throwable e1) {
                e1.printStackTrace();
                FirebaseCrash.report(e1);
            }
        }
    }

    private static File copyLib(String name) throws IOException {
        Logger.debug(TAG, "copyLib, name=" + name);
        File file = new File(CallRecorderApp.getAppContext().getFilesDir(), name);

        // An existing non-empty file is reused as is, so a copy made on an earlier launch is not
        // written again.
        if (!file.exists() || file.length() < 1) {
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            OutputStream out = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            InputStream in = CallRecorderApp.getAppContext().getAssets().open(name);
            int read;
            // The loop stops once read returns 0 or -1, the latter marking end of stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            in.close();
            out.flush();
            out.close();
        }

        return file;
    }

    public static void destroyInstance() {
        synchronized (lock) {
            // Clearing instance even when destroy throws lets the next getInstance call build a
            // fresh object.
            if (instance != null) {
                try {
                    instance.destroy();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                instance = null;
            }
        }
    }

    public static RecordingHelper getInstance() {
        synchronized (lock) {
            if (instance == null) {
                try {
                    instance = new RecordingHelper();
                    // A failed or throwing init leaves instance null, so callers get null and the
                    // next call retries.
                    if (!instance.init()) {
                        instance = null;
                    }
                } catch (Throwable exx) {
                    exx.printStackTrace();
                    instance = null;
                }
            }
            return instance;
        }
    }

    private static final Object lock = new Object();

    protected long systemCtx = 0;

    public native void setPhase(int phase);

    public boolean startPhaseOne(AudioRecord audio, int startThreshold, int stopThreshold) {
        try {
            // Any Throwable from native code, including UnsatisfiedLinkError when the library
            // never loaded, is printed and turned into a false result.
            return phase1(audio, startThreshold);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public void startPhaseTwo() {
        try {
            phase2();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public native void destroy();

    public native boolean init_recorder(int startThreshold, AudioRecord audio, int chunkSize);

    private native boolean init();

    public native boolean phase1(AudioRecord audio, int startThreshold);

    public native void phase2();

    @Override
    protected void finalize() throws Throwable {
        // Releases native state when the object is garbage-collected.
        this.destroy();
        super.finalize();
    }

}
