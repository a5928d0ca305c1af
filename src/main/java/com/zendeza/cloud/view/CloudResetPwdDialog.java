/*
 * Presents a password entry dialog with a title, an optional message, an input field with a clear
 * icon, and positive and negative buttons. A text watcher enables the positive button and shows
 * the clear icon only while the field has text. Chained setters adjust labels, hint, text, input
 * type and an external length limiter. getPwd reads the field's current text, and because the
 * listener is called before dismiss, the text can be read inside positiveClicked.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.ui.listeners.TextLimitListener;

public class CloudResetPwdDialog extends CloudDialog {

    private Context mContext;
    private TextView mTipTitleView;
    private TextView mMessageView;
    private EditText mInputPwd;
    private ImageView mClearPwdView;

    /**
     * The password views here stay null; only the listener constructor builds them.
     */
    public CloudResetPwdDialog(Context context, ButtonStyle style, String title, String message, String btnPositiveText) {
        super(context, style, title, message, btnPositiveText);
    }

    /**
     * @param context
     * @param style          按钮样式
     * @param title          题目
     * @param l
     */
    public CloudResetPwdDialog(Context context, ButtonStyle style, String title, OnButtonClickListener l) {
        super(context, style, null, null, null, l);

        setContentView(R.layout.dialog_set_password);
        mContext = context;
        mTipTitleView = (TextView) findViewById(R.id.tv_tips);
        mPositiveView = (TextView) findViewById(R.id.positive);
        mNegativeView = (TextView) findViewById(R.id.negative);
        mInputPwd = (EditText) findViewById(R.id.input_pwd);
        mClearPwdView = (ImageView) findViewById(R.id.clear_btn);
        mMessageView = (TextView) findViewById(R.id.tv_message);

        mTipTitleView.setText(title);
        // Sets the starting state, because the watcher only runs on later changes. Here the text
        // is trimmed, so spaces alone leave the button disabled at first.
        if(TextUtils.isEmpty(mInputPwd.getText().toString().trim())){
            mPositiveView.setEnabled(false);
        }else{
            mPositiveView.setEnabled(true);
        }

        mInputPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the raw length without trimming, so typing a single space enables the
                // positive button.
                if (s.length() > 0) {
                    mClearPwdView.setVisibility(View.VISIBLE);
                    mPositiveView.setEnabled(true);
                } else {
                    mClearPwdView.setVisibility(View.GONE);
                    mPositiveView.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mInputPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Once the field gains focus, the soft keyboard is asked to stay visible for
                    // this window.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

            }
        });

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener neither button responds.
                if (mClickListener == null) {
                    return;
                }
                if (v == mPositiveView) {
                    mClickListener.positiveClicked();

                    dismiss();
                } else if (v == mNegativeView) {
                    mClickListener.negativeClicked();

                    dismiss();
                }
            }
        };

        mPositiveView.setOnClickListener(clickListener);
        mNegativeView.setOnClickListener(clickListener);
        mClearPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher, which hides this icon and disables the
                // positive button.
                mInputPwd.setText("");
            }
        });

    }

    /**
     * Null or empty text hides the button instead of showing a blank one.
     */
    public CloudResetPwdDialog setPositiveString(String positiveStr) {

        if(TextUtils.isEmpty(positiveStr)){
            mPositiveView.setVisibility(View.GONE);
        }else{
            mPositiveView.setVisibility(View.VISIBLE);

            mPositiveView.setText(positiveStr);
        }

        return this;
    }

    public CloudResetPwdDialog setNegativeString(String negativeStr) {
        if(TextUtils.isEmpty(negativeStr)){
            mNegativeView.setVisibility(View.GONE);
        }else{
            mNegativeView.setVisibility(View.VISIBLE);

            mNegativeView.setText(negativeStr);
        }

        return this;
    }

    /**
     * 设置文字显示信息
     *
     * @param title 提示信息
     * @return
     */
    public CloudResetPwdDialog setMessage(String title) {
        if(TextUtils.isEmpty(title)){
            mMessageView.setVisibility(View.GONE);
        }else{
            mMessageView.setVisibility(View.VISIBLE);

            mMessageView.setText(title);
        }

        return this;
    }

    /**
     * 设置默认密码
     * @param pwd
     * @return
     */
    public CloudResetPwdDialog setDefaultPwd(String pwd){
        // Null becomes empty text; either way the watcher updates the clear icon and the positive
        // button.
        if (TextUtils.isEmpty(pwd)){
            mInputPwd.setText("");
        }else {
            mInputPwd.setText(pwd);
        }
        return this;
    }

    /**
     * 获取软键盘输入的内容
     * @return
     */
    public String getPwd(){
        // Returns the text untrimmed, including any spaces.
        return mInputPwd.getText().toString();
    }

    public CloudResetPwdDialog setEditTextHint(String hint){
        // A null hint is ignored, leaving the layout's hint in place.
        if(hint != null && mInputPwd != null){
            mInputPwd.setHint(hint);
        }

        return this;
    }

    public CloudResetPwdDialog setEditText(String edittext){
        if(edittext != null && mInputPwd != null){
            mInputPwd.setText(edittext);
            // Puts the cursor after the last character of the new text.
            mInputPwd.setSelection(mInputPwd.getText().toString().length());
        }

        return this;
    }

    public CloudResetPwdDialog setEditTextType(int type){
        if(mInputPwd != null){
            // type is an InputType flag combination, such as a text class plus a password
            // variation.
            mInputPwd.setInputType(type);
        }

        return this;
    }

    public CloudResetPwdDialog setTextLimitListener(TextLimitListener textLimitListener) {
        if (textLimitListener != null) {
            // The limiter receives the field itself; a null limiter is ignored.
            textLimitListener.setEditText(mInputPwd);
        }

        return this;
    }
}
