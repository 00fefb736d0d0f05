/*
 * Draws a filled oval or rectangle in the given colour, then centres white text on it. The shape
 * is fixed when a builder from builder() calls build, which checks whether round was called.
 */
package com.zensalin.callrecorder.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;

/**
 * A text avatar: one or two letters in white on a coloured shape.
 */
public class TextDrawable extends ShapeDrawable {
    private static final int SIZE = 96;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    private TextDrawable(Builder builder, String text, int color) {
        super(builder.round ? new OvalShape() : new RectShape());
        this.text = text;
        getPaint().setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The intrinsic size is 96×96, while the drawn text scales with the actual bounds.
        setIntrinsicWidth(SIZE);
        setIntrinsicHeight(SIZE);
    }

    public static IBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // The text size is half the shorter side of the bounds, so 96×96 bounds give a size of 48.
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        // ascent is negative, so this puts the middle of the glyphs on the centre line. With
        // centreY 48, ascent -36 and descent 10, y = 48 + 13 = 61.
        float y = r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.centerX(), y, textPaint);
    }

    public interface IBuilder {
        IBuilder round();

        TextDrawable build(String text, int color);
    }

    private static class Builder implements IBuilder {
        private boolean round;

        @Override
        public IBuilder round() {
            // This only sets a flag, and every later build from this builder gets an oval.
            round = true;
            return this;
        }

        @Override
        public TextDrawable build(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
