/*
 * Takes a single screenshot through MediaProjection. start turns the stored IntentRequest into a
 * projection, and createVirtualDisplay mirrors the default display into an ImageReader that holds
 * one image. The first image becomes a Bitmap that goes to the FrameListener and, when outputPath
 * is set, is written as JPEG. Capturing a frame posts a stop, and the projection's callback then
 * releases the virtual display, detaches the reader and disables the orientation listener. A
 * rotation change while running rebuilds the display and reader at the new size.
 */
package com.zensalin.callrecorder.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.zensalin.callrecorder.model.IntentRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * 屏幕捕获类, 用于获取屏幕快照
 */
public class ScreenCapturer {

    private Context context;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private IntentRequest config;
    private Handler handler;
    private OrientationListener orientationListener;
    private ProjectionCallback projectionCallback;
    private int densityDpi;
    private Display display;
    private int rotation;
    private int width, height;
    private ImageAvailableListener imageListener;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private String outputPath;
    private FrameListener frameListener;
    // 当前是否已捕获了帧快照
    private boolean frameCaptured = false;

    /**
     * 创建一个屏幕捕获类, 必须要有 IntentRequest
     * 如果系统版本小于5.0, 不使用该类
     */
    public ScreenCapturer(Context context, IntentRequest config) {
        this.context = context;
        this.config = config;
        // Image, projection and stop callbacks are all delivered through this main-looper handler.
        handler = new Handler(context.getMainLooper());
        projectionManager = (MediaProjectionManager) this.context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        imageListener = new ImageAvailableListener();
        projectionCallback = new ProjectionCallback();
    }

    /**
     * 启动投影流
     *
     * @return 屏幕快照是否启动
     */
    public boolean start() {
        // Without an IntentRequest carrying the consent result, or without the projection service,
        // nothing starts and false is returned.
        if (config != null && projectionManager != null) {
            return startProjection(config.requestCode, config.intent);
        } else {
            return false;
        }
    }

    /**
     * 设置快照监听器
     */
    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    /**
     * 启动投影流
     *
     * @return 屏幕快照是否启动
     */
    private boolean startProjection(int resCode, Intent data) {
        try {
            // getMediaProjection returns null when the result code does not grant consent, which
            // makes this method return false.
            mediaProjection = projectionManager.getMediaProjection(resCode, data);
            if (mediaProjection != null) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                densityDpi = metrics.densityDpi;
                // The display must be set before createVirtualDisplay, which takes its size from
                // it.
                display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                createVirtualDisplay();
                orientationListener = new OrientationListener(context);
                if (orientationListener.canDetectOrientation()) {
                    orientationListener.enable();
                }
                mediaProjection.registerCallback(projectionCallback, handler);
                return true;
            }
        } catch (Throwable tr) {
            // A failure during setup posts a stop, so a partly created projection is shut down.
            tr.printStackTrace();
            stopCapture();
        }
        return false;
    }

    /**
     * 创建虚拟屏幕
     */
    private void createVirtualDisplay() {
        // Get the display size.
        Point size = new Point();
        // This is the default display's size in its current orientation, so width and height swap
        // after a rotation.
        display.getSize(size);
        width = size.x;
        height = size.y;
        // start capture reader
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        virtualDisplay = mediaProjection.createVirtualDisplay("screencap",
                width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                imageReader.getSurface(),
                null, handler);
        imageReader.setOnImageAvailableListener(imageListener, handler);
    }

    /**
     * 停止屏幕的捕获
     */
    private void stopCapture() {
        // Stopping is posted to the handler. The actual cleanup happens in the projection's onStop
        // callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaProjection != null) {
                    mediaProjection.stop();
                }
            }
        });
    }

    private class OrientationListener extends OrientationEventListener {

        OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            synchronized (this) {

                // The rotation field starts at 0, so the first event on a device that is already
                // rotated also triggers a rebuild.
                int newRotation = display.getRotation();
                if (newRotation != rotation) {
                    rotation = newRotation;
                    try {
                        // destroy virtual display and create a new one with the updated width and height
                        if (virtualDisplay != null) {
                            // The old display and reader are released before createVirtualDisplay
                            // overwrites both references.
                            virtualDisplay.release();
                        }
                        if (imageReader != null) {
                            // The old reader is detached and closed before recreation. The new
                            // reader gets the listener in createVirtualDisplay.
                            imageReader.setOnImageAvailableListener(null, null);
                            imageReader.close();
                        }
                        createVirtualDisplay();
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }

            }
        }
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            if (frameCaptured) {
                return;
            }
            Image image = null;
            Bitmap bitmap = null;
            FileOutputStream fos = null;
            try {
                image = imageReader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can be longer than width pixels. For example, width 1080, pixelStride 4
                    // and rowStride 4352 give rowPadding 32, so the bitmap is 1080 + 32 / 4 = 1088
                    // wide to take in the padding.
                    int rowPadding = rowStride - pixelStride * width;

                    frameCaptured = true;

                    // create bitmap
                    if (frameListener != null || !TextUtils.isEmpty(outputPath)) {
                        bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);

                        // 回调帧
                        if (frameListener != null) {
                            frameListener.onFrame(bitmap);
                        }

                        if (!TextUtils.isEmpty(outputPath)) {
                            File screenshotFile = new File(outputPath);
                            // Missing parent folders are created before the JPEG is written at
                            // quality 100.
                            File folder = screenshotFile.getParentFile();
                            if (folder != null && !folder.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                folder.mkdirs();
                            }
                            fos = new FileOutputStream(screenshotFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        }
                    }
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            } finally {
                // Any callback that gets past the frameCaptured check ends the projection, even
                // one that acquired no image. Closing the image returns its buffer to the reader.
                stopCapture();
                if (image != null) {
                    image.close();
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            }
        }
    }

    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Cleanup is posted to the handler, and each step is null-checked because onStop can
            // follow a setup that stopped part way.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (virtualDisplay != null) {
                            virtualDisplay.release();
                        }
                        if (imageReader != null) {
                            imageReader.setOnImageAvailableListener(null, null);
                        }
                        if (orientationListener != null) {
                            orientationListener.disable();
                        }
                        if (projectionCallback != null) {
                            mediaProjection.unregisterCallback(projectionCallback);
                        }
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Receives at most one bitmap per capturer, built from the first image acquired.
     */
    public interface FrameListener {

        /**
         * 帧监听器, 只返回一帧
         */
        void onFrame(Bitmap bitmap);
    }
}
