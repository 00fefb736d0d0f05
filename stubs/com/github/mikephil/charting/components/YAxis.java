// Stand-in for MPAndroidChart 3.0 (a chart renderer, not served by Maven Central): only what the app calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    /**
     * Ignored here, unlike MPAndroidChart.
     */
    public void setDrawZeroLine(boolean enabled) {
    }
}
