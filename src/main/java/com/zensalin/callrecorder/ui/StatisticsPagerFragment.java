/*
 * Hosts a ViewPager of three chart fragments and keeps the chosen range in startTime, endTime and
 * dayCount. It pushes that range to every live page whenever the menu changes it, and re-applies
 * it to a page each time that page is selected. New pages read the range from their arguments,
 * while existing pages get it through setRange or setLastDays on the stored references. The range
 * and the page index survive recreation through onSaveInstanceState and onCreate. The pages
 * themselves are removed from the activity's FragmentManager in onDestroyView, so each new view
 * starts with fresh pages.
 */
package com.zensalin.callrecorder.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.l.ActionItem;
import com.zensalin.callrecorder.l.ActionPopupMenu;
import com.zensalin.callrecorder.utils.DialogUtils;
import com.github.mikephil.charting.utils.Utils;

import java.util.Calendar;

/**
 * Statistics screen with three chart pages (people, day, busy hour) that share one time range
 * chosen from the action-bar menu. The range is either a preset, where dayCount is 30 or 7 and
 * startTime/endTime are -1, or a custom span, where dayCount is -1 and the bounds are real
 * millisecond values.
 */
public class StatisticsPagerFragment extends BaseFragment implements DateRangeListener {
    /**
     * The action-bar label that names the range. It is found in onCreateOptionsMenu and rewritten
     * by the range menu and by its dialog's cancel path.
     */
    private TextView filterCountView;
    private TextView dayTab;
    /**
     * Each tab pairs a text view with a separate indicator view. The show*Tab methods make exactly
     * one indicator visible.
     */
    private View selectedDayTab;
    private TextView hourTab;
    private View selectedHourTab;
    private TextView peopleTab;
    private View selectedPeopleTab;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * Page index: 0 is people, 1 is day, 2 is busy hour. The adapter, the tab handlers and the
     * flags passed to setRange/setLastDays all depend on this order.
     */
    private int selectedPosition = 0;

    /**
     * Both bounds are zero on a fresh screen, -1 after a preset, and real milliseconds after a
     * custom choice. An endTime of zero or less keeps onPageSelected from applying a custom range.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * onCreate sets this to 30 or to the saved value, so it is 0 only before onCreate runs.
     */
    private int dayCount = 0;

    /**
     * Null until the adapter creates or re-attaches each page, and null again after onDestroyView.
     * Every push to a page is therefore null-checked.
     */
    private DayChartFragment dayFragment;
    private PeopleChartFragment peopleFragment;
    private BusyHourFragment hourFragment;
    /**
     * Built on the first custom choice and reused afterwards. Its callbacks read the fields as
     * they stand when they fire, not as they stood when the dialog was built.
     */
    private Dialog customRangeDialog;
    /**
     * Built in onCreateView and shown by the label's click listener.
     */
    private ActionPopupMenu rangeMenu;

