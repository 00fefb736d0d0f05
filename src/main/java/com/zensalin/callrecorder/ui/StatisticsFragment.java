/*
 * Shows call statistics for a date range: per-day incoming and outgoing talk time as a stacked bar
 * chart, per-hour talk time as a three-line chart, text totals, averages, the busiest hour and a
 * coloured list of call notes. The calls come either from a list passed in the fragment arguments
 * or, once a contact is chosen, from a dao query for that contact over startTime to endTime.
 * refresh() does the counting on a background AsyncTask and rebuilds both charts and all text
 * views on the main thread. A popup in the action bar picks 30 days, 7 days or a custom range, and
 * each choice ends in a refresh. A search view filters a deduplicated contact list built from the
 * passed calls; tapping a contact makes it the selection and refreshes.
 */
package com.zensalin.callrecorder.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.adapter.ContactAdapter;
import com.zensalin.callrecorder.adapter.RecordedCallsAdapter;
import com.zensalin.callrecorder.l.ActionItem;
import com.zensalin.callrecorder.l.ActionPopupMenu;
import com.zensalin.callrecorder.model.ContactIdentity;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.utils.DateUtils;
import com.zensalin.callrecorder.utils.DialogUtils;
import com.zensalin.callrecorder.utils.VietnameseTextUtils;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Reads startTime, endTime, dao and getDayCount() from DateRangeFragment and acts as its own
 * listener for query changes and closing of the search view.
 */
