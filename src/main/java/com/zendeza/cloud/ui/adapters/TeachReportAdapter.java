/*
 * Groups a flat list of teacher term reports by term and shows the reports of one term as pager
 * pages, one per class. The constructor groups the list and then builds the pages for the first
 * term; initViews(term) later rebuilds the pages for another term and resets the indicator's dot
 * count. termList holds each term's name at the same index as its group in teacherReports, so term
 * indices from getTermList can be passed straight to initViews. Clicking a page's summary area
 * hands that page's report to the Callback set through setCallback.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.TeacherTermReport;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.IndicatorView;
import com.zendeza.common.util.Lists;

import java.util.List;

public class TeachReportAdapter extends PagerAdapter {
    private Context context;
    private Callback mCallback;
    /**
     * One inner list per distinct mTerm, in order of first appearance; every inner list holds at
     * least one report.
     */
    private List<List<TeacherTermReport>> teacherReports = Lists.newArrayList();
    private List<String> termList = Lists.newArrayList();

    private IndicatorView mIndicatorView;
    private List<View> views = Lists.newArrayList();
    /**
     * Index of the term whose pages are shown, changed only when initViews succeeds.
     */
    private int mIndex = 0;

    public TeachReportAdapter(Context context,  IndicatorView indicatorView, List<TeacherTermReport> lists) {
        this.context = context;
        this.mIndicatorView = indicatorView;
        initReports(lists);
        // Starts on the first term group, index 0.
        initViews(mIndex);
    }


    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager re-create every page after initViews swaps the views.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return super.getPageTitle(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    /**
     * An out-of-range term, a missing context or an empty group returns early, leaving mIndex and
     * the current pages unchanged.
     */
    public void initViews(int term) {
        if (teacherReports != null && term >= 0 && teacherReports.size() > term) {
            List<TeacherTermReport> teacherTermReports = teacherReports.get(term);
            if (context == null || teacherTermReports == null || teacherTermReports.size() == 0) {
                return;
            }
            mIndex = term;
            views.clear();
            for (int i = 0; i < teacherTermReports.size(); i++) {
                final TeacherTermReport teacherTermReport = teacherTermReports.get(i);
                View view = LayoutInflater.from(context).inflate(R.layout.item_teacher_report, null);
                LinearLayout summaryReport = (LinearLayout) view.findViewById(R.id.ll_homework_reports);
                TextView className = (TextView) view.findViewById(R.id.tv_class_name);
                TextView exerciseTimes = (TextView) view.findViewById(R.id.tv_exercise_times);
                TextView averageTime = (TextView) view.findViewById(R.id.tv_average_time);
                TextView averageScore = (TextView) view.findViewById(R.id.tv_average_score);
                TextView finishPercent = (TextView) view.findViewById(R.id.tv_finish_percent);
                className.setText(teacherTermReport.mClassName);
                exerciseTimes.setText(context.getString(R.string.exercise_times, teacherTermReport.mAssignTotal));
                averageTime.setText(Utils.displayAverageTime(teacherTermReport.mAvgDuration));
                averageScore.setText(Utils.displayAverageScore(teacherTermReport.mAvgScore));
                // The completion value is parsed as a float, and any parse failure leaves it at 0.
                float percent = 0;
                try {
                    percent = Float.valueOf(teacherTermReport.mAvgCompletePercent);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Scales the fraction to parts of 10000 with truncation; for example, "0.85347"
                // becomes 8534 of 10000.
                finishPercent.setText(Utils.displayPercent((int) (percent * 10000), 10000));

                summaryReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback is usually set after construction through setCallback, so
                        // it can be null here.
                        if (mCallback != null) {
                            mCallback.onItemClick(teacherTermReport);
                        }
                    }
                });

                views.add(view);
            }
            if (mIndicatorView != null) {
                // One indicator dot per class page in this term.
                mIndicatorView.initIndicators(teacherTermReports.size());
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Compares each report's mTerm with the first entry of every existing group and adds the
     * report to the matching group; otherwise it opens a new group and records the term name. For
     * example, terms A, B, A give the groups [A, A] and [B], with termList holding the names of A
     * and B.
     */
    private void initReports(List<TeacherTermReport> lists) {
        if (lists != null) {
            termList.clear();
            teacherReports.clear();
            for (TeacherTermReport teacherTermReport : lists) {
                boolean needNewList = true;
                for (int i = teacherReports.size() - 1; i >= 0; i--) {
                    if (teacherReports.get(i).get(0).mTerm.equals(teacherTermReport.mTerm)) {
                        teacherReports.get(i).add(teacherTermReport);
                        needNewList = false;
                    }
                }
                if (needNewList) {
                    List<TeacherTermReport> list = Lists.newArrayList();
                    list.add(teacherTermReport);
                    teacherReports.add(list);
                    termList.add(teacherTermReport.mTermName);
                }
            }
        }

    }

    public List<String> getTermList() {
        return termList;
    }

    public String getCurrentTerm() {
        // Returns an empty string when there are no terms, for example when the constructor
        // received null.
        return mIndex >= 0 && termList.size() > mIndex ? termList.get(mIndex) : "";
    }

    public int getCurrentTermIndex() {
        return mIndex;
    }

    public TeachReportAdapter setCallback(Callback callback) {
        mCallback = callback;
        return this;
    }

    public interface Callback {
        public void onItemClick(TeacherTermReport teacherTermReport);
    }
}