    /**
     * Builds the three-item range menu and its click handling. A preset choice writes the fields
     * at once and sends setLastDays to every page. A custom choice only opens the date dialog, and
     * the fields change only if that dialog confirms a valid range.
     */
    private void setupRangeMenu() {
        // Each item id equals its index in ranges: 0 is 30 days, 1 is 7 days, 2 is custom.
        rangeMenu = new ActionPopupMenu(activity, 1);
        rangeMenu.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        String itemFormat = getString(R.string.days);
        // A preset label is the count, a space and the days string, the same form
        // onCreateOptionsMenu builds. The label therefore reads the same after recreation.
        String ranges[] = new String[]{30 + " " + itemFormat, 7 + " " + itemFormat, getString(R.string.custom)};
        for (int i = 0; i < ranges.length; i++) {
            ActionItem actionItem = new ActionItem(i, ranges[i]);
            rangeMenu.addItem(actionItem);
        }

        rangeMenu.setActionListener(new ActionPopupMenu.ActionListener() {
            @Override
            public void onActionClick(ActionPopupMenu source, int pos, int actionId) {
                // The item is looked up by position, but the branch below is chosen by its id.
                ActionItem item = rangeMenu.getItem(pos);
                rangeMenu.dismiss();
                // The label changes before the outcome is known, so the custom dialog's cancel
                // path has to put the previous preset title back.
                filterCountView.setText(item.getTitle());
                if (item.getActionId() == 2) {
                    // show custom date range dialog
                    if (customRangeDialog == null) {
                        // The callback below may run long after the menu click, so it always works
                        // from the current selectedPosition and page references.
                        customRangeDialog = DialogUtils.createTimeSelectorDialog(activity, new DialogUtils.DateRangeCallback() {
                            @Override
                            public void onDateRangeSet(int dayOfMonthStart, int monthOfYearStart, int yearStart, int dayOfMonthEnd, int monthOfYearEnd, int yearEnd) {

                                // Calendar.getInstance starts from the current time. Setting only
                                // the date, hour and minute leaves the current seconds and
                                // milliseconds in place, which is why the start falls within the
                                // first minute.
                                Calendar startCalendar = Calendar.getInstance();
                                // Start is the first minute of the first day and end is 23:59:59
                                // of the last day, so choosing the same day for both still gives
                                // end > start.
                                startCalendar.set(yearStart, monthOfYearStart, dayOfMonthStart, 0, 0);
                                Calendar endCalendar = Calendar.getInstance();
                                // Example: a start of 5 March and an end of 4 March give 4 March
                                // 23:59:59, which is before 5 March 00:00, so the check below
                                // rejects the range. A start and end of 5 March to 5 March passes.
                                endCalendar.set(yearEnd, monthOfYearEnd, dayOfMonthEnd, 23, 59, 59);

                                // An end at or before the start is rejected and handled like a
                                // cancel, so the label is restored.
                                if (endCalendar.getTimeInMillis() <= startCalendar.getTimeInMillis()) {
                                    Toast.makeText(activity, getString(R.string.invalid_date_range), Toast.LENGTH_SHORT).show();
                                    // The fields are not touched, so the previous range stays in
                                    // force and only the label is restored.
                                    onCanceled();
                                    return;
                                }

                                // -1 marks custom mode, so the page handler uses startTime/endTime
                                // instead of a day count.
                                dayCount = -1;
                                startTime = startCalendar.getTimeInMillis();
                                endTime = endCalendar.getTimeInMillis();

                                if (peopleFragment != null) {
                                    // Every existing page gets the new range, and the flag is true
                                    // only for the page currently shown.
                                    peopleFragment.setRange(startTime, endTime, selectedPosition == 0);
                                }
                                if (dayFragment != null) {
                                    dayFragment.setRange(startTime, endTime, selectedPosition == 1);
                                }
                                if(hourFragment != null){
                                    hourFragment.setRange(startTime,endTime,selectedPosition==2);
                                }
                            }

                            @Override
                            public void onCanceled() {
                                // Only a preset title can be restored. If a custom range was
                                // active, the custom title stays.
                                if (dayCount == 30) {
                                    // Item 0 is the 30-day preset, because each item's id equals
                                    // its index.
                                    filterCountView.setText(rangeMenu.getItem(0).getTitle());
                                } else if (dayCount == 7) {
                                    filterCountView.setText(rangeMenu.getItem(1).getTitle());
                                }
                            }
                        });
                    }
                    customRangeDialog.show();
                } else {
                    // Id 1 is the 7-day preset. Every other non-custom id falls through to 30
                    // days.
                    if (item.getActionId() == 1) {
                        // The -1 bounds mark preset mode. Because dayCount is positive,
                        // onPageSelected uses the count and ignores the bounds.
                        startTime = -1;
                        endTime = -1;
                        dayCount = 7;
                        // Every live page gets the count, and only the page on screen gets true.
                        if (peopleFragment != null) {
                            peopleFragment.setLastDays(7, selectedPosition == 0);
                        }
                        if (dayFragment != null) {
                            dayFragment.setLastDays(7, selectedPosition == 1);
                        }
                        if(hourFragment != null){
                            hourFragment.setLastDays(7,selectedPosition==2);
                        }
                    } else {
                        startTime = -1;
                        endTime = -1;
                        // Id 0 selects 30 days, the same count a fresh screen starts with in
                        // onCreate.
                        dayCount = 30;
                        if (peopleFragment != null) {
                            peopleFragment.setLastDays(30, selectedPosition == 0);
                        }
                        if (dayFragment != null) {
                            dayFragment.setLastDays(30, selectedPosition == 1);
                        }
                        if(hourFragment != null){
                            hourFragment.setLastDays(30,selectedPosition==2);
                        }
                    }

                }
            }
        });

        rangeMenu.setDismissListener(new ActionPopupMenu.DismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * All six DateRangeListener bodies are empty, so figures a page reports leave this screen
     * unchanged.
     */
    public void onAverageChanged(String average) {

    }

    public void onBusiestHourChanged(String busiestHour) {

    }

    public void onIncomingChanged(String incoming) {

    }

    public void onOutgoingChanged(String outgoing) {

    }

    public void onRangeChanged(String range) {

    }

    public void onTotalChanged(String total) {

    }

    /**
     * Marks the day tab as selected and resets the other two, showing only the day indicator. The
     * people and hour versions do the same for their own tab, so whichever method runs last
     * decides the highlight.
     */
    private void showDayTab() {
        peopleTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
        dayTab.setTextColor(getResources().getColor(R.color.home_tab_selected_text));
        hourTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
        selectedPeopleTab.setVisibility(View.INVISIBLE);
        selectedDayTab.setVisibility(View.VISIBLE);
        selectedHourTab.setVisibility(View.INVISIBLE);
    }

    private void showHourTab() {
        peopleTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
        dayTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
        hourTab.setTextColor(getResources().getColor(R.color.home_tab_selected_text));
        selectedPeopleTab.setVisibility(View.INVISIBLE);
        selectedDayTab.setVisibility(View.INVISIBLE);
        selectedHourTab.setVisibility(View.VISIBLE);
    }

    private void showPeopleTab() {
        peopleTab.setTextColor(getResources().getColor(R.color.home_tab_selected_text));
        dayTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
        hourTab.setTextColor(getResources().getColor(R.color.home_tab_normal_text));
        selectedPeopleTab.setVisibility(View.VISIBLE);
        selectedDayTab.setVisibility(View.INVISIBLE);
        selectedHourTab.setVisibility(View.INVISIBLE);
    }

    /**
     * Creates the three chart pages and keeps a reference to each, so later range changes can be
     * pushed to them.
     */
    private class StatisticsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public StatisticsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Three pages, in the 0, 1, 2 order that selectedPosition uses.
            return 3;
        }

        @Override
        public Fragment getItem(int pos) {

            // The arguments capture the range at creation time. Later changes reach a page only
            // through its stored reference.
            Bundle bundle = new Bundle();
            // On a fresh screen these are 0, 0 and 30, which means the 30-day preset. After a
            // custom choice they are the chosen millisecond bounds and -1. After a preset they are
            // -1, -1 and the count.
            bundle.putLong("startedTime",startTime);
            bundle.putLong("endTime",endTime);
            bundle.putInt("dayCount", dayCount);

            switch (pos) {
                case 0:
                    // Each new page gets this fragment as its listener and is stored in a field,
                    // so later menu changes can reach it.
                    peopleFragment = new PeopleChartFragment();
                    peopleFragment.setListener(StatisticsPagerFragment.this);
                    peopleFragment.setArguments(bundle);
                    return peopleFragment;
                case 1:
                    dayFragment = new DayChartFragment();
                    dayFragment.setListener(StatisticsPagerFragment.this);
                    dayFragment.setArguments(bundle);
                    return dayFragment;
                case 2:
                    hourFragment = new BusyHourFragment();
                    hourFragment.setListener(StatisticsPagerFragment.this);
                    hourFragment.setArguments(bundle);
                    return hourFragment;
                default:
                    // Reached only if getCount grows past 3. This instance is not stored, so range
                    // changes never reach it.
                    return new PeopleChartFragment();
            }
        }

        /**
         * Pages that the activity's FragmentManager restored after a recreation come back here
         * without getItem, so their references and listener are taken up as well.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super first looks in the FragmentManager for a fragment already tagged with this
            // pager and position. It calls getItem only when no such fragment is found.
            Object page = super.instantiateItem(container, position);
            // The type check picks the field, so the reference is stored whether the page came
            // from getItem or from the FragmentManager.
            if (page instanceof PeopleChartFragment) {
                peopleFragment = (PeopleChartFragment) page;
                peopleFragment.setListener(StatisticsPagerFragment.this);
            } else if (page instanceof DayChartFragment) {
                dayFragment = (DayChartFragment) page;
                dayFragment.setListener(StatisticsPagerFragment.this);
            } else if (page instanceof BusyHourFragment) {
                hourFragment = (BusyHourFragment) page;
                hourFragment.setListener(StatisticsPagerFragment.this);
            }
            return page;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu never runs and the range label never appears.
        setHasOptionsMenu(true);
        // A fresh screen starts on the 30-day preset. Saved state overrides the position, the
        // bounds and the day count.
        int dayCount = 30;
        if (savedInstanceState != null) {
            // Each read falls back to the current field value when its key is missing.
            selectedPosition = savedInstanceState.getInt("StatisticsFragment.mSelectedPosition", selectedPosition);
            startTime = savedInstanceState.getLong("StatisticsFragment.mStartingTime", startTime);
            endTime = savedInstanceState.getLong("StatisticsFragment.mEndingTime", endTime);
            // The fallback here is the field, which is still 0, not the local 30. A bundle without
            // this key therefore gives 0, and the label shows 0 as custom.
            dayCount = savedInstanceState.getInt("StatisticsFragment.mDayCount", this.dayCount);

        }

        // Assigned once, after the branch, so dayCount ends as either 30 or the saved value.
        this.dayCount = dayCount;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.statistics, menu);
        MenuItem menuItem = menu.findItem(R.id.action_filter);
        View countItemView = menuItem.getActionView();
        // The label is a view inside the filter item's action view, not the menu item's own title.
        filterCountView = countItemView.findViewById(R.id.frameCountView);
        String format = getString(R.string.days);
        if (filterCountView != null) {
            // The label names the range in force: a preset's day count, or the custom range.
            filterCountView.setText(dayCount > 0 ? dayCount + " " + format : getString(R.string.custom));
        }
        // The click shows rangeMenu, which onCreateView has already built by the time the label
        // can be tapped.
        filterCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rangeMenu.show(filterCountView);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_statistics, container, false);

        Context context = getActivity();
        // The chart library's utilities are initialised with the context before the adapter
        // creates any chart page.
        Utils.init(context);

        viewPager = rootView.findViewById(R.id.pager);
        // Registered before setAdapter, so the listener is in place for every later selection
        // change.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Records the shown page, highlights its tab, and re-applies the current range to
                // that page's fragment with the flag set.
                selectedPosition = position;
                switch (position) {
                    case 0:
                        showPeopleTab();
                        break;
                    case 1:
                        showDayTab();
                        break;
                    case 2:
                    // Any position past 2 highlights the hour tab.
                    default:
                        showHourTab();
                }

                if (position == 0 && peopleFragment != null) {
                    // A positive dayCount means a preset. Otherwise a custom range is applied only
                    // once endTime is set, so the initial 0/0 state pushes nothing.
                    if (dayCount > 0) {
                        peopleFragment.setLastDays(dayCount, true);
                    } else {
                        if (endTime > 0)
                            peopleFragment.setRange(startTime, endTime, true);
                    }
                } else if (position == 1 && dayFragment != null) {
                    if (dayCount > 0) {
                        dayFragment.setLastDays(dayCount, true);
                    } else {
                        if (endTime > 0)
                            dayFragment.setRange(startTime, endTime, true);
                    }
                }else if(position==2 && hourFragment!=null){
                    if (dayCount > 0) {
                        hourFragment.setLastDays(dayCount, true);
                    } else {
                        if (endTime > 0)
                            hourFragment.setRange(startTime, endTime, true);
                    }
                }
            }
        });

        peopleTab = rootView.findViewById(R.id.peopleTabView);
        selectedPeopleTab = rootView.findViewById(R.id.selectedPeopleTabView);
        // Each tab highlights itself directly, because setCurrentItem on the page already shown
        // does not fire onPageSelected.
        peopleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPeopleTab();
                viewPager.setCurrentItem(0);
            }
        });
        dayTab = rootView.findViewById(R.id.dayTabView);
        selectedDayTab = rootView.findViewById(R.id.selectedDayTabView);
        dayTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDayTab();
                viewPager.setCurrentItem(1);
            }
        });
        hourTab = rootView.findViewById(R.id.hourTabView);
        selectedHourTab = rootView.findViewById(R.id.selectedHourTabView);
        hourTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHourTab();
                viewPager.setCurrentItem(2);
            }
        });

        // The guide stays visible for the first four opens, during which the stored count goes
        // from 0 to 4. From the fifth open the count reads 4 and the guide is hidden.
        SharedPreferences preferences = activity.getSharedPreferences("statisticsPref", Context.MODE_PRIVATE);
        int openCount = preferences.getInt("openCount", 0);
        if (openCount > 3) {
            rootView.findViewById(R.id.guideView).setVisibility(View.GONE);
        } else {
            openCount++;
            // commit writes synchronously, so the new count is stored before the method goes on,
            // unlike apply.
            preferences.edit().putInt("openCount", openCount).commit();
        }

        // A new rangeMenu is built for every view. customRangeDialog is kept across views, because
        // it is created only while still null.
        setupRangeMenu();

        // The pages are held by the activity's FragmentManager, not by this fragment's child
        // manager, which is why onDestroyView removes them there.
        pagerAdapter = new StatisticsPagerAdapter(activity.getSupportFragmentManager());
        // Once the pager lays out, it instantiates its pages through instantiateItem, which fills
        // the page fields.
        viewPager.setAdapter(pagerAdapter);
        return rootView;
    }

    /**
     * The pages live in the activity's FragmentManager under the pager's tags. They go with this
     * view, so the next view's pager creates them again instead of re-attaching the old ones.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Nothing is removed once the activity's manager is destroyed, but the references below
        // are cleared either way.
        if (!fragmentManager.isDestroyed()) {
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment page : new Fragment[]{peopleFragment, dayFragment, hourFragment}) {
                if (page != null) {
                    transaction.remove(page);
                }
            }
            // commitAllowingStateLoss is used because the view can be destroyed after the activity
            // has saved its state, and a plain commit would then throw IllegalStateException.
            transaction.commitAllowingStateLoss();
        }
        // The references are cleared so that range changes made before the next adapter creates
        // pages are skipped by the null checks.
        peopleFragment = null;
        dayFragment = null;
        hourFragment = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putInt("StatisticsFragment.mSelectedPosition", selectedPosition);
        outState.putLong("StatisticsFragment.mStartingTime", startTime);
        outState.putLong("StatisticsFragment.mEndingTime", endTime);
        outState.putInt("StatisticsFragment.mDayCount", dayCount);
    }
}
