/*
 * Hosts a StatisticsFragment for one recorded call and a list of other calls. Both come from the
 * intent extras "recordedCall" and "recordedCallList", or from saved state when those values are
 * non-null, and are handed to the fragment under the same keys. The toolbar shows the call's
 * number, or the "other" string when no call was given, and a pro badge stays visible unless
 * ProVersionChecker.isAppReady() returns true.
 */
package com.zensalin.callrecorder;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.common.ProVersionChecker;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.ui.StatisticsFragment;

import java.util.ArrayList;

public class DetailStatisticsActivity extends BaseFragmentActivity {
    /**
     * Recorded call to show stats for
     */
    private RecordedCall recordedCall;
    /**
     * Null when the intent carries no list and nothing was saved.
     */
    private ArrayList<RecordedCall> otherCalls;
    /**
     * Create Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_statistics_detail);
        recordedCall = getIntent().getParcelableExtra("recordedCall");
        otherCalls = getIntent().getParcelableArrayListExtra("recordedCallList");

        // A saved value replaces the intent's value only when it is non-null, so a recreated
        // activity keeps what it last saved.
        if (savedInstanceState!=null)
        {
            RecordedCall savedRecordedCall = savedInstanceState.getParcelable("mRecordedCall");
            if (savedRecordedCall!=null)
                recordedCall = savedRecordedCall;
            ArrayList<RecordedCall>  savedCalls = savedInstanceState.getParcelableArrayList("mOtherCalls");
            if (savedCalls!=null)
                otherCalls = savedCalls;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(recordedCall != null ? recordedCall.getNumber(): getString(R.string.other));
        }

        final View proLabelImageView = findViewById(R.id.proImageView);
        proLabelImageView.setVisibility(ProVersionChecker.isAppReady() ? View.GONE : View.VISIBLE);

        // A new fragment is built and passed to replace() on every onCreate, including after
        // recreation, so it takes the place of whatever fragment is in frame_container.
        StatisticsFragment statisticsFragment = new StatisticsFragment();
        Bundle args = new Bundle();
        args.putParcelable("recordedCall", recordedCall);
        args.putParcelableArrayList("recordedCallList", otherCalls) ;
        statisticsFragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container,statisticsFragment);
        transaction.commit();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "m"-prefixed keys, separate from the intent's keys, and read back in
        // onCreate.
        outState.putParcelable("mRecordedCall", recordedCall);
        outState.putParcelableArrayList("mOtherCalls", otherCalls);
    }
}
