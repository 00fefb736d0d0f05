// Stand-in for MPAndroidChart 3.0 (a chart renderer, not served by Maven Central): only what the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData extends ChartData<BarDataSet> {
    public BarData(List<IBarDataSet> dataSets) {
        super(asBarDataSets(dataSets));
    }

    private static List<BarDataSet> asBarDataSets(List<IBarDataSet> dataSets) {
        List<BarDataSet> sets = new ArrayList<>();
        for (IBarDataSet set : dataSets) {
            // Only BarDataSet fits this cast; MPAndroidChart accepts any IBarDataSet.
            sets.add((BarDataSet) set);
        }
        return sets;
    }
}
