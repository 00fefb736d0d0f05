package com.zensalin.callrecorder.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.DetailStatisticsActivity;
import com.zensalin.callrecorder.model.ContactIdentity;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.common.RecordingStorage;
import com.zensalin.callrecorder.utils.DateUtils;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeopleChartFragment extends DateRangeFragment implements OnChartValueSelectedListener {
    /**
     * The chart image is kept in the recording storage root.
     */
    public static final String chartImagePath = RecordingStorage.getBaseDirectory()
            .concat("/")
            .concat("people-chart.png");
    private PieChart chart;
    private TextView totalText;
    private TextView outgoingText;
    private TextView incomingText;
    private TextView timeText;
    private FrameLayout chartContainer;
    private Typeface typeface = Typeface.DEFAULT;

    /**
     * The header is drawn at twice the size and the day count line in grey, for example "Call
     * time" over "7 days".
     */
    private SpannableString buildCenterText() {
        String header = getString(R.string.call_time);
        String text = header + "\n" + getDayCount() + " " + getString(R.string.days);
        SpannableString s = new SpannableString(text);
        s.setSpan(new RelativeSizeSpan(2f), 0, header.length(), 0);
        s.setSpan(new ForegroundColorSpan(Color.GRAY), header.length(), s.length(), 0);
        return s;
    }

    @Override
    protected void refresh() {
        // A new task is created on every refresh, so the running totals always start at zero. It
        // runs on the thread pool so it does not wait behind other AsyncTasks.
        new AsyncTask<Void, Void, PieData>() {

            long totalDuration = 0;
            long outgoingTotal;
            long incomingTotal;
            ProgressDialog progressDialog;
            String callTimeLabel;
            String otherLabel;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Labels are read here on the UI thread, while the fragment is attached, because
                // doInBackground builds the data set with them.
                callTimeLabel = getString(R.string.call_time);
                otherLabel = getString(R.string.other);
                // If showing the dialog fails, progressDialog stays null and the dismissal in
                // onPostExecute is skipped.
                try {
                    progressDialog = ProgressDialog.show(
                            getActivity(),
                            getString(R.string.app_name),
                            getString(R.string.loading));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected PieData doInBackground(Void... params) {
                List<RecordedCall> calls = dao.getCallsBetween(startTime, endTime);
                if (calls != null && calls.size() > 0) {
                    Map<String, Long> pairs = new HashMap<>();
                    Map<String, RecordedCall> recordedCallMap = new HashMap<>();
                    for (RecordedCall call : calls) {
                        // Each call's getCallLength value is added to the grand total and to the
                        // incoming or outgoing total. The totals are divided by 1000 before
                        // formatting, and each contact slice is a share of totalDuration.
                        totalDuration += call.getCallLength();

                        if (call.getSourceApp().equals("OUTGOING_CALL")) {
                            // cuoc goi gui di
                            outgoingTotal += call.getCallLength();
                        } else {
                            // nhan
                            incomingTotal += call.getCallLength();
                        }

                        // Calls are grouped by name, and a null name is a valid HashMap key. Only
                        // the first call seen for each name is kept in recordedCallMap, and it
                        // becomes the data of that contact's slice.
                        Long value = pairs.get(call.getName());
                        if (value != null) {
                            value += call.getCallLength();
                            pairs.put(call.getName(), value);
                        } else {
                            pairs.put(call.getName(), new Long(call.getCallLength()));
                            recordedCallMap.put(call.getName(), call);
                        }
                    }

                    // merge similar names
                    String[] keySet = new String[pairs.keySet().toArray().length];
                    for (int i = 0; i < keySet.length; i++) {
                        keySet[i] = (String) pairs.keySet().toArray()[i];
                    }
                    for (int i = 0; i < keySet.length; i++) {
                        for (int j = i + 1; j < keySet.length; j++) {
                            String name1 = keySet[i];
                            String name2 = keySet[j];

                            if (name1 != null && name2 != null) {
                                // Two names are merged when one starts with "0" and the rest of it
                                // appears inside the other. For example, "0912345" and "+84912345"
                                // match because the second contains "912345".
                                if ((name1.startsWith("0") && name2.contains(name1.substring(1))) ||
                                        (name2.startsWith("0") && name1.contains(name2.substring(1)))) {

                                    Long value1 = pairs.get(name1);
                                    Long value2 = pairs.get(name2);

                                    // The earlier name in the array keeps the sum and the later
                                    // one is removed. If name2 was already merged away, value2 is
                                    // null and name1 keeps its value. If name1 was removed
                                    // earlier, value1 is null and nothing changes.
                                    if (value1 != null) {
                                        if (value2 != null) {
                                            value1 += value2;
                                        }
                                        pairs.put(name1, value1);
                                        pairs.remove(name2);
                                    }

                                }
                            }
                        }
                    }

                    List<PieEntry> contactTimes = new ArrayList<>();

                    for (String name : pairs.keySet()) {
                        Long value = pairs.get(name);
                        if (value != null && value > 0) {
                            ContactIdentity call = recordedCallMap.get(name);
                            if (call != null) {
                                String number = call.getNumber();
                                if (number != null && number.length() > 10) {
                                    number = number.substring(0, 10).concat("..");
                                }
                                // The slice value is a fraction of the total: 30 out of 120 gives
                                // 0.25. setUsePercentValues on the chart turns this into 25.0%.
                                // The label is the number cut to 10 characters plus "..", so a
                                // 12-digit number shows its first 10 digits.
                                contactTimes.add(new PieEntry((float) ((double) value / (double) totalDuration), number, call));
                            }
                        }
                    }

                    // sort
                    Collections.sort(contactTimes, new Comparator<PieEntry>() {
                        @Override
                        public int compare(PieEntry o1, PieEntry o2) {
                            // Largest share first, so the first maxContacts entries are the top
                            // contacts.
                            return o1.getValue() < o2.getValue() ? 1 : o1.getValue() == o2.getValue() ? 0 : -1;
                        }
                    });

                    List<RecordedCall> restCalls = new ArrayList<>();
                    List<RecordedCall> highContactList = new ArrayList<>();
                    restCalls.addAll(calls);

                    // There are at most 9 contact slices, plus one "other" slice when more
                    // contacts exist, so never more than 10 slices.
                    int maxContacts = Math.min(contactTimes.size(), 9);
                    List<PieEntry> entries = new ArrayList<>();
                    for (int i = 0; i < maxContacts; i++) {
                        entries.add(contactTimes.get(i));
                        // Only the representative call of each top contact is removed here. Other
                        // calls with a matching name are filtered out in the loop below.
                        restCalls.remove(contactTimes.get(i).getData());
                        highContactList.add((RecordedCall) contactTimes.get(i).getData());
                    }
                    List<RecordedCall> otherCalls = new ArrayList<>();
                    // A remaining call is left out of the "other" list when its name equals a top
                    // contact's or matches it by the leading-zero rule.
                    for (RecordedCall call : restCalls) {
                        boolean had = false;
                        for (RecordedCall call2 : highContactList) {
                            String name1 = call.getName();
                            String name2 = call2.getName();
                            if (name1 != null && name2 != null) {
                                if (name1.equals(name2) || (name1.startsWith("0") && name2.contains(name1.substring(1))) ||
                                        (name2.startsWith("0") && name1.contains(name2.substring(1)))) {

                                    had = true;
                                }
                            }

                            if (had) break;
                        }
                        if (!had) otherCalls.add(call);
                    }

                    // The "other" slice sums the fractions of every contact past the top 9. Its
                    // data is the list of calls, which onValueSelected passes on as a list extra.
                    if (maxContacts < contactTimes.size()) {
                        float others = 0;
                        for (int i = maxContacts; i < contactTimes.size(); i++) {
                            others += contactTimes.get(i).getValue();
                        }

                        entries.add(new PieEntry(others, otherLabel, otherCalls));
                    }

                    PieDataSet dataSet = new PieDataSet(entries, callTimeLabel);

                    dataSet.setColors(ColorTemplate.VORDIPLOM_COLORS);
                    dataSet.setSliceSpace(2f);
                    dataSet.setValueTextColor(Color.BLACK);
                    dataSet.setValueTextSize(12f);
                    // This call comes after the one above, so the slice space used is 3f. The
                    // colours set above are likewise replaced by the combined list at
                    // setColors(colors).
                    dataSet.setSliceSpace(3f);
                    dataSet.setSelectionShift(5f);

                    // add a lot of colors
                    ArrayList<Integer> colors = new ArrayList<>();

                    for (int c : ColorTemplate.VORDIPLOM_COLORS)
                        colors.add(c);

                    for (int c : ColorTemplate.JOYFUL_COLORS)
                        colors.add(c);

                    for (int c : ColorTemplate.COLORFUL_COLORS)
                        colors.add(c);

                    for (int c : ColorTemplate.LIBERTY_COLORS)
                        colors.add(c);

                    for (int c : ColorTemplate.PASTEL_COLORS)
                        colors.add(c);

                    colors.add(ColorTemplate.getHoloBlue());

                    dataSet.setColors(colors);

                    PieData data = new PieData(dataSet);
                    data.setValueTypeface(typeface);
                    data.setValueFormatter(new IValueFormatter() {

                        private DecimalFormat decimalFormat = new DecimalFormat("##0.0");

                        @Override
                        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                            return decimalFormat.format(value).concat("%");
                        }
                    });
                    return data;
                } else {
                    // No calls in the range means no chart. onPostExecute then clears the
                    // container and shows zero totals.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(PieData pieData) {
                super.onPostExecute(pieData);
                // The fragment may have been detached while loading. In that case no view is
                // touched and only the dialog is dismissed.
                if (getActivity() != null && isAdded()) {
                    if (pieData != null) {
                        chart = new PieChart(getActivity());

                        chart.setUsePercentValues(true);
                        chart.getDescription().setEnabled(false);
                        chart.setExtraOffsets(5, 10, 5, 5);

                        chart.setDragDecelerationFrictionCoef(0.95f);

                        chart.setCenterTextTypeface(typeface);
                        chart.setCenterText(buildCenterText());

                        chart.setDrawHoleEnabled(true);
                        chart.setHoleColor(Color.WHITE);

                        chart.setTransparentCircleColor(Color.WHITE);
                        chart.setTransparentCircleAlpha(110);

                        chart.setHoleRadius(58f);
                        chart.setTransparentCircleRadius(61f);

                        chart.setDrawCenterText(true);

                        chart.setRotationAngle(0);
                        // enable rotation of the chart by touch
                        chart.setRotationEnabled(true);
                        chart.setHighlightPerTapEnabled(true);

                        chart.setOnChartValueSelectedListener(PeopleChartFragment.this);

                        chart.setData(pieData);
                        // Clears any selection left from the previous data.
                        chart.highlightValues(null);

                        chart.invalidate();
                        chart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
                        Legend l = chart.getLegend();
                        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
                        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
                        l.setOrientation(Legend.LegendOrientation.VERTICAL);
                        l.setDrawInside(false);
                        l.setXEntrySpace(7f);
                        l.setYEntrySpace(0f);
                        l.setYOffset(0f);
                        chart.setEntryLabelColor(Color.BLACK);
                        chart.setEntryLabelTypeface(typeface);
                        chart.setEntryLabelTextSize(12f);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        chartContainer.removeAllViews();
                        chartContainer.addView(chart, params);
                    } else {
                        chartContainer.removeAllViews();
                    }
                    // Durations are divided by 1000 and cast to int before formatting.
                    totalText.setText(DateUtils.formatDuration((int) (totalDuration / 1000)));
                    incomingText.setText(DateUtils.formatDuration((int) (incomingTotal / 1000)));
                    outgoingText.setText(DateUtils.formatDuration((int) (outgoingTotal / 1000)));
                    String time = DateUtils.getShortDateLabel(getActivity(), startTime)
                            .concat(" - ")
                            .concat(DateUtils.getShortDateLabel(getActivity(), endTime));
                    timeText.setText(time);

                    // The listener gets, in this order, the total, incoming and outgoing texts,
                    // then the date range.
                    if (listener != null) {
                        listener.onTotalChanged(totalText.getText().toString());
                        listener.onIncomingChanged(incomingText.getText().toString());
                        listener.onOutgoingChanged(outgoingText.getText().toString());
                        listener.onRangeChanged(time);
                    }
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_people_chart, container, false);
        chartContainer = view.findViewById(R.id.chartLayout);
        totalText = view.findViewById(R.id.totalView);
        outgoingText = view.findViewById(R.id.outgoingView);
        incomingText = view.findViewById(R.id.incomingView);
        timeText = view.findViewById(R.id.timeView);

        // refresh is called only after every view is bound, because onPostExecute writes to all of
        // them.
        refresh();
        return view;
    }


    @Override
    public void onDestroyView() {
        // The current chart is saved as a PNG at chartImagePath before the view goes away,
        // overwriting the previous image. A failure to open the file is only logged. PNG is
        // lossless, so the quality value of 100 has no effect.
        if (chart != null) {
            Bitmap bitmap = chart.getChartBitmap();
            if (bitmap != null) {
                File outputFile = new File(chartImagePath);
                File parent = outputFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }

                try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        Intent intent = new Intent(getActivity(), DetailStatisticsActivity.class);
        Object data = e.getData();
        // A contact slice carries one RecordedCall, while the "other" slice carries an ArrayList
        // of calls. Each is sent under its own extra key.
        if (data instanceof RecordedCall) {
            intent.putExtra("recordedCall", (RecordedCall) e.getData());
        } else if (data instanceof ArrayList) {
            intent.putParcelableArrayListExtra("recordedCallList", (ArrayList) data);
        }
        getActivity().startActivity(intent);
    }

    @Override
    public void onNothingSelected() {
    }
}
