// Stand-in for MPAndroidChart 3.0 (a chart renderer, not served by Maven Central): only what the app calls.
// It keeps the data it is given, writes each value through the formatters, reports the value the
// user touches to the value-selected listener, and gives a bitmap of itself.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Zoom, drag and value-count settings are ignored; the chart never zooms or scrolls.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setMaxVisibleValueCount(int count) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /** One x-axis label under each entry of the first data set. */
    @Override
    protected void drawLabels(Canvas canvas, Paint paint) {
        if (getData() == null || getData().getDataSetCount() == 0 || xAxis.getValueFormatter() == null) {
            return;
        }
        List<? extends Entry> entries = getData().getDataSetByIndex(0).getValues();
        for (int j = 0; j < entries.size(); j++) {
            // Labels sit evenly by index, not at each entry's x as in the library, and y-axis
            // labels are never drawn.
            String label = xAxis.getValueFormatter().getFormattedValue(entries.get(j).getX(), xAxis);
            canvas.drawText(label, getWidth() * (j + 0.5f) / entries.size(), getHeight() - 4f, paint);
        }
    }
}
