/*
 * Attach it to a field with setEditText, which moves the watcher from any previous field to the
 * new one. afterTextChanged then strips non-digits, trims to mLength, and writes back only when
 * the text changed.
 */
package com.zendeza.cloud.ui.listeners;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.zendeza.cloud.R;
import com.zendeza.cloud.view.CloudToast;

/**
 * Phone number input: only digits are kept, and at most the given count of them; a longer entry
 * is cut with a tip.
 */
public class PhoneTextListener implements TextWatcher {

    private final Context mContext;
    /**
     * Maximum number of digits kept; the tip toast shows every time input is cut.
     */
    private final int mLength;
    private EditText mEditText;

    public PhoneTextListener(Context context, int length) {
        mContext = context;
        mLength = length;
    }

    public void setEditText(EditText editText) {
        if (mEditText != null) {
            mEditText.removeTextChangedListener(this);
        }
        mEditText = editText;
        if (mEditText != null) {
            mEditText.addTextChangedListener(this);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        // Example with mLength 5: "12-345" becomes "12345" without a tip, while "1234567" becomes
        // "12345" and shows the tip.
        String digits = text.replaceAll("[^0-9]", "");
        if (digits.length() > mLength) {
            digits = digits.substring(0, mLength);
            CloudToast.create(mContext, mContext.getString(R.string.center_evaluation_err_phone), 2000).show();
        }
        // Without this equality check, every pass would replace the text and trigger the watcher
        // again, without end.
        if (!digits.equals(text)) {
            // Fires this watcher again, with text that is already clean
            s.replace(0, s.length(), digits);
        }
    }
}
