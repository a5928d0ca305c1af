/*
 * Shows a success notice with a title, a description and one positive button, replacing the
 * parent's content with its own layout. A tap on the button calls positiveClicked when a listener
 * is present, and the dialog closes in either case.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zendeza.cloud.R;

/**
 * 描述：成功多功能选择对话框
 */
public class CloudSuccessDialog extends CloudDialog {

    /**
     * Delegates with a null listener, so the button only closes the dialog.
     */
    public CloudSuccessDialog(Context context, ButtonStyle style, String title, String message, String btnPositiveText) {
        this(context, style, title, message, btnPositiveText, null);
    }

    /**
     * @param context
     * @param style          按钮样式
     * @param title          问题
     * @param message        提示语
     * @param btnPositiveText   确定显示内容
     * @param l
     */
    public CloudSuccessDialog(Context context, ButtonStyle style, String title, String message, String btnPositiveText, OnButtonClickListener l) {
        super(context, style, null, null, null, l);

        setContentView(R.layout.fragment_dialog_success);
        mContext = context;
        mTitleView = (TextView) findViewById(R.id.title);
        mMessageView = (TextView) findViewById(R.id.description);
        mPositiveView = (TextView) findViewById(R.id.positive);

        mTitleView.setText(title);
        mMessageView.setText(message);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the positive button only dismisses the dialog.
                if (mClickListener == null) {
                    dismiss();
                    return;
                }
                if (v == mPositiveView) {
                    mClickListener.positiveClicked();
                    dismiss();
                }
            }
        };

        // Only the positive view gets a click handler.
        mPositiveView.setOnClickListener(clickListener);
    }

}
