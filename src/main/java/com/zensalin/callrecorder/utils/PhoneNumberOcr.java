package com.zensalin.callrecorder.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.zensalin.callrecorder.model.IntentRequest;

/**
 * Reads the phone number shown on the in-call screen from one ScreenCapturer frame. No served
 * text-recognition package runs here (the Play services and ML Kit recognisers are not on Maven
 * Central, and Tesseract needs a native engine), so this is a plain recogniser of the digits: the
 * frame is cut into lines of text and the lines into glyphs, and each glyph is matched against the
 * digits and "+" drawn in the system font. The first line that reads as a phone number is it.
 */
public class PhoneNumberOcr {

    public interface NumberListener {
        void onNumberFound(String phoneNumber);
    }

    private static final String GLYPHS = "0123456789+";
    private static final int GRID_W = 8;
    private static final int GRID_H = 12;

    private final Context context;
    private final IntentRequest captureSource;
    private final NumberListener listener;
    private boolean[][] templates;

    public PhoneNumberOcr(Context context, IntentRequest captureSource, NumberListener listener) {
        this.context = context;
        this.captureSource = captureSource;
        this.listener = listener;
    }

    /**
     * Takes a frame of the screen after the delay (ms), when the in-call screen shows.
     */
    public void start(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ScreenCapturer capturer = new ScreenCapturer(context, captureSource);
                capturer.setFrameListener(new ScreenCapturer.FrameListener() {
                    @Override
                    public void onFrame(Bitmap bitmap) {
                        String number = read(bitmap);
                        if (number != null) {
                            listener.onNumberFound(number);
                        }
                    }
                });
                capturer.start();
            }
        }, delay);
    }

    /**
     * The first line of the image that reads as a phone number, or null.
     */
    String read(Bitmap image) {
        boolean[][] ink = ink(image);
        int height = ink.length;
        int width = height == 0 ? 0 : ink[0].length;
        int top = -1;
        for (int y = 0; y <= height; y++) {
            boolean rowHasInk = y < height && rowHasInk(ink[y]);
            if (rowHasInk && top < 0) {
                top = y;
            } else if (!rowHasInk && top >= 0) {
                String line = readLine(ink, top, y, width);
                if (line != null && ContactUtils.isValidPhoneNumber(line) && line.replace("+", "").length() >= 6) {
                    return line;
                }
                top = -1;
            }
        }
        return null;
    }

    /** Ink is what differs from the background, the most common of dark and light. */
    private static boolean[][] ink(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        int dark = 0;
        for (int pixel : pixels) {
            if (luminance(pixel) < 128) {
                dark++;
            }
        }
        boolean darkInk = dark * 2 < pixels.length;
        boolean[][] ink = new boolean[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                ink[y][x] = (luminance(pixels[y * width + x]) < 128) == darkInk;
            }
        }
        return ink;
    }

    private static int luminance(int pixel) {
        return (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
    }

    private static boolean rowHasInk(boolean[] row) {
        for (boolean b : row) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    /** Reads the glyphs between the rows top (inclusive) and bottom; null when one is no digit. */
    private String readLine(boolean[][] ink, int top, int bottom, int width) {
        if (bottom - top < 8) {
            return null;
        }
        StringBuilder line = new StringBuilder();
        int left = -1;
        for (int x = 0; x <= width; x++) {
            boolean columnHasInk = false;
            for (int y = top; x < width && y < bottom && !columnHasInk; y++) {
                columnHasInk = ink[y][x];
            }
            if (columnHasInk && left < 0) {
                left = x;
            } else if (!columnHasInk && left >= 0) {
                int glyph = match(grid(ink, left, x, top, bottom));
                if (glyph < 0) {
                    return null;
                }
                line.append(GLYPHS.charAt(glyph));
                left = -1;
            }
        }
        return line.length() == 0 ? null : line.toString();
    }

    /** The glyph's ink box scaled to a GRID_W x GRID_H grid. */
    private static boolean[] grid(boolean[][] ink, int left, int right, int top, int bottom) {
        int boxTop = bottom;
        int boxBottom = top;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (ink[y][x]) {
                    boxTop = Math.min(boxTop, y);
                    boxBottom = Math.max(boxBottom, y + 1);
                }
            }
        }
        boolean[] cells = new boolean[GRID_W * GRID_H];
        for (int gy = 0; gy < GRID_H; gy++) {
            for (int gx = 0; gx < GRID_W; gx++) {
                int x0 = left + gx * (right - left) / GRID_W;
                int x1 = Math.max(x0 + 1, left + (gx + 1) * (right - left) / GRID_W);
                int y0 = boxTop + gy * (boxBottom - boxTop) / GRID_H;
                int y1 = Math.max(y0 + 1, boxTop + (gy + 1) * (boxBottom - boxTop) / GRID_H);
                int on = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        if (ink[y][x]) {
                            on++;
                        }
                    }
                }
                cells[gy * GRID_W + gx] = on * 3 > (x1 - x0) * (y1 - y0);
            }
        }
        return cells;
    }

    /** The index in GLYPHS of the closest template, or -1 when none is close. */
    private int match(boolean[] cells) {
        if (templates == null) {
            templates = new boolean[GLYPHS.length()][];
            for (int i = 0; i < GLYPHS.length(); i++) {
                templates[i] = drawGlyph(GLYPHS.charAt(i));
            }
        }
        int best = -1;
        int bestDistance = cells.length / 5;
        for (int i = 0; i < templates.length; i++) {
            int distance = 0;
            for (int c = 0; c < cells.length; c++) {
                if (cells[c] != templates[i][c]) {
                    distance++;
                }
            }
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static boolean[] drawGlyph(char glyph) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        canvas.drawText(String.valueOf(glyph), 8, 52, paint);
        boolean[][] ink = ink(bitmap);
        int left = 64;
        int right = 0;
        for (boolean[] row : ink) {
            for (int x = 0; x < 64; x++) {
                if (row[x]) {
                    left = Math.min(left, x);
                    right = Math.max(right, x + 1);
                }
            }
        }
        return grid(ink, left, Math.max(right, left + 1), 0, 64);
    }
}
