/*
 * Shows a promotion prompt with a title line and two buttons. The negative button's label comes
 * from a string resource formatted with message. Taps reach the listener with the roles crossed:
 * the positive view fires negativeClicked and the negative view fires positiveClicked, and then
 * the dialog closes.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zendeza.cloud.R;

/**
 * 晋级对话框
 */
public class CloudPromoteDialog extends CloudDialog {

    private Context mContext;
    private TextView mTipTitleView;

    /**
     * Only hands the texts to the parent. The promotion layout and click handling are set up only
     * by the listener constructor.
     */
    public CloudPromoteDialog(Context context, ButtonStyle style, String title, String message, String btnPositiveText) {
        super(context, style, title, message, btnPositiveText);
    }

    /**
     * @param context
     * @param style          按钮样式
     * @param title          问题
     * @param message        升级为xx年级
     * @param l
     */
    public CloudPromoteDialog(Context context, ButtonStyle style, String title, String message, OnButtonClickListener l) {
        super(context, style, null, null, null, l);

        setContentView(R.layout.dialog_promote);
        mContext = context;
        mTipTitleView = (TextView) findViewById(R.id.tv_tips);
        mPositiveView = (TextView) findViewById(R.id.positive);
        mNegativeView = (TextView) findViewById(R.id.negative);

        mTipTitleView.setText(title);
        mNegativeView.setText(context.getString(R.string.class_manger_promote_dialog_promote, message));

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps are ignored and the dialog stays open.
                if (mClickListener == null) {
                    return;
                }
                if (v == mPositiveView) {
                    mClickListener.negativeClicked();
                    dismiss();
                } else if (v == mNegativeView) {
                    mClickListener.positiveClicked();
                    dismiss();
                }
            }
        };

        mPositiveView.setOnClickListener(clickListener);
        mNegativeView.setOnClickListener(clickListener);
    }
}
