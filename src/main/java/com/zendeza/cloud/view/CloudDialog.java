/*
 * Builds a centred message dialog whose visible parts and button layout are chosen by a
 * ButtonStyle, and routes button, cancel and back presses to an optional two-method listener. The
 * constructor inflates the shared layout, fills or hides the title and message, then runs
 * initButtons() and initListener(); both are protected, so subclasses can reuse or replace them.
 * Each button click notifies the listener and then dismisses. The class-name edit style stores its
 * trimmed text in a static field read through getClassName(); constructing any instance clears
 * that field, so only the latest dialog's result can be read.
 */
package com.zendeza.cloud.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.ui.listeners.TextLimitListener;

public class CloudDialog extends Dialog {

    protected TextView mTitleView;
    protected TextView mMessageView;
    protected TextView mMessagePush;
    protected TextView mPositiveView;
    protected TextView mNegativeView;
    protected View mRootView;
    private LinearLayout mShareLayoutView;
    private LinearLayout mPushMessageLayout;

    private EditText mEditClassNameView;

    protected ButtonStyle mStyle;
    protected OnButtonClickListener mClickListener;

    /**
     * True only while super.onBackPressed() runs, which lets cancel() skip its callback during a
     * back press.
     */
    private boolean mBackPressing = false;

    protected Context mContext;

    /**
     * Static, so it is shared by every instance; it is cleared in the constructor and set by the
     * edit style's positive click.
     */
    private static String mClassName = null;

    /**
     * Chooses which views and buttons initButtons() shows and how they are sized and coloured.
     */
    public static enum ButtonStyle {
        NONE,
        TITLE,
        TITLE_ICON,
        OK_CANCEL,
        YES_NO,
        CANCEL_OK,
        SHARE_CANCEL_COPY,//分享设备界面
        EDIT_CLASSNAME_CANCEL_OK,//编辑班级名展示
        PUSH_MESSAGE,//推送消息
        EVALUATION_TIP_SUCCESS,
        TITLE_LEFT, //左对齐标题
        TITLE_ICON_LEFT, //title左侧带图标左对齐
        DISMISS_OK_CANCEL
    }

    public static interface OnButtonClickListener {
        void positiveClicked();

        void negativeClicked();
    }

    public CloudDialog(Context context, ButtonStyle style, String title, String message, String btnPositiveText) {
        super(context, R.style.Theme_MessageBox);
        // The content view must be set before the findViewById calls below, which search that
        // layout.
        setContentView(R.layout.fragment_dialog);
        mContext = context;
        mStyle = style;
        mRootView = findViewById(R.id.root_layout);
        // Centres the dialog window on screen.
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);

        mEditClassNameView = (EditText) findViewById(R.id.edit_classname);
        mShareLayoutView = (LinearLayout) findViewById(R.id.share_layout);
        mPushMessageLayout = (LinearLayout) findViewById(R.id.push_message_layout);
        mTitleView = (TextView) findViewById(R.id.title);
        // A null or empty title hides the title view instead of leaving a blank line.
        if (!TextUtils.isEmpty(title)) {
            mTitleView.setText(title);
        } else {
            mTitleView.setVisibility(View.GONE);
        }


