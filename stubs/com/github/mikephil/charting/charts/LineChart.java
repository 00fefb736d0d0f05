// Stand-in for MPAndroidChart 3.0 (a chart renderer, not served by Maven Central): only what the app calls.
// It keeps the data it is given, writes each value through the formatters, reports the value the
// user touches to the value-selected listener, and gives a bitmap of itself.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;

/**
 * No lines are drawn; its values show only as text.
 */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
