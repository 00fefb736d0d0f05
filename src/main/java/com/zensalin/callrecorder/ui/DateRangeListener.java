package com.zensalin.callrecorder.ui;

/**
 * Receives the figures that a statistics page (a DateRangeFragment) works out for its range.
 */
public interface DateRangeListener {
    void onNoteChanged(String total);

    void onLabelChanged(String incoming);

    void onDateChanged(String outgoing);

    void onFilterChanged(String average);

    void onNumberChanged(String range);

    void onSearchChanged(String busiestHour);
}
