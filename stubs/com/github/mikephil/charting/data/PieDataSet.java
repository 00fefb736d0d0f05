// Stand-in for MPAndroidChart 3.0 (a chart renderer, not served by Maven Central): only what the app calls.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {
    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }

    /**
     * Ignored here; MPAndroidChart stores the gap between slices.
     */
    public void setSliceSpace(float space) {
    }

    public void setSelectionShift(float shift) {
    }
}
