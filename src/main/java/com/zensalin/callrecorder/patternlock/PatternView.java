package com.zensalin.callrecorder.patternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The 3x3 grid of dots that a pattern is drawn on. A finger down starts a pattern, each dot it
 * passes joins it once, and lifting the finger reports the pattern.
 */
public class PatternView extends View {

    public static final int SIZE = 3;

    public enum DisplayMode {
        Correct, Wrong
    }

    /**
     * One dot of the grid, by row and column.
     */
    public static final class PatternCell {
        public final int row;
        public final int column;

        public PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof PatternCell && ((PatternCell) other).row == row && ((PatternCell) other).column == column;
        }

        @Override
        public int hashCode() {
            return row * SIZE + column;
        }
    }

    public interface PatternDetectedListener {
        void onPatternStarted();

        void onPatternProgress(List<PatternCell> pattern);

        void onPatternCleared();

        void onPatternDetected(List<PatternCell> pattern);
    }

    private final List<PatternCell> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;
    private PatternDetectedListener listener;

    public PatternView(Context context) {
        super(context);
        linePaint.setStrokeWidth(12f);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStrokeWidth(12f);
    }

    public void setOnPatternListener(PatternDetectedListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    /**
     * In stealth mode the drawn path is not shown.
     */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public List<PatternCell> getPattern() {
        return Collections.unmodifiableList(pattern);
    }

    public void reset() {
        pattern.clear();
        displayMode = DisplayMode.Correct;
        invalidate();
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    private float cellWidth() {
        return getWidth() / (float) SIZE;
    }

    private float cellHeight() {
        return getHeight() / (float) SIZE;
    }

    /**
     * The dot under a point: within a third of a cell of its centre.
     */
    private PatternCell cellAt(float x, float y) {
        int column = (int) (x / cellWidth());
        int row = (int) (y / cellHeight());
        if (row < 0 || row >= SIZE || column < 0 || column >= SIZE) {
            return null;
        }
        float dx = x - (column + 0.5f) * cellWidth();
        float dy = y - (row + 0.5f) * cellHeight();
        float radius = Math.min(cellWidth(), cellHeight()) / 3f;
        return dx * dx + dy * dy <= radius * radius ? new PatternCell(row, column) : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                displayMode = DisplayMode.Correct;
                if (listener != null) {
                    listener.onPatternStarted();
                }
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                addCellAt(event.getX(), event.getY());
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                return true;
            default:
                return true;
        }
    }

    private void addCellAt(float x, float y) {
        PatternCell cell = cellAt(x, y);
        if (cell != null && !pattern.contains(cell)) {
            pattern.add(cell);
            invalidate();
            if (listener != null) {
                listener.onPatternProgress(new ArrayList<>(pattern));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = displayMode == DisplayMode.Wrong ? Color.rgb(0xC6, 0x28, 0x28) : Color.rgb(0x15, 0x65, 0xC0);
        float radius = Math.min(cellWidth(), cellHeight()) / 10f;
        boolean showPath = !inStealthMode || displayMode == DisplayMode.Wrong;
        linePaint.setColor(color);
        for (int i = 1; showPath && i < pattern.size(); i++) {
            PatternCell a = pattern.get(i - 1);
            PatternCell b = pattern.get(i);
            canvas.drawLine((a.column + 0.5f) * cellWidth(), (a.row + 0.5f) * cellHeight(),
                    (b.column + 0.5f) * cellWidth(), (b.row + 0.5f) * cellHeight(), linePaint);
        }
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean on = showPath && pattern.contains(new PatternCell(row, column));
                dotPaint.setColor(on ? color : Color.GRAY);
                canvas.drawCircle((column + 0.5f) * cellWidth(), (row + 0.5f) * cellHeight(), on ? radius * 1.5f : radius, dotPaint);
            }
        }
    }
}
