/*
 * Lets the user pick a school stage and a grade on two linked wheels, then passes the choice to
 * the host activity, which must implement Callback. The first subject from Callback.getSubject
 * decides whether a primary stage is offered. That choice fixes the stage list, the per-stage
 * grade arrays and the default grades. Turning the stage wheel rebuilds the grade wheel and
 * restores the grade last chosen for that stage, while mScrolling holds these updates back until a
 * drag ends. Confirm turns the wheel positions into stage and grade numbers and opens either the
 * create screen or the join screen.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelClickedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.zendeza.cloud.R;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.HeadView;

import org.json.JSONArray;
import org.json.JSONException;

public class GradeChooseFragment extends CloudFragment implements View.OnClickListener,
        HeadView.HeadLeftViewClickListener {
    public static final String TAG = "GradeChooseFragment";

    public interface Callback {
        int getFrom();

        void setStage(int stage);

        void setGrade(int grade);

        int getClassLimit();

        String getSubject();

        void showJoinFragment(GradeChooseFragment fragment);

        String getTeacherID();

        void showCreateFragment(GradeChooseFragment fragment);
    }

    /**
     * Set in onAttach, which throws if the activity does not implement Callback, so it is non-null
     * in every later lifecycle call.
     */
    private Callback mCallback;

    private TextView mTvCreateTips;

    private WheelVerticalView mStageView;
    private WheelVerticalView mGradeView;

    // 学段列表
    private String[] mStages;
    // 每个学段对应的年级列表
    private String[][] grades;

    // 每个学段当前选中的年级
    private int[] mActiveGrade;
    // 当前选中的学段
    private int mCurrentStage;
    /**
     * True while the stage wheel is being dragged. Both change listeners skip their work while it
     * is set, and the grade wheel is rebuilt once when scrolling finishes.
     */
    private boolean mScrolling;

    public static GradeChooseFragment newInstance() {
        return new GradeChooseFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the GradeChooseFragment#Callback.");
        }
        mCallback = (Callback)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_grade, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String subjects = mCallback.getSubject();
        int subject = 0;
        try {
            // getSubject is read as a JSON array and only its first element counts. A missing or
            // non-numeric element gives 0 through optInt, and unparseable text leaves subject at
            // 0, so both cases fall into the three-stage layout.
            subject = new JSONArray(subjects).optInt(0);
        } catch (JSONException ignored) {
        }

        // 只有部分学科包含小学学段
        if (subject == 0 || subject == 4 || subject == 6) {
            grades = new String[][] {
                    getResources().getStringArray(R.array.primary_grade),
                    getResources().getStringArray(R.array.junior_grade),
                    getResources().getStringArray(R.array.senior_grade),
            };
            mStages = getResources().getStringArray(R.array.stages);
            // Default grade index for each stage, in the same order as grades. For example, the
            // primary list opens on its third entry.
            mActiveGrade = new int[] {
                    2, 1, 1
            };
        } else {
            grades = new String[][] {
                    getResources().getStringArray(R.array.junior_grade),
                    getResources().getStringArray(R.array.senior_grade),
            };
            mStages = getResources().getStringArray(R.array.stages_no_primary);
            mActiveGrade = new int[] {
                    1, 1
            };
        }

        final HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);
        final TextView confirmView = findView(R.id.confirm);
        confirmView.setOnClickListener(this);

        mStageView = findView(R.id.stage);
        mStageView.setVisibleItems(3);
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(getActivityContext(), mStages);
        adapter.setTextColor(getResources().getColor(R.color.text_secondary));
        mStageView.setViewAdapter(adapter);
        mGradeView = findView(R.id.grade);
        mGradeView.setVisibleItems(6);
        mStageView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                // Changes during a drag are ignored, and onScrollingFinished applies the final
                // position instead, so the grade adapter is not rebuilt for every item passed.
                if (!mScrolling) {
                    updateGrades(newValue);
                }
            }
        });
        mStageView.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
                mScrolling = true;
            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                mScrolling = false;
                updateGrades(mStageView.getCurrentItem());
            }
        });
        mStageView.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(AbstractWheel wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex);
            }
        });
        mGradeView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                if (!mScrolling) {
                    // Remembers the grade for each stage so that switching back to a stage
                    // restores it. The value is written at mCurrentStage, which updateGrades sets
                    // before swapping the adapter.
                    mActiveGrade[mCurrentStage] = newValue;
                }
            }
        });
        mGradeView.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(AbstractWheel wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex);
            }
        });
        // Selects the second stage at start, and the resulting change event fills the grade wheel
        // through updateGrades, so grades and mActiveGrade must be ready before this call.
        mStageView.setCurrentItem(1);

        mTvCreateTips = findView(R.id.tv_class_create_tips);
        if (mCallback.getClassLimit() != 0) {
            mTvCreateTips.setText(getString(R.string.class_create_max_tips, mCallback.getClassLimit()));
        }

        // Runs after the class-limit text is set, so the visibility and text chosen here are what
        // the view finally shows.
        displaySumerVacationTip();
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }

    /**
     * index must be a valid row of both grades and mActiveGrade. The adapter is rebuilt each time
     * because each stage has its own grade list.
     */
    private void updateGrades(int index) {
        mCurrentStage = index;
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(getActivityContext(), grades[index]);
        adapter.setTextColor(getResources().getColor(R.color.text_secondary));
        mGradeView.setViewAdapter(adapter);
        mGradeView.setCurrentItem(mActiveGrade[index]);
    }

    private void displaySumerVacationTip() {
        boolean isVacation = Utils.isSummerHoliday();
        if (isVacation) {  // 暑假中.
            mTvCreateTips.setVisibility(View.VISIBLE);
            mTvCreateTips.setText(getString(R.string.class_creat_join_sumer_vacation_tips));
        } else {
            mTvCreateTips.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                // Stage numbers do not depend on the layout. With three stages, positions 0, 1, 2
                // give 1, 2, 3; with two stages, positions 0, 1 give 2, 3. So the junior_grade
                // list maps to 2 in both layouts.
                int stage = mStageView.getCurrentItem() + (grades.length == 3 ? 1 : 2);
                // Grade is the 1-based position within the chosen stage's list, so the top entry
                // sends 1.
                int grade = mGradeView.getCurrentItem() + 1;
                mCallback.setStage(stage);
                mCallback.setGrade(grade);

                // A getFrom value of 1 leads to the create screen, and any other value leads to
                // the join screen.
                if (mCallback.getFrom() == 1) {
                    mCallback.showCreateFragment(this);
                } else {
                    mCallback.showJoinFragment(this);
                }
                break;
        }
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    /**
     * Delegates to onActivityBackPressed from the base class and returns true, so the press counts
     * as handled.
     */
    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }

}