public class StatisticsFragment extends DateRangeFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Calls passed in the arguments under "recordedCallList"; used as the data source while no
     * contact is selected, and as the source of the contact list.
     */
    private ArrayList<RecordedCall> calls;
    /**
     * When non-null, refresh() ignores calls and asks the dao for this contact's calls in the
     * current range.
     */
    private RecordedCall selectedCall;
    /**
     * Written from the background thread at the end of each refresh with the list that was
     * counted.
     */
    private List<RecordedCall> visibleCalls;
    private BarChart barChart;
    private LineChart lineChart;
    private FrameLayout barChartContainer;
    private FrameLayout lineChartContainer;
    private TextView totalView;
    private TextView outgoingView;
    private TextView incomingView;
    private TextView averageView;
    private TextView busyView;
    private ListView callListView;
    private SearchView searchView;
    /**
     * The same list instance is handed to the ContactAdapter, so the search filter changes what
     * the list view shows by clearing and refilling it in place.
     */
    private List<ContactIdentity> filteredContacts;
    /**
     * Full deduplicated contact list that each search query is matched against.
     */
    private List<ContactIdentity> allContacts;
    private MenuItem searchMenuItem;
    private ContactAdapter callAdapter;
    /**
     * Period picker with three entries; its listener sets the range and triggers a refresh.
     */
    private ActionPopupMenu filterPopup;
    private TextView periodView;
    private TextView titleView;
    private TextView conversationView;
    /**
     * Direction labels built with the selected number (or the generic "other" string) and used by
     * buildCallSummary.
     */
    private String outgoingLabel;
    private String incomingLabel;
    /**
     * Custom range dialog, created on first use and reused afterwards.
     */
    private Dialog rangeDialog;
    /**
     * 30 or 7 for the preset periods, -1 after a custom range was applied; saved and restored with
     * the instance state.
     */
    private int dayCount;


    /**
     * The lists exist from construction so the search listener and onCreateView can use them
     * before any data is loaded.
     */
    public StatisticsFragment() {
        filteredContacts = new ArrayList<>();
        allContacts = new ArrayList<>();
    }

    /**
     * Builds one styled text from every call that has a note: the call time, a space, the
     * direction label, a newline and the note, with a blank line between calls. Returns null for a
     * null or empty list and also when no call has a note.
     */
    private SpannableStringBuilder buildCallSummary(List<RecordedCall> calls) {
        if (calls != null && calls.size() > 0) {
            // inColor and outColor are the same greens and reds the bar chart uses for incoming
            // and outgoing time.
            int timeColor = Color.parseColor("#169884");
            int noteColor = Color.parseColor("#9E9D24");
            int inColor = Color.parseColor("#65b520");
            int outColor = Color.parseColor("#d34329");
            Spanned finalText = null;
            for (RecordedCall call : calls) {
                // Calls without a note add nothing, so a list whose calls all lack notes yields
                // null.
                if (call.getNote() != null) {
                    SpannableStringBuilder timeSsb = new SpannableStringBuilder(DateUtils.formatDateTime(new Date(call.getTimestamp())));
                    timeSsb.setSpan(new ForegroundColorSpan(timeColor), 0, timeSsb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    SpannableStringBuilder directionSsb;
                    ForegroundColorSpan colorSpan;
                    // Only a source value equal to "INCOMING_CALL" ignoring case gets the incoming
                    // label; any other value, including other strings, is shown as outgoing.
                    if ("INCOMING_CALL".equalsIgnoreCase(call.getSourceApp())) {
                        directionSsb = new SpannableStringBuilder(incomingLabel);
                        colorSpan = new ForegroundColorSpan(inColor);
                    } else {
                        directionSsb = new SpannableStringBuilder(outgoingLabel);
                        colorSpan = new ForegroundColorSpan(outColor);
                    }
                    directionSsb.setSpan(colorSpan, 0, directionSsb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    SpannableStringBuilder noteSsb = new SpannableStringBuilder(call.getNote());
                    noteSsb.setSpan(new ForegroundColorSpan(noteColor), 0, noteSsb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    // The first entry starts the text; each later one is appended after a blank
                    // line, e.g. two noted calls give "time dir\nnote\n\ntime dir\nnote".
                    if (finalText == null)
                        finalText = (Spanned) TextUtils.concat(timeSsb, " ", directionSsb, "\n", noteSsb);
                    else
                        finalText = (Spanned) TextUtils.concat(finalText, "\n\n", timeSsb, " ", directionSsb, "\n", noteSsb);
                }
            }
            // The concatenated Spanned is copied into a builder so callers get a mutable
            // SpannableStringBuilder.
            if (finalText != null) {
                SpannableStringBuilder builder = new SpannableStringBuilder(finalText);
                return builder;
            }
        }
        return null;
    }

    /**
     * Fills the period popup and wires its choices to the date range and refresh. It reads
     * periodView, which is only assigned in onCreateOptionsMenu; the popup is only shown from a
     * click on that view.
     */
    private void setupFilterPopup() {
        filterPopup = new ActionPopupMenu(getActivity(), 1);
        filterPopup.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        String days = getString(R.string.days);
        // Order matters: the listener treats action id 1 as the 7-day entry, id 2 as the custom
        // entry and any other id as 30 days.
        String[] itemNames = new String[]{"30 " + days, "7 " + days, getString(R.string.custom)};
        for (int i = 0; i < itemNames.length; i++) {
            ActionItem item = new ActionItem(i, itemNames[i]);
            filterPopup.addItem(item);
        }

        filterPopup.setActionListener(new ActionPopupMenu.ActionListener() {
            @Override
            public void onActionClick(ActionPopupMenu actionPopupMenu, int actionItemIndex, int actionIndex) {
                ActionItem item = filterPopup.getItem(actionItemIndex);
                filterPopup.dismiss();
                // The label shows the picked entry at once; if a custom range is then cancelled or
                // rejected, onCanceled puts back the preset label.
                periodView.setText(item.getTitle());
                if (item.getActionId() == 2) {
                    // The dialog and its callback are built once; later custom picks reopen the
                    // same dialog.
                    if (rangeDialog == null) {
                        rangeDialog = DialogUtils.createTimeSelectorDialog(getActivity(), new DialogUtils.DateRangeCallback() {
                            @Override
                            public void onDateRangeSet(int startDay, int startMonth, int startYear, int endDay, int endMonth, int endYear) {
                                Calendar calendarStart = Calendar.getInstance();
                                // The start day begins at 00:00. Calendar months are zero-based,
                                // so the callback's month values are used as such.
                                calendarStart.set(startYear, startMonth, startDay, 0, 0);
                                Calendar calendarEnd = Calendar.getInstance();
                                // The end covers the whole end day up to 23:59:59, so picking the
                                // same day for start and end still gives a valid range of almost
                                // one day.
                                calendarEnd.set(endYear, endMonth, endDay, 23, 59, 59);
                                // An end at or before the start shows a toast and is handled like
                                // a cancel, leaving the range and data untouched.
                                if (calendarEnd.getTimeInMillis() <= calendarStart.getTimeInMillis()) {
                                    Toast.makeText(getActivity(), getString(R.string.invalid_date_range), Toast.LENGTH_SHORT).show();
                                    onCanceled();
                                    return;
                                }
                                // -1 marks the custom range, so later cancels no longer restore a
                                // preset label.
                                dayCount = -1;
                                startTime = calendarStart.getTimeInMillis();
                                endTime = calendarEnd.getTimeInMillis();
                                // Only a valid custom range reaches this refresh.
                                refresh();
                            }

                            @Override
                            public void onCanceled() {
                                // Restores the preset label only when a preset was active; after a
                                // custom range (dayCount -1) the label keeps showing the custom
                                // entry.
                                if (dayCount == 30) {
                                    periodView.setText(filterPopup.getItem(0).getTitle());
                                } else if (dayCount == 7) {
                                    periodView.setText(filterPopup.getItem(1).getTitle());
                                }
                            }
                        });
                    }
                    rangeDialog.show();
                } else {
                    // Both presets clear startTime and endTime to -1 and differ only in the day
                    // count passed on.
                    if (item.getActionId() == 1) {
                        startTime = endTime = -1;
                        dayCount = 7;
                    } else {
                        startTime = endTime = -1;
                        dayCount = 30;
                    }
                    // The preset path does not call refresh() here; it hands the count to
                    // setLastDays from the parent class.
                    setLastDays(dayCount, true);
                }
            }
        });
        filterPopup.setDismissListener(new ActionPopupMenu.DismissListener() {
            @Override
            public void onDismiss() {

            }
        });

    }

    /**
     * Each call starts a new AsyncTask on the thread pool executor, so overlapping refreshes may
     * run in parallel rather than one after another; each writes its own results into the views
     * when it finishes.
     */
    @Override
    public void refresh() {
        // Totals for the range, summed in milliseconds in doInBackground and read by
        // onPostExecute.
        new AsyncTask<Void, Void, Void>() {
            long totalTimes = 0;
            long incomingTimes = 0;
            long outgoingTimes = 0;
            int incomingCalls = 0;
            int outgoingCalls = 0;
            // Largest per-hour total, in whole seconds, for all calls and for each direction; they
            // set the line chart's axis maxima.
            int totalHourHighest = 0;
            int incomingHourHighest = 0;
            int outgoingHourHighest = 0;
            // Hour of day (0 to 23) with the largest total talk time.
            int peakTime = 0;

            // Chart data and summary text stay null when there is nothing to show, which makes
            // onPostExecute hide the chart containers.
            ProgressDialog progressDialog;
            LineData lineData;
            BarData barData;
            SpannableStringBuilder spannableStringBuilder;
            // These titles are filled by onPreExecute on the main thread, which runs before
            // doInBackground reads them for the data set labels.
            String title;
            String inTitle;
            String outTitle;
            String totalTitle;

            @Override
            protected Void doInBackground(Void[] params) {
                // With a contact selected, the passed list is replaced by a dao query for that
                // contact's calls between startTime and endTime.
                List<RecordedCall> displayedCalls = calls;
                if (selectedCall != null) {
                    displayedCalls = dao.getCallsBetweenForNumber(startTime, endTime
                            , selectedCall.getName());
                }
                if (displayedCalls != null && displayedCalls.size() > 0) {
                    RecordedCallsAdapter.markDateHeaders(displayedCalls);
                    // One bucket per day in the range; index 0 is the day containing endTime,
                    // higher indexes go back in time.
                    int dayCounter = getDayCount();
                    // These local arrays shadow the task fields of the same names, so the totals
                    // below are written through this. while the per-day buckets use the locals.
                    long[] incomingTimes = new long[dayCounter];
                    long[] outgoingTimes = new long[dayCounter];
                    Arrays.fill(incomingTimes, 0);
                    Arrays.fill(outgoingTimes, 0);
                    // Day distances are measured from the start of the end day, so each call lands
                    // in a bucket by calendar day, not by elapsed hours.
                    long endDateBegin = DateUtils.getStartOfDay(endTime);
                    for (RecordedCall call : displayedCalls) {
                        // A passed list may hold calls outside the chosen range; they are left out.
                        if (call.getTimestamp() < startTime || call.getTimestamp() > endTime) {
                            continue;
                        }
                        long callDateBegin = DateUtils.getStartOfDay(call.getTimestamp());
                        // Days between the end day and the call day, wrapped by the bucket count;
                        // e.g. a call three days before the end day in a 7-day range gives 3 *
                        // 86,400,000 / 86,400,000 = 3, and 3 % 7 = 3.
                        int addIndex = (int) ((endDateBegin - callDateBegin) / (24 * 3600 * 1000)) % dayCounter;
                        // getCallLength() is summed as milliseconds here. The totals are divided
                        // by 1000 only when displayed, and the per-day buckets are divided just
                        // below.
                        this.totalTimes += call.getCallLength();
                        // Only a source value exactly "OUTGOING_CALL" counts as outgoing; every
                        // other value is counted as incoming.
                        if (call.getSourceApp().equals("OUTGOING_CALL")) {
                            this.outgoingTimes += call.getCallLength();
                            outgoingTimes[addIndex] += call.getCallLength();
                            this.outgoingCalls++;
                        } else {
                            this.incomingTimes += call.getCallLength();
                            incomingTimes[addIndex] += call.getCallLength();
                            this.incomingCalls++;
                        }
                    }
                    // Integer division to seconds drops any remainder, e.g. 1,999 ms becomes 1 s.
                    for (int i = 0; i < dayCounter; i++) {
                        incomingTimes[i] = incomingTimes[i] / 1000;
                        outgoingTimes[i] = outgoingTimes[i] / 1000;
                    }

                    ArrayList<BarEntry> timeEntries = new ArrayList<>();
                    for (int i = 0; i < dayCounter; i++) {
                        // Each bar stacks incoming seconds first and outgoing seconds second,
                        // matching the colour and stack label order below.
                        float[] vals = new float[]{incomingTimes[i], outgoingTimes[i]};
                        timeEntries.add(new BarEntry(i, vals));
                    }

                    BarDataSet set1 = new BarDataSet(timeEntries, title);
                    set1.setColors(new int[]{Color.parseColor("#65b520"), Color.parseColor("#d34329")});
                    set1.setStackLabels(new String[]{inTitle, outTitle});
                    // Hides the text of empty segments so days without calls carry no labels.
                    set1.setValueFormatter(new IValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                            float[] vals = ((BarEntry) entry).getYVals();
                            // A label is blank only when this segment and the outgoing value are
                            // both zero or less; e.g. vals {0, 40} still shows "0" on the incoming
                            // segment, while {0, 0} shows nothing.
                            if (value <= 0 && vals[1] <= 0)
                                return "";
                            else
                                return (int) value + "";
                        }
                    });

                    ArrayList<IBarDataSet> setArray = new ArrayList<>();
                    setArray.add(set1);
                    // barData is only set when the list had calls; otherwise onPostExecute removes
                    // and hides the bar chart.
                    BarData data = new BarData(setArray);
                    data.setValueTextColor(Color.WHITE);
                    barData = data;
                }

                // Second pass over the same calls, bucketing talk time by hour of day across the
                // whole range.
                if (displayedCalls != null && displayedCalls.size() > 0) {
                    long[] incomingTimes = new long[24];
                    long[] outgoingTimes = new long[24];
                    long[] allTimes = new long[24];
                    Arrays.fill(incomingTimes, 0);
                    Arrays.fill(outgoingTimes, 0);
                    Arrays.fill(allTimes, 0);
                    // The hour comes from the device's default time zone, like the day boundaries
                    // above.
                    Calendar calendar = Calendar.getInstance();
                    // Totals were already summed in the daily pass; only the hourly buckets are filled here.
                    for (RecordedCall call : displayedCalls) {
                        if (call.getTimestamp() < startTime || call.getTimestamp() > endTime) {
                            continue;
                        }
                        calendar.setTimeInMillis(call.getTimestamp());
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        // HOUR_OF_DAY is already 0 to 23, so the modulo leaves the index unchanged
                        // and keeps it within the 24 buckets.
                        hour = hour % 24;
                        allTimes[hour] += call.getCallLength();
                        if (call.getSourceApp().equals("OUTGOING_CALL")) {
                            outgoingTimes[hour] += call.getCallLength();
                        } else {
                            incomingTimes[hour] += call.getCallLength();
                        }
                    }

                    // peakIndex stays 0 when every hour is empty, so the busy label then reads
                    // 0-1h.
                    int peakIndex = 0;
                    ArrayList<Entry> totalTimeEntries = new ArrayList<>();
                    for (int i = 0; i < 24; i++) {
                        allTimes[i] = allTimes[i] / 1000;
                        // A strict comparison keeps the earliest hour when two hours tie for the
                        // maximum.
                        if (allTimes[i] > totalHourHighest) {
                            totalHourHighest = (int) allTimes[i];
                            peakIndex = i;
                        }
                        totalTimeEntries.add(new Entry(i, allTimes[i]));
                    }

                    ArrayList<Entry> incomingTimeEntries = new ArrayList<>();
                    for (int i = 0; i < 24; i++) {
                        incomingTimes[i] = incomingTimes[i] / 1000;
                        if (incomingTimes[i] > incomingHourHighest) {
                            incomingHourHighest = (int) incomingTimes[i];
                        }
                        incomingTimeEntries.add(new Entry(i, incomingTimes[i]));
                    }

                    ArrayList<Entry> outgoingTimeEntries = new ArrayList<>();
                    for (int i = 0; i < 24; i++) {
                        outgoingTimes[i] = outgoingTimes[i] / 1000;
                        if (outgoingTimes[i] > outgoingHourHighest) {
                            outgoingHourHighest = (int) outgoingTimes[i];
                        }
                        outgoingTimeEntries.add(new Entry(i, outgoingTimes[i]));
                    }
                    peakTime = peakIndex;
                    LineDataSet totalTimeSet = new LineDataSet(totalTimeEntries, totalTitle);
                    // The total line uses the left axis and the two direction lines share the
                    // right axis, since each axis gets its own maximum.
                    totalTimeSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                    totalTimeSet.setColor(ColorTemplate.getHoloBlue());
                    totalTimeSet.setCircleColor(Color.BLACK);
                    totalTimeSet.setLineWidth(2f);
                    totalTimeSet.setCircleRadius(3f);
                    totalTimeSet.setFillAlpha(65);
                    totalTimeSet.setFillColor(ColorTemplate.getHoloBlue());
                    totalTimeSet.setHighLightColor(Color.rgb(244, 117, 117));
                    totalTimeSet.setDrawCircleHole(false);


                    LineDataSet incomingSet = new LineDataSet(incomingTimeEntries, inTitle);
                    incomingSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
                    incomingSet.setColor(Color.YELLOW);
                    incomingSet.setCircleColor(Color.BLACK);
                    incomingSet.setLineWidth(2f);
                    incomingSet.setCircleRadius(3f);
                    incomingSet.setFillAlpha(65);
                    incomingSet.setFillColor(Color.RED);
                    incomingSet.setDrawCircleHole(false);
                    incomingSet.setHighLightColor(ColorTemplate.colorWithAlpha(Color.YELLOW, 200));

                    LineDataSet outgoingSet = new LineDataSet(outgoingTimeEntries, outTitle);
                    outgoingSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
                    outgoingSet.setColor(Color.RED);
                    outgoingSet.setCircleColor(Color.BLACK);
                    outgoingSet.setLineWidth(2f);
                    outgoingSet.setCircleRadius(3f);
                    outgoingSet.setFillAlpha(65);
                    outgoingSet.setFillColor(Color.rgb(244, 117, 117));
                    outgoingSet.setDrawCircleHole(false);
                    outgoingSet.setHighLightColor(Color.rgb(244, 117, 117));

                    // Data set order fixes the legend order: total, incoming, outgoing.
                    LineData data = new LineData(totalTimeSet, incomingSet, outgoingSet);
                    data.setValueTextColor(Color.BLACK);
                    data.setValueTextSize(9f);
                    lineData = data;
                }

                // Records the list just counted, which may be the dao result rather than calls.
                visibleCalls = displayedCalls;
                // May be null; onPostExecute then keeps the previous conversation text.
                spannableStringBuilder = buildCallSummary(displayedCalls);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // After the fragment is detached, the views and getString are no longer usable, so
                // results are dropped and only the progress dialog is closed.
                if (getActivity() == null || !isAdded()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    return;
                }
                // A fresh BarChart is created on every refresh and replaces the old one in its
                // container.
                if (barData != null) {
                    barChart = new BarChart(getActivity());
                    barChart.getDescription().setEnabled(false);
                    barChart.setMaxVisibleValueCount(40);
                    barChart.setPinchZoom(false);
                    barChart.setDrawGridBackground(false);
                    barChart.setDrawBarShadow(false);
                    barChart.setDrawValueAboveBar(false);
                    barChart.setHighlightFullBarEnabled(false);

                    YAxis leftAxis = barChart.getAxisLeft();
                    // Bar values are whole seconds, so the left axis shows them with an "s" suffix
                    // from zero up.
                    leftAxis.setValueFormatter(new SecondsFormatter());
                    leftAxis.setAxisMinimum(0);

                    barChart.getAxisRight().setEnabled(false);

                    barChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            int index = (int) value;
                            // Only whole-number positions get a date; bar i is labelled with
                            // endTime minus i days, matching the bucket index, so the newest day
                            // is at position 0.
                            if (index == value)
                                return DateUtils.getDateLabelShortYear(getActivity(), endTime - index * 24 * 3600 * 1000L);
                            return "";
                        }
                    });
                    barChart.getXAxis().setPosition(XAxis.XAxisPosition.TOP);

                    barChart.setData(barData);
                    barChart.animateXY(1000, 1000);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // The container is cleared first so only the new chart is shown.
                    barChartContainer.removeAllViews();
                    barChartContainer.addView(barChart, params);
                    barChart.setFitBars(true);
                    barChart.invalidate();
                    barChartContainer.setVisibility(View.VISIBLE);
                } else {
                    // No data hides the container instead of showing an empty chart.
                    barChartContainer.removeAllViews();
                    barChartContainer.setVisibility(View.GONE);
                }

                // The line chart is likewise rebuilt each refresh with the hourly data.
                if (lineData != null) {
                    lineChart = new LineChart(getActivity());
                    lineChart.getDescription().setEnabled(false);
                    lineChart.setTouchEnabled(true);
                    lineChart.setDragDecelerationFrictionCoef(0.9f);
                    lineChart.setDragEnabled(true);
                    lineChart.setScaleEnabled(true);
                    lineChart.setDrawGridBackground(false);
                    lineChart.setHighlightPerDragEnabled(true);
                    lineChart.setPinchZoom(true);
                    lineChart.setData(lineData);

                    Legend l = lineChart.getLegend();
                    l.setForm(Legend.LegendForm.LINE);
                    l.setTypeface(Typeface.DEFAULT);
                    l.setTextSize(11f);
                    l.setTextColor(Color.BLACK);
                    l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
                    l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
                    l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
                    l.setDrawInside(false);

                    XAxis xAxis = lineChart.getXAxis();
                    xAxis.setTypeface(Typeface.DEFAULT);
                    xAxis.setTextSize(11f);
                    xAxis.setTextColor(Color.BLACK);
                    xAxis.setDrawGridLines(false);
                    xAxis.setDrawAxisLine(false);
                    // Whole-number positions become an hour span, e.g. 13 gives "13-14h";
                    // in-between positions stay blank.
                    xAxis.setValueFormatter(new IAxisValueFormatter() {
                        private DecimalFormat format = new DecimalFormat();

                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            if ((int) value == value) {
                                return format.format(value) + "-" + format.format((value + 1)) + "h";
                            }
                            return "";
                        }
                    });


                    YAxis leftAxis = lineChart.getAxisLeft();
                    leftAxis.setTypeface(Typeface.DEFAULT);
                    leftAxis.setTextColor(ColorTemplate.getHoloBlue());
                    // The maximum is 5 above the busiest hour's total seconds, e.g. 300 s gives an
                    // axis up to 305.
                    leftAxis.setAxisMaximum(totalHourHighest + 5);
                    leftAxis.setAxisMinimum(0f);
                    leftAxis.setDrawGridLines(true);
                    leftAxis.setGranularityEnabled(true);
                    leftAxis.setValueFormatter(new IAxisValueFormatter() {
                        private DecimalFormat format = new DecimalFormat();

                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            return format.format(value).concat("s");
                        }
                    });

                    YAxis rightAxis = lineChart.getAxisRight();
                    rightAxis.setTypeface(Typeface.DEFAULT);
                    rightAxis.setTextColor(Color.RED);
                    // The right axis tops out 10 above the larger of the two direction peaks, e.g.
                    // 120 and 90 give 130.
                    rightAxis.setAxisMaximum(Math.max(incomingHourHighest, outgoingHourHighest) + 10);
                    rightAxis.setAxisMinimum(0f);
                    rightAxis.setDrawGridLines(false);
                    rightAxis.setDrawZeroLine(false);
                    rightAxis.setGranularityEnabled(false);
                    rightAxis.setValueFormatter(new IAxisValueFormatter() {
                        private DecimalFormat format = new DecimalFormat();

                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            return format.format(value).concat("s");
                        }
                    });

                    lineChart.animateXY(1000, 1000);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lineChartContainer.removeAllViews();
                    lineChartContainer.addView(lineChart, params);
                    lineChart.invalidate();
                    lineChartContainer.setVisibility(View.VISIBLE);
                } else {
                    lineChartContainer.removeAllViews();
                    lineChartContainer.setVisibility(View.GONE);
                }

                // Localized words read here, on the main thread, for the text summaries below.
                String times = getString(R.string.conversation_s);
                String time = getString(R.string.conversation);
                String on = getString(R.string.in);
                String day = getString(R.string.day);
                // Each line reads count, the localized words and a duration from whole seconds;
                // e.g. 3 incoming and 2 outgoing calls totalling 250,000 ms give 5 calls in the
                // duration of 250 seconds.
                totalView.setText(incomingCalls + outgoingCalls + " " + times + " " + on + " " + DateUtils.formatDuration((int) (totalTimes / 1000)));
                incomingView.setText(incomingCalls + " " + times + " " + on + " " + DateUtils.formatDuration((int) (incomingTimes / 1000)));
                outgoingView.setText(outgoingCalls + " " + times + " " + on + " " + DateUtils.formatDuration((int) (outgoingTimes / 1000)));
                // This local shadows the dayCount field, so the averages divide by getDayCount()
                // rather than by the stored preset value, which is -1 for a custom range.
                int dayCount = getDayCount();
                DecimalFormat decimalFormat = new DecimalFormat("###0.00");
                // Calls per day with two decimals, e.g. 14 calls over 7 days gives "2.00".
                String day_text = decimalFormat.format((float) (incomingCalls + outgoingCalls) * 1f / (float) dayCount).concat(" ").concat(times).concat("/").concat(day).concat("\n");
                // Average length per call in seconds, e.g. 600,000 ms over 5 calls gives 120. With
                // no calls this is 0f/0f, NaN, and the int cast turns it into 0.
                String numberText = DateUtils.formatDuration((int) (totalTimes * 1.f / 1000f / (float) (incomingCalls + outgoingCalls))).concat("/").concat(time).concat("\n");
                // Average talk time per day in seconds, truncated, e.g. 600,000 ms over 7 days
                // gives 85.71, shown as 85.
                String timeText = DateUtils.formatDuration((int) (totalTimes * 1f / 1000f / (float) dayCount)).concat("/").concat(day);
                averageView.setText(day_text.concat(numberText).concat(timeText));
                // The busiest hour as a one-hour span, e.g. peakTime 9 gives "9-10h".
                busyView.setText(peakTime + "-" + (peakTime + 1) + "h");
                // A null summary leaves the previous text in place.
                if (spannableStringBuilder != null)
                    conversationView.setText(spannableStringBuilder);
                // Dismissal is guarded by a try because the dialog may no longer be attached to a
                // window.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

            // Runs on the main thread before the background work and prepares the titles it needs.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The bar data set title carries the current range, e.g. call time followed by
                // start and end dates joined with " - ".
                String timeRangeData = DateUtils.getShortDateLabel(getActivity(), startTime).concat(" - ").concat(DateUtils.getShortDateLabel(getActivity(), endTime));
                this.title = getString(R.string.call_time).concat(" ").concat(timeRangeData);
                this.inTitle = getString(R.string.incoming);
                this.outTitle = getString(R.string.outgoing);
                this.totalTitle = getString(R.string.total);
                // A failure to show the dialog is only logged; the refresh still runs without it.
                try {
                    progressDialog = ProgressDialog.show(getActivity(), getString(R.string.app_name), getString(R.string.loading));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Rebuilds filteredContacts from allContacts for each query change; does nothing while there
     * are no passed calls.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (calls != null && calls.size() > 0) {
            filteredContacts.clear();
            // The query is trimmed, lowercased and stripped of Vietnamese accents before matching.
            String searchName = VietnameseTextUtils.removeAccents(newText.trim().toLowerCase());
            for (ContactIdentity contact : allContacts) {
                // Matches on the contact name as stored or on the lowercased, accent-stripped
                // number; an empty query is contained in every string, so it lists all contacts.
                if (contact.getName().contains(searchName)
                        || VietnameseTextUtils.removeAccents(contact.getNumber().toLowerCase()).contains(searchName)) {
                    filteredContacts.add(contact);
                }
            }
            // The adapter holds filteredContacts itself, so notifying it is enough to show the new
            // matches.
            if (callAdapter != null) {
                callAdapter.notifyDataSetChanged();
            }
        }
        return true;
    }

    /**
     * Returning false leaves submit handling to the SearchView; filtering already happened on each
     * change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Reads the arguments and any saved range before the view and menu are created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            // Argument keys are "recordedCall" for the selected call and "recordedCallList" for
            // the list of calls.
            selectedCall = getArguments().getParcelable("recordedCall");
            calls = getArguments().getParcelableArrayList("recordedCallList");
            // Without a selected call the labels use the generic "other" string instead of a
            // number.
            String name = getString(R.string.other);
            if (selectedCall != null)
                name = selectedCall.getNumber();
            outgoingLabel = getString(R.string.you_call_person, name);
            incomingLabel = getString(R.string.person_call_you, name);
        }
        // Saved values override the parent's range; keys must match those written in
        // onSaveInstanceState, and the current values serve as defaults.
        if (savedInstanceState != null) {
            startTime = savedInstanceState.getLong("DetailStatisticsFragment.mStartTime", startTime);
            endTime = savedInstanceState.getLong("DetailStatisticsFragment.mEndTime", endTime);
            dayCount = savedInstanceState.getInt("DetailStatisticsFragment.mDayCount", dayCount);
        }
    }

    /**
     * Builds the filter and search actions; the filter's action view supplies periodView, which
     * the popup listener writes to.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.statistical_detail, menu);
        MenuItem menuItem = menu.findItem(R.id.action_filter);
        View filterLayout = menuItem.getActionView();
        periodView = filterLayout.findViewById(R.id.frameCountView);
        periodView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                filterPopup.show(periodView);
            }
        });

        searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                // Opening the search shows the contact list under it.
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callListView.getVisibility() != View.VISIBLE) {
                            callListView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            // Search is hidden when there are no passed calls, since the contact list would be
            // empty.
            if (calls == null || calls.size() <= 0)
                searchMenuItem.setVisible(false);
            else
                searchMenuItem.setVisible(true);
        }
    }

    /**
     * Binds the views, builds the popup, starts the first refresh and fills the contact list from
     * the passed calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistics_detail, container, false);
        LinearLayout containerLayout = view.findViewById(R.id.containerLayout);
        barChartContainer = view.findViewById(R.id.barchartLayout);
        lineChartContainer = view.findViewById(R.id.linechartLayout);
        totalView = view.findViewById(R.id.totalView);
        outgoingView = view.findViewById(R.id.outgoingView);
        incomingView = view.findViewById(R.id.incomingView);
        averageView = view.findViewById(R.id.averageView);
        busyView = view.findViewById(R.id.busyView);
        titleView = view.findViewById(R.id.titleView);
        conversationView = view.findViewById(R.id.conversationView);
        callListView = view.findViewById(R.id.listView);
        callListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The contact's name is passed to the dao lookup; a null result leaves the
                        // selection and charts unchanged.
                        selectedCall = dao.findByPhoneNumber(filteredContacts.get(position).getName());
                        if (selectedCall != null) {
                            String name = selectedCall.getNumber();
                            outgoingLabel = getString(R.string.you_call_person, name);
                            incomingLabel = getString(R.string.person_call_you, name);
                            refresh();
                        }
                        // Search collapses and the list hides whether or not a call was found.
                        searchView.onActionViewCollapsed();
                        callListView.setVisibility(View.GONE);
                    }
                });
        // Title uses the selected call's number, or the generic "other" string when there is none.
        String name = selectedCall != null ? selectedCall.getNumber() : getString(R.string.other);
        String title = getString(R.string.content_conversation, name);
        titleView.setText(title);
        // The popup must exist before the user can open it; refresh() only starts the task here,
        // so the contact list below is built while it runs.
        setupFilterPopup();
        refresh();
        if (calls != null) {
            // Keeps the first call for each distinct name, in list order; e.g. names A, B, A give
            // [A, B]. Each new call is checked against every contact kept so far.
            filteredContacts = new ArrayList<>();
            for (RecordedCall recordedCall : calls) {
                boolean isContains = false;
                for (ContactIdentity i : filteredContacts) {
                    if (recordedCall.getName().equals(i.getName())) {
                        isContains = true;
                        break;
                    }
                }
                if (!isContains)
                    filteredContacts.add(recordedCall);
            }
            // allContacts keeps the full set so later searches can filter it, while
            // filteredContacts is what the adapter displays.
            allContacts.clear();
            allContacts.addAll(filteredContacts);
            callAdapter = new ContactAdapter(getActivity(), filteredContacts);
            callListView.setAdapter(callAdapter);
        }
        return view;
    }

    /**
     * Stores the range and day count under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("DetailStatisticsFragment.mStartTime", startTime);
        outState.putLong("DetailStatisticsFragment.mEndTime", endTime);
        outState.putInt("DetailStatisticsFragment.mDayCount", dayCount);
    }

    /**
     * Hides the contact list when search closes; returning false lets the SearchView close itself
     * as usual.
     */
    @Override
    public boolean onClose() {
        if (callListView.getVisibility() == View.VISIBLE) {
            callListView.setVisibility(View.GONE);
        }
        return false;
    }

    public class SecondsFormatter implements IAxisValueFormatter {
        private DecimalFormat format;

        public SecondsFormatter() {
            format = new DecimalFormat();
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return format.format(value) + "s";
        }
    }
}
