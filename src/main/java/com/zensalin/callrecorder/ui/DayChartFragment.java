/*
 * Draws a stacked bar chart of call time per day for the date range held by the parent class, with
 * incoming and outgoing seconds stacked in each bar. It also fills four summary text views with
 * counts, totals and averages. refresh() loads the calls in a background task, bins their lengths
 * by day and builds the chart data off the main thread. onPostExecute then builds a fresh chart,
 * swaps it into chartLayout, writes the summaries and forwards them to the listener. When the view
 * is destroyed, the latest chart is saved as a PNG if the pro check passes.
 */
package com.zensalin.callrecorder.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.adapter.RecordedCallsAdapter;
import com.zensalin.callrecorder.common.RecordingStorage;
import com.zensalin.callrecorder.common.ProVersionChecker;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.utils.DateUtils;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DayChartFragment extends DateRangeFragment implements OnChartValueSelectedListener {

	/**
	 * Replaced by a new chart on each refresh that has data; onDestroyView reads the current one
	 * to export its bitmap.
	 */
	private BarChart chart;
	private FrameLayout chartLayout;

	private TextView totalView, incomingView, outgoingView, averageView;

	private View proImageView;

	/**
	 * Fixed location that onDestroyView writes the chart image to, overwriting any earlier save.
	 */
	public static final String chartImagePath = RecordingStorage.getBaseDirectory() + "/"
			+ "day-chart.png";

	/**
	 * Labels left-axis values as seconds, so 90 becomes "90s"; the bar values are already whole
	 * seconds per day by the time they reach the chart.
	 */
	public class SecondsFormatter implements IAxisValueFormatter {
		private DecimalFormat formatter;

		public SecondsFormatter() {
			formatter = new DecimalFormat();
		}

		@Override
        public String getFormattedValue(float value, AxisBase axis) {
			return formatter.format(value) + "s";
		}
	}

	@Override
	public void refresh() {
		// The task's fields carry state between its phases: onPreExecute fills the labels on the
		// main thread, doInBackground fills the sums and counts, and onPostExecute reads both.
		new AsyncTask<Void, Void, BarData>() {
			String callTimeLabel;
			String incomingLabel;
			String outgoingLabel;
			ProgressDialog progressDialog;
			// These sums add getCallLength() as it stands, in milliseconds; they are divided by
			// 1000 only when shown.
			long totalSeconds = 0, incomingSeconds = 0, outgoingSeconds = 0;
			int incomingCount = 0, outgoingCount = 0;
			String rangeLabel = "";
			@Override
			protected BarData doInBackground(Void... params) {
				// dao, startTime and endTime come from the parent class; a null or empty list
				// makes this return null, which onPostExecute treats as "no chart".
				List<RecordedCall> records = dao.getCallsBetween(startTime, endTime);
				if (records != null && records.size() > 0) {
					RecordedCallsAdapter.markDateHeaders(records);
					int numDays = getDayCount();
					long[] incomingArray = new long[numDays];
					long[] outgoingArray = new long[numDays];
					Arrays.fill(incomingArray, 0);
					Arrays.fill(outgoingArray, 0);

					// Days are counted back from the start of the end day, so index 0 is the last
					// day of the range and index i is i days earlier; a call two calendar days
					// before endTime gets index 2.
					long toDay = DateUtils.getStartOfDay(endTime);
					for (RecordedCall record : records) {
						int days = (int) ((toDay - DateUtils.getStartOfDay(record.getTimestamp())) / 86400000L);
						// Folds any index at or beyond numDays back into range, so with 7 days a
						// difference of 9 lands on index 2.
						days %= numDays;
						totalSeconds += record.getCallLength();
						// Only the exact source "OUTGOING_CALL" counts as outgoing; every other
						// value goes to incoming.
						if (record.getSourceApp().equals("OUTGOING_CALL")) {
							outgoingSeconds += record.getCallLength();
							outgoingArray[days] += record.getCallLength();
							outgoingCount++;
						} else {
							incomingSeconds += record.getCallLength();
							incomingArray[days] += record.getCallLength();
							incomingCount++;
						}
					}

					// Converts each day's total, not each call, from milliseconds to seconds, and
					// integer division drops the remainder, so 1999 ms becomes 1.
					for (int i = 0; i < numDays; ++i) {
						incomingArray[i] /= 1000L;
						outgoingArray[i] /= 1000L;
					}

					ArrayList<BarEntry> yVals = new ArrayList<>();
					for (int i = 0; i < numDays; i++) {
						// Each bar holds two stacked values, incoming then outgoing, in the same
						// order as the colors and stack labels below.
						yVals.add(new BarEntry(i, new float[] { incomingArray[i], outgoingArray[i] }));
					}

					BarDataSet set = new BarDataSet(yVals, callTimeLabel);
					set.setColors(new int[] {
							Color.parseColor("#65b520"), Color.parseColor("#d34329")
					});
					set.setStackLabels(new String[] {
							incomingLabel, outgoingLabel
					});

					// Add formatter to display only non-zero values
					set.setValueFormatter(new IValueFormatter() {
						@Override
						public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
							BarEntry barEntry = (BarEntry) entry;
							float[] vals = barEntry.getYVals();
							// A segment's label is blank when its own value is zero or less and
							// the bar's outgoing value is also zero or less; otherwise the value
							// is shown truncated to whole seconds, so a bar {0, 30} still labels
							// its empty incoming segment "0".
							if (value <= 0 && vals[1] <= 0) {
								return "";
							}
							return "" + (int) value;
						}
					});
					ArrayList<IBarDataSet> dataSets = new ArrayList<>();
					dataSets.add(set);

					BarData data = new BarData(dataSets);
					data.setValueTextColor(Color.WHITE);
					return data;
				}

				return null;
			}

			@Override
			protected void onPostExecute(BarData barData) {
				super.onPostExecute(barData);
				// Returns early once the fragment is detached, since getString and getActivity
				// below need a host activity.
				if (getActivity() == null || !isAdded()) {
					return;
				}
				if (barData != null) {
					// A new chart is built each time; removeAllViews below leaves only this one in
					// the layout.
					chart = new BarChart(getActivity());
					chart.setOnChartValueSelectedListener(DayChartFragment.this);
					chart.getDescription().setEnabled(false);
					// The library draws value labels only while no more than this many entries are
					// visible.
					chart.setMaxVisibleValueCount(40);
					chart.setPinchZoom(false);
					chart.setDrawGridBackground(false);
					chart.setDrawBarShadow(false);
					chart.setDrawValueAboveBar(false);
					chart.setHighlightFullBarEnabled(false);

					// apply to left y-axis
					AxisBase leftAxis = chart.getAxisLeft();
					leftAxis.setValueFormatter(new SecondsFormatter());
					leftAxis.setAxisMinimum(0f);

					// disable right y-axis line
					chart.getAxisRight().setEnabled(false);

					// x-axis labels
					chart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
						@Override
						public String getFormattedValue(float value, AxisBase axis) {
							// Only show labels at integer values
							int intValue = (int) value;
							// Only whole x positions match a bar; position i maps back to endTime
							// minus i days, the same counting used to fill the bars.
							if (intValue == value) {
								long date = endTime - intValue * 86400000L;
								return DateUtils
										.getDateLabelShortYear(getActivity(), date);
							} else {
								return "";
							}
						}
					});

					// on top
					chart.getXAxis().setPosition(XAxis.XAxisPosition.TOP);

					chart.setData(barData);
					chart.animateXY(2000, 2000);

					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					chartLayout.removeAllViews();
					chartLayout.addView(chart, params);
					chart.setFitBars(true);
					chart.invalidate();
				} else {
					// With no calls the old chart is removed, while the text views below are still
					// set and show zero counts.
					chartLayout.removeAllViews();
				}

				String conversationSLabel = getString(R.string.conversation_s);
				String conversationLabel = getString(R.string.conversation);
				String inLabel = getString(R.string.in);
				String dayLabel = getString(R.string.day);

				// Total
				totalView.setText(incomingCount + outgoingCount + " " + conversationSLabel + " " + inLabel + " "
						+ DateUtils.formatDuration((int) (totalSeconds / 1000L)));

				// Incoming
				incomingView.setText(incomingCount + " " + conversationSLabel + " " + inLabel + " "
						+ DateUtils.formatDuration((int) (incomingSeconds / 1000L)));

				// Outgoing
				outgoingView.setText(outgoingCount + " " + conversationSLabel + " " + inLabel + " "
						+ DateUtils.formatDuration((int) (outgoingSeconds / 1000L)));

				// Average
				int numDays = getDayCount();
				DecimalFormat df = new DecimalFormat("###0.00");
				// The per-day figures divide by the day count of the whole range, days without
				// calls included, so 14 calls over 7 days gives "2.00".
				String totalAvg = df.format((float) (incomingCount + outgoingCount) / numDays).concat(" ")
						.concat(conversationSLabel).concat("/")
						.concat(dayLabel).concat("\n");
				// With no calls this divides 0f by 0, which gives NaN, and the int cast turns that
				// into 0.
				String callTimeAvg = DateUtils
						.formatDuration((int) (totalSeconds / 1000.0F / (incomingCount + outgoingCount)))
						.concat("/").concat(conversationLabel).concat("\n");
				String perDayTimeAvg = DateUtils.formatDuration((int) (totalSeconds / 1000.0F / (float) numDays)).concat("/").concat(dayLabel);
				averageView.setText(totalAvg + callTimeAvg + perDayTimeAvg);

				// listener comes from the parent class and receives the same text shown in the
				// views, plus the range label.
				if (listener != null) {
					listener.onTotalChanged(totalView.getText().toString());
					listener.onIncomingChanged(incomingView.getText().toString());
					listener.onOutgoingChanged(outgoingView.getText().toString());
					listener.onAverageChanged(averageView.getText().toString());
					listener.onRangeChanged(rangeLabel);
				}

				// progressDialog stays null when show() threw in onPreExecute; any error from
				// dismiss is only printed.
				if (progressDialog != null) {
					if (progressDialog != null && progressDialog.isShowing()) {
						try {
							progressDialog.dismiss();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Runs on the main thread before doInBackground, so strings that need a context
				// are resolved here and read later from the background thread.
				rangeLabel = DateUtils.getShortDateLabel(getActivity(), startTime).concat(" - ")
						.concat(DateUtils.getShortDateLabel(getActivity(), endTime));
				callTimeLabel = getString(R.string.call_time).concat(" ").concat(rangeLabel);
				incomingLabel = getString(R.string.incoming);
				outgoingLabel = getString(R.string.outgoing);
				try {
					progressDialog = ProgressDialog.show(getActivity(),
							getString(R.string.app_name),
							getString(R.string.loading));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_day_chart, container, false);
		chartLayout = view.findViewById(R.id.chartLayout);
		totalView = view.findViewById(R.id.totalView);
		outgoingView = view.findViewById(R.id.outgoingView);
		incomingView = view.findViewById(R.id.incomingView);
		averageView = view.findViewById(R.id.averageView);
		proImageView = view.findViewById(R.id.proImageView);
		if (!ProVersionChecker.isAppReady()) {
			proImageView.setVisibility(View.VISIBLE);
		} else {
			proImageView.setVisibility(View.GONE);
		}

		// Called only after all views are bound, because the task's onPostExecute writes into
		// them.
		refresh();
		return view;
	}

	@Override
	public void onDestroyView() {
		// Exports only when a chart has been built and the pro check passes.
		if (chart != null && ProVersionChecker.isAppReady()) {
			Bitmap bitmap = chart.getChartBitmap();
			if (bitmap != null) {
				File file = new File(chartImagePath);
				// Parent directories are created first because FileOutputStream cannot create a
				// file in a missing directory.
				File dir = file.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				try (FileOutputStream outputStream = new FileOutputStream(file)) {
					// try-with-resources closes the stream even if compress fails; write errors
					// are only printed, and PNG ignores the quality value.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		super.onDestroyView();
	}

	/**
	 * Required by the listener interface; selecting a bar does nothing here.
	 */
	@Override
	public void onValueSelected(Entry entry, Highlight highlight) {

	}

	@Override
	public void onNothingSelected() {

	}
}
