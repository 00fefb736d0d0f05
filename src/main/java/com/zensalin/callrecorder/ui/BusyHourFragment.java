/*
 * Shows how recorded call time is spread over the hours of the day, for the start and end time
 * inherited from DateRangeFragment. refresh() runs an AsyncTask: onPreExecute reads the series
 * labels and shows a progress dialog; doInBackground sums call lengths into 24 hourly buckets and
 * builds three line series; onPostExecute builds a new LineChart from them and writes the busiest
 * hour and date range to the views and the listener. The task's fields carry the maxima and
 * busiest hour from the background step to the UI step. onDestroyView saves the last chart as a
 * PNG when ProVersionChecker reports the app ready.
 */
package com.zensalin.callrecorder.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.common.ProVersionChecker;
import com.zensalin.callrecorder.common.RecordingStorage;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.utils.DateUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Registered as the chart's value-selection listener in onPostExecute, so taps on chart points
 * reach the two empty callbacks at the end of the class.
 */
public class BusyHourFragment extends DateRangeFragment implements OnChartValueSelectedListener {

    /**
     * Null until a refresh finds calls; each such refresh replaces it with a new LineChart, and
     * onDestroyView checks it for null before saving.
     */
    private LineChart chart;
    private FrameLayout chartContainer;
    private TextView busyView, timeView;

    /**
     * Built once, when the class is loaded, from RecordingStorage's base directory; onDestroyView
     * overwrites this file on each save.
     */
    public static final String chartFilePath = RecordingStorage.getBaseDirectory().concat("/").concat("busy-chart.png");

