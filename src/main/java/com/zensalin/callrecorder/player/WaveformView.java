/*
 * Draws the latest 8-bit waveform capture as a chain of line segments across the view's full
 * width, and a new capture triggers a redraw.
 */
package com.zensalin.callrecorder.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.zensalin.automaticcallrecorder.R;

public class WaveformView extends View {
    private byte[] waveform;
    private Paint paint;
    private Rect bounds = new Rect();
    private float[] lines;

    public WaveformView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        waveform = null;
        paint = new Paint();
        paint.setStrokeWidth(2f);
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.visualizer_color));
    }

    public void setWaveform(byte[] waveform) {

        this.waveform = waveform;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (waveform == null) {
            return;
        }

        // The buffer only grows; each segment needs four floats (x1, y1, x2, y2).
        if (lines == null || lines.length < waveform.length * 4) {
            lines = new float[4 * waveform.length];
        }

        bounds.set(0, 0, getWidth(), getHeight());
        for (int i = 0; i < waveform.length - 1; i++) {
            // x spreads the samples evenly over the width: with 1024 samples on a 1023-pixel view,
            // sample i lands at x = i.
            lines[i * 4] = (i * bounds.width()) / (waveform.length - 1);
            // Samples are unsigned with 128 as the midpoint but stored in signed bytes; adding 128
            // and casting back recenters them, so a stored -128 maps to the vertical middle, and
            // that signed value times half the height over 128 sets the offset.
            lines[i * 4 + 1] = bounds.height() / 2 +
                    (((byte) (waveform[i] + 128)) * (bounds.height() / 2)) / 128;
            lines[i * 4 + 2] = ((i + 1) * bounds.width()) / (waveform.length - 1);
            lines[i * 4 + 3] = bounds.height() / 2 +
                    (((byte) (waveform[i + 1] + 128)) * (bounds.height() / 2)) / 128;
        }
        // Only this waveform's segments are drawn; the rest of a reused buffer is stale.
        canvas.drawLines(lines, 0, Math.max(0, waveform.length - 1) * 4, paint);
    }
}
