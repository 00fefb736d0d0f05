// Stand-in for MPAndroidChart 3.0 (a chart renderer, not served by Maven Central): only what the app calls.
// It keeps the data it is given, writes each value through the formatters, reports the value the
// user touches to the value-selected listener, and gives a bitmap of itself.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private T data;
    private OnChartValueSelectedListener selectionListener;
    private Highlight[] highlighted;
    private boolean touchEnabled = true;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    public void highlightValues(Highlight[] highs) {
        this.highlighted = highs;
        invalidate();
    }

    public Highlight[] getHighlighted() {
        return highlighted;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /**
     * Ignored: taps still select values when this is false, unlike the library.
     */
    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
    }

    /**
     * No animation runs; the chart just redraws in its final state.
     */
    public void animateXY(int durationX, int durationY) {
        invalidate();
    }

    public void animateY(int durationY, Easing.EasingOption easing) {
        invalidate();
    }

    /** The chart as it draws now. */
    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The entries of the first data set, one slot each across the width. */
    private List<? extends Entry> slots() {
        if (data == null || data.getDataSetCount() == 0) {
            return null;
        }
        return data.getDataSetByIndex(0).getValues();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewPortHandler.setChartDimens(getWidth(), getHeight());
        if (data == null) {
            return;
        }
        paint.setTextSize(24f);
        int setCount = data.getDataSetCount();
        for (int i = 0; i < setCount; i++) {
            DataSet<? extends Entry> set = data.getDataSetByIndex(i);
            List<? extends Entry> entries = set.getValues();
            IValueFormatter formatter = set.getValueFormatter();
            for (int j = 0; j < entries.size(); j++) {
                Entry entry = entries.get(j);
                String text = formatter != null
                        ? formatter.getFormattedValue(entry.getY(), entry, i, viewPortHandler)
                        : String.valueOf(entry.getY());
                paint.setColor(set.getValueTextColor());
                float x = getWidth() * (j + 0.5f) / entries.size();
                // Values are written as text, a row per data set and a slot per entry; the library
                // draws bars or lines scaled to the axes.
                float y = getHeight() * (i + 1f) / (setCount + 1f);
                canvas.drawText(text, x, y, paint);
            }
        }
        drawLabels(canvas, paint);
    }

    /** Writes the axis labels of the charts that have axes. */
    protected void drawLabels(Canvas canvas, Paint paint) {
    }

    /** A touch selects the entry of the slot under it and reports it to the listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || event.getAction() != MotionEvent.ACTION_UP) {
            return touchEnabled;
        }
        List<? extends Entry> entries = slots();
        if (entries == null || entries.isEmpty() || getWidth() == 0) {
            if (selectionListener != null) {
                selectionListener.onNothingSelected();
            }
            return true;
        }
        // The entry comes from the first data set by the slot under the finger, never from other
        // sets; the library picks the nearest value.
        int index = Math.min(entries.size() - 1, Math.max(0, (int) (event.getX() * entries.size() / getWidth())));
        Entry entry = entries.get(index);
        Highlight highlight = new Highlight(entry.getX(), entry.getY(), 0);
        highlightValues(new Highlight[]{highlight});
        if (selectionListener != null) {
            selectionListener.onValueSelected(entry, highlight);
        }
        return true;
    }
}