    private View proImageView;
    /**
     * Applied to the legend and all three axes; the platform default is kept because nothing
     * reassigns it.
     */
    private Typeface typeface = Typeface.DEFAULT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_busy_hour, container, false);
        chartContainer = view.findViewById(R.id.chartLayout);
        busyView = view.findViewById(R.id.busyView);
        timeView = view.findViewById(R.id.timeView);
        proImageView = view.findViewById(R.id.proImageView);

        // The same ProVersionChecker test gates the bitmap save in onDestroyView.
        if (!ProVersionChecker.isAppReady()) {
            proImageView.setVisibility(View.VISIBLE);
        } else {
            proImageView.setVisibility(View.GONE);
        }

        // Must come after the findViewById calls, because onPostExecute writes to chartContainer,
        // busyView and timeView.
        refresh();
        return view;
    }

    @Override
    public void onDestroyView() {

        // Saves only when at least one refresh has produced a chart, and only while the app is
        // reported ready.
        if (chart != null && ProVersionChecker.isAppReady()) {
            Bitmap chartBitmap = chart.getChartBitmap();
            if (chartBitmap != null) {

                File file = new File(chartFilePath);
                File parentDir = file.getParentFile();
                // The result of mkdirs is not checked; if the folder still cannot be made, the
                // FileOutputStream constructor throws a FileNotFoundException, which the
                // IOException catch below handles.
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }

                // Try-with-resources closes the stream even when compress fails; each save
                // replaces the file from the previous one.
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    chartBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        super.onDestroyView();
    }

    @Override
    public void refresh() {
        // Each call makes a new task whose fields start fresh; AsyncTask runs doInBackground after
        // onPreExecute and before onPostExecute, so fields written in one step are ready for the
        // next. THREAD_POOL_EXECUTOR lets it run alongside other tasks instead of queueing on the
        // serial default executor.
        new AsyncTask<Void, Void, LineData>() {

            long totalDuration = 0;
            long incomingDuration;
            long outgoingDuration;
            // Largest hourly total in whole seconds; it sets the left axis maximum, and with
            // busiestHour it stays 0 when every bucket is under one second.
            int maxTotalSeconds = 0;
            // Shared by the incoming and outgoing series so that both fit under one right-axis
            // maximum.
            int maxOtherSeconds = 0;
            int busiestHour = 0;

            // Filled in onPreExecute on the UI thread, since getString needs the fragment's
            // context, and then read by doInBackground.
            String totalLabel;
            String incomingLabel;
            String outgoingLabel;

            ProgressDialog prog;

            @Override
            protected LineData doInBackground(Void... voids) {
                // With a null or empty result doInBackground returns null, and onPostExecute then
                // clears the chart container.
                final List<RecordedCall> rCalls = dao.getCallsBetween(startTime, endTime);
                if (rCalls != null && rCalls.size() > 0) {

                    // One bucket per hour of the day, 0 to 23. Each bucket holds the sum of
                    // getCallLength() values, which are later divided by 1000 as milliseconds.
                    final long[] totalHours = new long[24];
                    final long[] incomingHours = new long[24];
                    final long[] outgoingHours = new long[24];

                    Arrays.fill(totalHours, 0l);
                    Arrays.fill(incomingHours, 0l);
                    Arrays.fill(outgoingHours, 0l);

                    final Calendar cal = Calendar.getInstance();

                    for (RecordedCall r : rCalls) {
                        totalDuration += r.getCallLength();
                        cal.setTimeInMillis(r.getTimestamp());
                        // Uses the default Calendar's time zone, so a call starting at 14:35 local
                        // time goes into bucket 14; the whole call length counts there even if it
                        // runs past the hour.
                        int hour = cal.get(Calendar.HOUR_OF_DAY) % 24;
                        totalHours[hour] += r.getCallLength();
                        // Only a source of exactly "OUTGOING_CALL" counts as outgoing; every other
                        // value is added to the incoming buckets.
                        if (r.getSourceApp().equals("OUTGOING_CALL")) {
                            outgoingDuration += r.getCallLength();
                            outgoingHours[hour] += r.getCallLength();
                        } else {
                            incomingDuration += r.getCallLength();
                            incomingHours[hour] += r.getCallLength();
                        }
                    }

                    ArrayList<Entry> entriesTotal = new ArrayList<>();
                    for (int h = 0; h < 24; h++) {
                        // Integer division truncates: 90,500 ms gives 90 s, and a bucket under
                        // 1,000 ms becomes 0.
                        long value = totalHours[h] / 1000;
                        // The strict comparison keeps the earliest hour on a tie: if hours 9 and
                        // 15 both reach 300 s, busiestHour stays 9.
                        if (value > maxTotalSeconds) {
                            maxTotalSeconds = (int) value;
                            busiestHour = h;
                        }
                        entriesTotal.add(new Entry(h, value));
                    }

                    ArrayList<Entry> entriesIncoming = new ArrayList<>();
                    for (int h = 0; h < 24; h++) {
                        long value = incomingHours[h] / 1000;
                        // Compared against the same running maximum that the outgoing loop below
                        // keeps updating.
                        if (value > maxOtherSeconds) {
                            maxOtherSeconds = (int) value;
                        }

                        entriesIncoming.add(new Entry(h, value));
                    }

                    ArrayList<Entry> entriesOutgoing = new ArrayList<>();
                    for (int h = 0; h < 24; h++) {
                        long value = outgoingHours[h] / 1000;
                        if (value > maxOtherSeconds) {
                            maxOtherSeconds = (int) value;
                        }
                        entriesOutgoing.add(new Entry(h, value));
                    }

                    // create the data sets
                    LineDataSet set1 = new LineDataSet(entriesTotal, totalLabel);
                    // The total series uses the left axis; the incoming and outgoing series use
                    // the right axis, so each group is scaled separately.
                    set1.setAxisDependency(YAxis.AxisDependency.LEFT);
                    set1.setColor(ColorTemplate.getHoloBlue());
                    set1.setCircleColor(Color.BLACK);
                    set1.setLineWidth(2f);
                    set1.setCircleRadius(3f);
                    set1.setFillAlpha(65);
                    set1.setFillColor(ColorTemplate.getHoloBlue());
                    set1.setHighLightColor(Color.rgb(244, 117, 117));
                    set1.setDrawCircleHole(false);

                    LineDataSet set2 = new LineDataSet(entriesIncoming, incomingLabel);
                    set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
                    set2.setColor(Color.YELLOW);
                    set2.setCircleColor(Color.BLACK);
                    set2.setLineWidth(2f);
                    set2.setCircleRadius(3f);
                    set2.setFillAlpha(65);
                    set2.setFillColor(Color.RED);
                    set2.setDrawCircleHole(false);
                    set2.setHighLightColor(ColorTemplate.colorWithAlpha(Color.YELLOW, 200));

                    LineDataSet set3 = new LineDataSet(entriesOutgoing, outgoingLabel);
                    set3.setAxisDependency(YAxis.AxisDependency.RIGHT);
                    set3.setColor(Color.RED);
                    set3.setCircleColor(Color.BLACK);
                    set3.setLineWidth(2f);
                    set3.setCircleRadius(3f);
                    set3.setFillAlpha(65);
                    set3.setFillColor(Color.rgb(244, 117, 117));
                    set3.setDrawCircleHole(false);
                    set3.setHighLightColor(Color.rgb(244, 117, 117));

                    // The order of the sets here is the order of the legend entries.
                    LineData data = new LineData(set1, set2, set3);
                    data.setValueTextColor(Color.BLACK);
                    data.setValueTextSize(9f);

                    return data;
                }
                return null;
            }

            @Override
            protected void onPostExecute(LineData lineData) {
                super.onPostExecute(lineData);
                Activity act;
                // The task can finish after the fragment has been detached. getActivity() would
                // then be null, and views must not be touched; only the progress dialog is closed.
                if (!(isAdded() && (act = getActivity()) != null)) {
                    if (prog != null && prog.isShowing()) {
                        try {
                            prog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }

                if (lineData != null) {
                    // A new chart each time; the old one is dropped by removeAllViews before this
                    // one is added.
                    chart = new LineChart(act);
                    chart.setOnChartValueSelectedListener(BusyHourFragment.this);

                    chart.getDescription().setEnabled(false);

                    // enable touch gestures
                    chart.setTouchEnabled(true);

                    // enable scaling and dragging
                    chart.setDragDecelerationFrictionCoef(0.9f);
                    chart.setDragEnabled(true);
                    chart.setScaleEnabled(true);
                    chart.setDrawGridBackground(false);
                    chart.setHighlightPerDragEnabled(true);

                    chart.setPinchZoom(true);

                    // set data
                    chart.setData(lineData);

                    // get the legend
                    Legend l = chart.getLegend();

                    // modify the legend ...
                    l.setForm(Legend.LegendForm.LINE);
                    l.setTypeface(typeface);
                    l.setTextSize(11f);
                    l.setTextColor(Color.BLACK);
                    l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
                    l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
                    l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
                    l.setDrawInside(false);

                    XAxis xAxis = chart.getXAxis();
                    xAxis.setTypeface(typeface);
                    xAxis.setTextSize(11f);
                    xAxis.setTextColor(Color.BLACK);
                    xAxis.setDrawGridLines(false);
                    xAxis.setDrawAxisLine(false);

                    xAxis.setValueFormatter(new IAxisValueFormatter() {

                        private DecimalFormat formatter = new DecimalFormat();

                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            // Labels only whole-number x positions: 7.0 gives "7-8h" and 7.5 gives
                            // an empty label, so labels between hours on a zoomed axis stay blank.
                            int vi = (int) value;
                            return vi == value ? formatter.format(value).concat("-")
                                    .concat(formatter.format(value + 1)).concat("h") : "";
                        }
                    });

                    YAxis leftAxis = chart.getAxisLeft();
                    leftAxis.setTypeface(typeface);
                    leftAxis.setTextColor(ColorTemplate.getHoloBlue());
                    // Adds five seconds of headroom; with no bucket of one second or more, the
                    // axis spans 0 to 5.
                    leftAxis.setAxisMaximum(maxTotalSeconds + 5);
                    leftAxis.setAxisMinimum(0f);
                    leftAxis.setDrawGridLines(true);
                    leftAxis.setGranularityEnabled(true);

                    leftAxis.setValueFormatter(new IAxisValueFormatter() {

                        private DecimalFormat formatter = new DecimalFormat();

                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            return formatter.format(value).concat("s");
                        }
                    });

                    YAxis rightAxis = chart.getAxisRight();
                    rightAxis.setTypeface(typeface);
                    rightAxis.setTextColor(Color.RED);
                    // Ten seconds of headroom above the larger of the incoming and outgoing peaks.
                    rightAxis.setAxisMaximum(maxOtherSeconds + 10);
                    rightAxis.setAxisMinimum(0f);
                    rightAxis.setDrawGridLines(false);
                    rightAxis.setDrawZeroLine(false);
                    rightAxis.setGranularityEnabled(false);

                    rightAxis.setValueFormatter(new IAxisValueFormatter() {

                        private DecimalFormat formatter = new DecimalFormat();

                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            return formatter.format(value).concat("s");
                        }
                    });

                    // Animates both axes over 2,000 ms each.
                    chart.animateXY(2000, 2000);

                    FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    // Clearing first keeps at most one chart in the container across repeated
                    // refreshes.
                    chartContainer.removeAllViews();
                    chartContainer.addView(chart, lParams);
                    chart.invalidate();

                    // Uses the same "h-h+1h" form as the x-axis labels; busiestHour 23 gives
                    // "23-24h".
                    String hourSpan = String.valueOf(busiestHour).concat("-").concat(String.valueOf((busiestHour + 1))).concat("h");
                    busyView.setText(hourSpan);
                    String dateRange = DateUtils.formatDate(act, startTime).concat(" - ").concat(DateUtils.formatDate(act, endTime));
                    timeView.setText(dateRange);
                    // The listener is inherited; it gets the same two strings that were just shown
                    // in the views.
                    if (listener != null) {
                        listener.onBusiestHourChanged(hourSpan);
                        listener.onRangeChanged(dateRange);
                    }
                } else {
                    // When there is no data only the chart goes away; busyView and timeView keep
                    // their text from the previous refresh.
                    chartContainer.removeAllViews();
                }

                // Reached on both the data and no-data paths; the catch covers a dialog whose
                // window can no longer be dismissed.
                if (prog != null && prog.isShowing()) {
                    try {
                        prog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Read here, before the background step, because getString must be called on the
                // attached fragment.
                totalLabel = getString(R.string.total);
                incomingLabel = getString(R.string.incoming);
                outgoingLabel = getString(R.string.outgoing);

                try {
                    // If showing the dialog throws, prog stays null, and both dismiss blocks in
                    // onPostExecute skip it through their null check.
                    prog = ProgressDialog.show(getActivity(), getString(R.string.app_name), getString(R.string.loading));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called for chart selections because the fragment is registered on each new chart; nothing
     * happens on a selection.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    /**
     * Called when a selection is cleared; it does nothing either.
     */
    @Override
    public void onNothingSelected() {
    }

}
