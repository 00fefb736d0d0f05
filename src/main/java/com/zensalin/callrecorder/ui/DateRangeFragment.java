/*
 * Base for screens showing data over a time range in milliseconds. Subclasses implement refresh,
 * and the range comes from arguments, setRange or setLastDays, each of which can refresh at once.
 * onCreate builds the RecordedCallTable kept in dao and falls back to the last dayCount days, 30
 * by default, when no positive endTime argument is given.
 */
package com.zensalin.callrecorder.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.utils.DateUtils;

public abstract class DateRangeFragment extends Fragment {

    protected long startTime = 0L;
    protected long endTime = 0L;
    protected DateRangeListener listener;
    protected RecordedCallTable dao;

    protected abstract void refresh();

    /**
     * Counts the days in the range, rounding up. For example, 90,000,000 ms is one full 86,400,000
     * ms day plus 3,600,000, so it returns 2. An empty or inverted range gives 0.
     */
    protected int getDayCount() {
        if (endTime > startTime) {
            long secs = endTime - startTime;
            int days = (int) (secs / 86400000L);
            int remainingSecs = (int) (secs % 86400000L);
            if (remainingSecs > 0) days += 1;
            return days;
        }
        return 0;
    }

    public void setLastDays(int dayCount, boolean refreshRequired) {
        this.endTime = System.currentTimeMillis();
        long today = DateUtils.getStartOfDay(this.endTime);
        // Starts dayCount - 1 days before the start of today as given by DateUtils.getStartOfDay.
        // So dayCount 1 covers today only, and 30 covers today plus the 29 days before it.
        this.startTime = (today / 1000L -  (dayCount - 1) * 24 * 3600 )* 1000L;
        if (refreshRequired) {
            refresh();
        }
    }

    public void setListener(DateRangeListener listener) {
        this.listener = listener;
    }

    public void setRange(long startTime, long endTime, boolean refreshRequired) {
        this.startTime = startTime;
        this.endTime = endTime;
        if (refreshRequired) {
            refresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dao = new RecordedCallTable(getActivity());
        Bundle args = getArguments();
        int lastDay = 30;
        if (args != null) {
            endTime = args.getLong("endTime", -1);
            startTime = args.getLong("startedTime", -1);
            lastDay = args.getInt("dayCount", 30);
        }
        // A missing endTime argument reads as -1, so the default range is applied here without
        // calling refresh.
        if (endTime <= 0) {
            setLastDays(lastDay, false);
        }
    }
}
