/*
 * Shows a one-column wheel picker in a dialog with confirm and cancel buttons. It lists grade
 * names by default, or the main subject names when titleType is TITLE_TYPE_SUBJECT. The
 * constructor uses titleType to pick the title, the visible row count and the array, binds the
 * array to the wheel and preselects defaultPosition. Pressing the positive view records the
 * wheel's current index, which callers read through getPosition once positiveClicked fires. Either
 * button reports to the listener and then closes the dialog.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.zendeza.cloud.R;
import com.zendeza.cloud.util.Utils;

/**
 * 通用年级学科选择对话框
 */
public class CloudGradeSubjectDialog extends CloudDialog {

    /**
     * Index chosen on the last positive click; it stays 0 until one happens.
     */
    int pos;
    /**
     * Items shown on the wheel. The subject type replaces this before the adapter is built, and
     * the click handler indexes it with the wheel's current item.
     */
    String[] arr = Utils.gradeStr;
    public final static int TITLE_TYPE_GRADE = 0;
    public final static int TITLE_TYPE_SUBJECT = 1;

    private Context mContext;
    private TextView mTipTitleView;
    private WheelVerticalView mWheelView;
    private String mName;
    public static final int DEFAULT_VISIBLE_ITEM_TWO = 2;
    public static final int DEFAULT_VISIBLE_ITEM = 5;

    public CloudGradeSubjectDialog(Context context, ButtonStyle style, int defaultPosition, final int titleType) {
        this(context, style, defaultPosition, titleType, null);
    }

    public CloudGradeSubjectDialog(Context context, ButtonStyle style, int defaultPosition, final int titleType, OnButtonClickListener l) {
        super(context, style, null, null, null, l);

        setContentView(R.layout.dialog_score_choose);
        mContext = context;

        mTipTitleView = (TextView) findViewById(R.id.tv_tipview);
        mPositiveView = (TextView) findViewById(R.id.positive);
        mNegativeView = (TextView) findViewById(R.id.negative);


        mWheelView = (WheelVerticalView) findViewById(R.id.wheel);
        // Any titleType other than the two constants keeps the grade list and leaves the wheel's
        // visible item count unchanged.
        if (titleType == TITLE_TYPE_GRADE) {
            mTipTitleView.setText(mContext.getString(R.string.center_evaluation_knowledge_select_grade));
            mWheelView.setVisibleItems(DEFAULT_VISIBLE_ITEM);

        } else if (titleType == TITLE_TYPE_SUBJECT) {
            mTipTitleView.setText(mContext.getString(R.string.center_evaluation_knowledge_select_subject));
            mWheelView.setVisibleItems(DEFAULT_VISIBLE_ITEM_TWO);
            arr = Utils.subjectStrMain;
        } else {
            mTipTitleView.setText(mContext.getString(R.string.paper_correction_dialog_title));
        }

        mWheelView.setCyclic(false);

        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(mContext, arr);
        adapter.setTextColor(mContext.getResources().getColor(R.color.text_secondary));
        mWheelView.setViewAdapter(adapter);
        // defaultPosition is expected to be an index into arr.
        mWheelView.setCurrentItem(defaultPosition);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener neither button does anything, not even dismiss.
                if (mClickListener == null) {
                    return;
                }
                if (v == mPositiveView) {
                    mName = arr[mWheelView.getCurrentItem()];
                    pos = mWheelView.getCurrentItem();
                    if (titleType == TITLE_TYPE_SUBJECT) {
                        mClickListener.positiveClicked();
                        dismiss();
                    } else {
                        mClickListener.positiveClicked();
                        dismiss();
                    }
                } else if (v == mNegativeView) {
                    mClickListener.negativeClicked();
                    dismiss();
                }
            }
        };

        mPositiveView.setOnClickListener(clickListener);
        mNegativeView.setOnClickListener(clickListener);
    }

    public int getPosition() {
        return pos;
    }


}
