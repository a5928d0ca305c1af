/*
 * Offers a cyclic wheel of evenly spaced integers in a dialog with confirm and cancel buttons. The
 * labels use a score or time format string, or bare numbers for ages, depending on titleType. The
 * constructor generates labels from startScore to endScore in steps of spaceScore, binds them,
 * preselects position and sets the title. On the positive view the chosen label is turned back
 * into an integer and stored for getScore. Any button tap closes the dialog.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.zendeza.cloud.R;

/**
 * 满分分值选择对话框
 */

public class CloudScoreChooseDialog extends CloudDialog {
    private Context mContext;
    private TextView mTipTitleView;
    private WheelVerticalView mWheelView;

    /**
     * Wheel labels, one per step; their indexes match the wheel's items.
     */
    String[] arr;
    /**
     * Integer parsed from the last positive choice; 0 until then.
     */
    private int mChooseScore;

    public final static int TITLE_TYPE_SCORE = 0;
    public final static int TITLE_TYPE_TIME = 1;
    public final static int TITLE_TYPE_AGE = 2;


    public CloudScoreChooseDialog(Context context, ButtonStyle style, int startScore, int endScore, int spaceScore, int position, final int titleType) {
        this(context, style, startScore, endScore, spaceScore, position, titleType, null);
    }

    public static final int DEFAULT_VISIBLE_ITEM = 5;

    /**
     * @param context
     * @param style          按钮样式
     * @param startScore     起始分值
     * @param endScore       结束分值
     * @param spaceScore     间距
     * @param position       默认选中位置
     * @param l
     */
    public CloudScoreChooseDialog(Context context, ButtonStyle style, int startScore, int endScore, int spaceScore, int position, final int titleType, OnButtonClickListener l) {
        super(context, style, null, null, null, l);

        setContentView(R.layout.dialog_score_choose);
        mContext = context;
        // Size is the step count plus one: 60 to 150 by 10 gives 90/10+1 = 10 labels. Integer
        // division drops a partial step, so 0 to 25 by 10 gives 3 labels (0, 10, 20), which
        // matches the loop. spaceScore must be positive (zero throws ArithmeticException), and
        // endScore must not be below startScore.
        arr = new String[(endScore - startScore) / spaceScore + 1];

        int pos = 0;
        for (int i = startScore; i <= endScore; i += spaceScore) {
            if (titleType == TITLE_TYPE_AGE) {
                arr[pos] = i + "";
            } else if (titleType == TITLE_TYPE_TIME) {
                arr[pos] = mContext.getString(R.string.paper_correction_time, i);
            } else {
                arr[pos] = mContext.getString(R.string.paper_correction_score, i);
            }
            pos++;
        }

        mWheelView = (WheelVerticalView) findViewById(R.id.wheel);
        mWheelView.setVisibleItems(DEFAULT_VISIBLE_ITEM);
        // Cyclic, so scrolling past the last label wraps round to the first.
        mWheelView.setCyclic(true);

        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(mContext, arr);
        adapter.setTextColor(mContext.getResources().getColor(R.color.text_secondary));
        mWheelView.setViewAdapter(adapter);
        mWheelView.setCurrentItem(position);

        mTipTitleView = (TextView) findViewById(R.id.tv_tipview);
        mPositiveView = (TextView) findViewById(R.id.positive);
        mNegativeView = (TextView) findViewById(R.id.negative);
        if (titleType == TITLE_TYPE_TIME) {
            //考试用时单位:分钟
            mTipTitleView.setText(mContext.getString(R.string.paper_correction_dialog_title_time));
        } else if (titleType == TITLE_TYPE_AGE) {
            //年龄
            mTipTitleView.setText(mContext.getString(R.string.center_evaluation_dialog_age_title));
        } else {
            //满分分值
            mTipTitleView.setText(mContext.getString(R.string.paper_correction_dialog_title));
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    if (v == mPositiveView) {
                        // Age labels are bare numbers and parse directly. Other labels are cut at
                        // the unit character searched for below and trimmed before parsing. A
                        // label without that character makes indexOf return -1 and substring
                        // throw.
                        String score = arr[mWheelView.getCurrentItem()];
                        if (titleType == TITLE_TYPE_AGE) {
                            mChooseScore = Integer.parseInt(score);
                        } else {
                            //过滤单位及空格
                            mChooseScore = Integer.parseInt(score.substring(0, score.indexOf("\u5206")).trim());
                        }
                        mClickListener.positiveClicked();
                    } else if (v == mNegativeView) {
                        mClickListener.negativeClicked();
                    }
                }
                // Dismisses on every tap, including when no listener is set.
                dismiss();
            }
        };

        mPositiveView.setOnClickListener(clickListener);
        mNegativeView.setOnClickListener(clickListener);
    }

    public int getScore() {
        return mChooseScore;
    }

    /**
     * Reads the wheel live, so it reflects scrolling even without a positive tap.
     */
    public int getCurrentPosition() {
        return mWheelView.getCurrentItem();
    }

}
