/*
 * Keeps an EditText within a fixed number of characters. It reports the remaining count on every
 * change and cuts overlong text, showing a toast. setEditText attaches the watcher to one field at
 * a time. The optional OnAfterTextChangedListener receives mLength minus the current length, which
 * is negative before the text is cut.
 */
package com.zendeza.cloud.ui.listeners;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.zendeza.cloud.R;
import com.zendeza.cloud.view.CloudToast;

/**
 * 字数限制
 */
public class TextLimitListener implements TextWatcher {

    public interface OnAfterTextChangedListener {
        void afterTextChanged(int state);
    }

    protected EditText mEditText;
    /**
     * A limit of zero or less turns off cutting, but the remaining counts are still reported.
     */
    protected int mLength = -1;
    protected CharSequence temp;
    protected Context mContext;

    protected OnAfterTextChangedListener mOnAfterTextChangedListener;

    public TextLimitListener(Context context, int length) {
        this.mContext = context;
        this.mLength = length;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        temp = s;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mOnAfterTextChangedListener != null) {
            mOnAfterTextChangedListener.afterTextChanged(mLength - s.length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // For example, with mLength 10, pasting 14 characters shows a toast, keeps the first 10
        // and puts the cursor at the end. setText calls this watcher again with exactly 10
        // characters, which fails the check, so the recursion stops.
        if (mLength > 0 && mEditText != null && s != null && s.toString().length() > mLength) {
            if (mContext != null) {
                // A limit of 6 picks the message meant for names, and any other limit gets the
                // general message.
                if (mLength == 6){
                    CloudToast.create(mContext, mContext.getString(R.string.tips_text_length_name_limit), 2000)
                            .show();
                }else {
                    CloudToast.create(mContext, mContext.getString(R.string.tips_text_length_limit), 2000)
                            .show();
                }
            }
            mEditText.setText(s.toString().substring(0, mLength));
            mEditText.setSelection(mLength);
        }
    }

    public TextLimitListener setEditText(EditText editText) {
        if (mEditText != null) {
            mEditText.removeTextChangedListener(this);
        }
        if (editText != null) {
            this.mEditText = editText;
            // Removing before adding keeps the watcher registered only once, even when the same
            // field is passed again.
            this.mEditText.removeTextChangedListener(this);
            this.mEditText.addTextChangedListener(this);
        }
        return this;
    }

    public TextLimitListener removeEditText() {
        if (mEditText != null) {
            mEditText.removeTextChangedListener(this);
            mEditText = null;
        }
        return this;
    }

    public void setOnAfterTextChangedListener(OnAfterTextChangedListener listener) {
        this.mOnAfterTextChangedListener = listener;
    }

}
