/*
 * Shows a count editor with add and remove buttons on top of the shared dialog base, limiting
 * typed input to two digits. The constructor lets the base build its own layout, then replaces the
 * content view and looks up its own title, count field and buttons. Either button copies the
 * trimmed field text into mCount before calling the listener and dismissing, so getCount()
 * reflects the value at that click. A text watcher enables the positive button only for non-empty
 * text and disables remove at counts of one or less.
 */
package com.zendeza.cloud.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zendeza.cloud.R;

public class CloudCountDialog extends CloudDialog implements View.OnClickListener {
    private String mCount;
    private CloudKeyboardView mCloudKeyboardView;
    private TextView mTitle;
    private View mAddView;
    private View mRemoveView;
    private EditText mCountView;
    private Context mContext;

    public CloudCountDialog(Context context, ButtonStyle style, String title, String count) {
        this(context, style, title, count, null);
    }

    public CloudCountDialog(Context activity, ButtonStyle style, String title, String count, OnButtonClickListener listener) {
        // The base constructor sets its own layout and wires its buttons; the setContentView below
        // replaces that layout, so the button views are looked up again and given new listeners
        // here.
        super(activity, style, null, null, null, listener);
        // Asks for the soft keyboard to be visible when the dialog window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setContentView(R.layout.dialog_count);
        mContext = activity;
        mTitle = (TextView) findViewById(R.id.dialog_title);
        mAddView = findViewById(R.id.next);
        mRemoveView = findViewById(R.id.remove);
        mCountView = (EditText) findViewById(R.id.count);
        mPositiveView = (TextView) findViewById(R.id.positive);
        mNegativeView = (TextView) findViewById(R.id.negative);
        mAddView.setOnClickListener(this);
        mRemoveView.setOnClickListener(this);

        mCount = count;
        mTitle.setText("" + title);
        // A null or empty count shows "0" in the field.
        if (TextUtils.isEmpty(count)) {
            mCountView.setText("0");
        } else {
            mCountView.setText(count);
        }

        // Puts the cursor after the last digit.
        mCountView.setSelection(mCountView.getText().length());

        // The watcher is attached after the initial text is set, so filling the field does not run
        // its checks.
        mCountView.addTextChangedListener(mTextWatcher);
        mCountView.setFocusable(true);
        mCountView.requestFocus();
        showKeyBoard(mCountView);
        // One handler serves both buttons; it saves the field text before notifying the listener,
        // then dismisses even when no listener is set.
        View.OnClickListener oclClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                if (mClickListener != null) {
                    if (clickedView == mPositiveView) {
                        mCount = mCountView.getText().toString().trim();
                        mClickListener.positiveClicked();
                    } else if (clickedView == mNegativeView) {
                        mCount = mCountView.getText().toString().trim();
                        mClickListener.negativeClicked();
                    }
                }
                dismiss();
            }
        };
        mPositiveView.setOnClickListener(oclClickListener);
        mNegativeView.setOnClickListener(oclClickListener);

    }

    @Override
    public void onClick(View v) {
        if (v == mAddView) {
            changeCount(true);
        } else if (v == mRemoveView) {
            changeCount(false);
        }
    }

    /**
     * Parses the field, steps it by one and writes it back, with decrement floored at 1; e.g. "5"
     * becomes 6 or 4, "0" or "1" becomes 1 on remove, and non-numeric text becomes 1 on either
     * button.
     */
    private void changeCount(boolean isAdd) {
        String countString = mCountView.getText().toString();
        int countInt = 0;

        try {
            countInt = Integer.parseInt(countString);
        } catch (NumberFormatException ex) {
            // the text is not a number, so the count stays 0
        }

        if (isAdd) {
            countInt++;
        } else {
            // the min of count is 1
            countInt = (countInt <= 1) ? 1 : (countInt - 1);
        }

        // Writing the text back runs the watcher, which updates the remove button's enabled state.
        mCountView.setText(String.valueOf(countInt));
        mCountView.setSelection(mCountView.getText().length());
    }

    /**
     * Parses the text saved at the last button click; before any click it is the count passed to
     * the constructor.
     */
    public int getCount() {
        return Integer.parseInt(mCount);
    }

    TextWatcher mTextWatcher = new TextWatcher() {

        private int editStart;
        private int editEnd;

        private CharSequence temp;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the current text for the length check in afterTextChanged.
            temp = s;
            if(TextUtils.isEmpty(s)) {
                mPositiveView.setEnabled(false);
            }else {
                mPositiveView.setEnabled(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            editStart = mCountView.getSelectionStart();
            editEnd = mCountView.getSelectionEnd();
            // Above two characters a toast is shown and the character before the cursor is
            // deleted, e.g. typing 3 after "12" gives "123" with the cursor at 3, and delete(2, 3)
            // leaves "12"; the text is then written back and the cursor placed.
            if (temp.length() > 2) {
                CloudToast.create(mContext, mContext.getString(R.string.assignment_paper_publish_limitnum), 2000).show();
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                mCountView.setText(s);
                mCountView.setSelection(tempSelection);
            }


            // Remove is disabled at one or less, and stays enabled when the field is empty.
            if (!TextUtils.isEmpty(s.toString())) {
                int count = Integer.parseInt(s.toString());
                if (count <= 1) {
                    mRemoveView.setEnabled(false);
                } else {
                    mRemoveView.setEnabled(true);
                }
            } else {
                mRemoveView.setEnabled(true);
            }
        }
    };

    /**
     * Asks the input method manager to show the keyboard for the given view, doing nothing when
     * the context or the service is null.
     */
    protected void showKeyBoard(final View view) {
        Context context = view.getContext();
        if (context != null) {
            InputMethodManager inputManager = (InputMethodManager) context.
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.showSoftInput(view, 2);
            }
        }
    }
}