        // Three styles draw an icon left of the title; setBounds is needed because
        // setCompoundDrawables uses the drawable's existing bounds.
        if (mStyle == ButtonStyle.TITLE_ICON || mStyle == ButtonStyle.SHARE_CANCEL_COPY || mStyle == ButtonStyle.TITLE_ICON_LEFT) {
            Drawable drawableLeft = mContext.getResources().getDrawable(R.drawable.ic_dialog_title);
            if (drawableLeft != null) {
                drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
            }
            mTitleView.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelOffset(R.dimen.horizontal_padding_medium));
            mTitleView.setCompoundDrawables(drawableLeft, null, null, null);
        }
        if (mStyle == ButtonStyle.TITLE_LEFT || mStyle == ButtonStyle.TITLE_ICON_LEFT) {
            mTitleView.setGravity(Gravity.LEFT);
        }

        mMessageView = (TextView) findViewById(R.id.description);
        mMessagePush = (TextView) findViewById(R.id.tv_push_message);
        // The message goes to both the normal and the push text view; an empty message hides only
        // the normal one.
        if (!TextUtils.isEmpty(message)) {
            mMessageView.setText(message);
            mMessagePush.setText(message);
        } else {
            mMessageView.setVisibility(View.GONE);
        }
        mPositiveView = (TextView) findViewById(R.id.positive);
        mNegativeView = (TextView) findViewById(R.id.negative);
        // A null or empty label keeps the positive button's text from the layout.
        if (!TextUtils.isEmpty(btnPositiveText)) {
            mPositiveView.setText(btnPositiveText);
        }
        // Buttons are configured before listeners are attached, so the NONE style's root listener
        // is set inside initButtons().
        initButtons();
        initListener();
        mClassName = null;
    }

    public CloudDialog(Context context, ButtonStyle style, String title, String message, String btnPositiveText, OnButtonClickListener listener) {
        this(context, style, title, message, btnPositiveText);
        // The listener is assigned after both init calls, which still works because the click
        // handlers read mClickListener only when clicked.
        mClickListener = listener;
    }

    @Override
    public void cancel() {
        super.cancel();
        // DISMISS_OK_CANCEL gets no callback on cancel; the other styles report negative, as
        // a dismissed dialog confirms nothing.
        if (mClickListener != null && mStyle != ButtonStyle.DISMISS_OK_CANCEL && !mBackPressing) {
            mClickListener.negativeClicked();
        }
    }

    @Override
    public void onBackPressed() {
        // Back press also calls cancel(); cancel() stays silent meanwhile, so the listener is
        // notified only once, below.
        mBackPressing = true;
        try {
            super.onBackPressed();
        } finally {
            mBackPressing = false;
        }
        // Back reports negative for every style, DISMISS_OK_CANCEL included, unlike cancel().
        if (this.mClickListener != null) {
            this.mClickListener.negativeClicked();
        }
    }


    /**
     * NONE hides both buttons and makes a tap on the root report positive; the four title styles
     * and EVALUATION_TIP_SUCCESS show one fixed-size positive button; OK_CANCEL and YES_NO fall to
     * default and keep the layout's own settings.
     */
    protected void initButtons() {
        switch (mStyle) {
            case NONE:
                mPositiveView.setVisibility(View.GONE);
                mNegativeView.setVisibility(View.GONE);
                mRootView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View clickedView) {
                        if (mClickListener != null) {
                            mClickListener.positiveClicked();
                        }
                    }
                });
                break;
            case TITLE_LEFT:
                // The button gets a fixed width and height taken from dimension resources.
                mPositiveView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(
                        R.dimen.text_width_large), (int) mContext.getResources().getDimension(R.dimen.text_height_normal)));
                mPositiveView.setVisibility(View.VISIBLE);
                mNegativeView.setVisibility(View.GONE);
                break;
            case TITLE:
                mPositiveView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(
                        R.dimen.text_width_large), (int) mContext.getResources().getDimension(R.dimen.text_height_normal)));
                mPositiveView.setVisibility(View.VISIBLE);
                mNegativeView.setVisibility(View.GONE);
                break;
            case TITLE_ICON:

                mPositiveView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(
                        R.dimen.text_width_large), (int) mContext.getResources().getDimension(R.dimen.text_height_normal)));
                mPositiveView.setVisibility(View.VISIBLE);
                mNegativeView.setVisibility(View.GONE);
                break;
            case TITLE_ICON_LEFT:

                mPositiveView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(
                        R.dimen.text_width_large), (int) mContext.getResources().getDimension(R.dimen.text_height_normal)));
                mPositiveView.setVisibility(View.VISIBLE);
                mNegativeView.setVisibility(View.GONE);
                break;
            case CANCEL_OK:
                mPositiveView.setVisibility(View.VISIBLE);
                mNegativeView.setVisibility(View.VISIBLE);
                mNegativeView.setText(mContext.getResources().getString(R.string.cancel));
                break;
            case DISMISS_OK_CANCEL:
                mPositiveView.setVisibility(View.VISIBLE);
                mNegativeView.setVisibility(View.VISIBLE);
                mNegativeView.setText(mContext.getResources().getString(R.string.cancel));
                mPositiveView.setBackgroundResource(R.drawable.bg_btn_45_orange);
                mNegativeView.setBackgroundResource(R.drawable.bg_btn_45_blue);
                mNegativeView.setTextColor(getContext().getResources().getColor(R.color.text_primary));
                break;
            case SHARE_CANCEL_COPY:
                mShareLayoutView.setVisibility(View.VISIBLE);
                break;
            // The edit style hides the title and message even when they were given, leaving the
            // class-name field.
            case EDIT_CLASSNAME_CANCEL_OK:
                mEditClassNameView.setVisibility(View.VISIBLE);
                mMessageView.setVisibility(View.GONE);
                mTitleView.setVisibility(View.GONE);
                break;
            case PUSH_MESSAGE:// 无标题 有内容 无确定按键
                mTitleView.setVisibility(View.GONE);
                mMessageView.setVisibility(View.GONE);
                mPushMessageLayout.setVisibility(View.VISIBLE);
                mPositiveView.setVisibility(View.GONE);
                mNegativeView.setVisibility(View.GONE);
                break;
            case EVALUATION_TIP_SUCCESS:
                mTitleView.setTextColor(mContext.getResources().getColor(R.color.text_orange));
                mMessageView.setTextColor(mContext.getResources().getColor(R.color.text_tertiary));
                mPositiveView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(
                        R.dimen.text_width_large), (int) mContext.getResources().getDimension(R.dimen.text_height_normal)));
                mMessageView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(
                        R.dimen.text_width_large), ViewGroup.LayoutParams.WRAP_CONTENT));
                mPositiveView.setVisibility(View.VISIBLE);
                mNegativeView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * On a positive click in the edit style, the trimmed text, or null when it is blank, is stored
     * as the static class name before the listener is called. dismiss() does not go through
     * cancel(), so each click is reported once.
     */
    protected void initListener() {
        View.OnClickListener oclClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                if (mClickListener != null) {
                    if (clickedView == mPositiveView) {
                        if (mStyle == ButtonStyle.EDIT_CLASSNAME_CANCEL_OK) {
                            if (TextUtils.isEmpty(mEditClassNameView.getText().toString().trim())) {
                                CloudDialog.setClassName(null);
                            } else {
                                CloudDialog.setClassName(mEditClassNameView.getText().toString().trim());
                            }
                        }
                        mClickListener.positiveClicked();
                    } else if (clickedView == mNegativeView) {
                        mClickListener.negativeClicked();
                    }
                }
                dismiss();
            }
        };
        mPositiveView.setOnClickListener(oclClickListener);
        mNegativeView.setOnClickListener(oclClickListener);
    }

    /**
     * Takes a string resource id; it does nothing when the view was not found.
     */
    public void setPositive(int res) {
        if (mPositiveView != null) {
            mPositiveView.setText(res);
        }
    }

    public void setNegative(int res) {
        if (mNegativeView != null) {
            mNegativeView.setText(res);
        }
    }

    public static String getClassName() {
        return mClassName;
    }

    public static void setClassName(String className) {
        mClassName = className;
    }

    /**
     * Creates a TextLimitListener with the context and the limit, hands it the class-name field,
     * and returns this for chaining.
     */
    public CloudDialog setEditTextLimit(int count) {
        if (mEditClassNameView != null) {
            TextLimitListener textLimitListener = new TextLimitListener(getContext(), count);
            textLimitListener.setEditText(mEditClassNameView);
        }
        return this;
    }

}
