/*
 * Six callbacks, one for each figure, each passing its value as a String. StatisticsPagerFragment
 * implements all of them with empty bodies.
 */
package com.zensalin.callrecorder.ui;

/**
 * Receives the figures that a statistics page (a DateRangeFragment) works out for its range.
 */
public interface DateRangeListener {
    void onTotalChanged(String total);

    void onIncomingChanged(String incoming);

    void onOutgoingChanged(String outgoing);

    void onAverageChanged(String average);

    void onRangeChanged(String range);

    void onBusiestHourChanged(String busiestHour);
}
