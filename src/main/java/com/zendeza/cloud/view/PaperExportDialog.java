/*
 * Shows a confirm-or-cancel dialog fragment: both buttons close it, and only confirm first
 * notifies the listener given to setOnDialogListener, if one is set.
 */
package com.zendeza.cloud.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendeza.cloud.R;

public class PaperExportDialog extends DialogFragment implements View.OnClickListener {

	private View mConfirmView;
	private View mCancelView;
	private OnDialogListener mOnDialogListener;

	public static PaperExportDialog newInstance() {
		PaperExportDialog dialog = new PaperExportDialog();
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The style is set before super.onCreate so that it is already in place when the dialog is
		// built.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialogStyle);
		super.onCreate(savedInstanceState);
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.paper_export_dialog, container, false);

		mConfirmView = v.findViewById(R.id.btnConfirm);
		mConfirmView.setOnClickListener(this);

		mCancelView = v.findViewById(R.id.btnCancel);
		mCancelView.setOnClickListener(this);

		setCancelable(true);

		initView();

		return v;
	}

	private void initView() {
	}

	public void confirm() {
		// With no listener set, confirm behaves just like cancel.
		if (mOnDialogListener != null) {
			mOnDialogListener.onConfirm();

		}
		dismiss();
	}

	public void cancel() {
		dismiss();
	}

	public void setOnDialogListener(OnDialogListener listener) {
		mOnDialogListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity against the two views found in onCreateView; clicks from
		// any other view do nothing.
		if (v == mConfirmView) {
			confirm();
		} else if (v == mCancelView) {
			cancel();
		}
	}

	public interface OnDialogListener {

		public void onConfirm();

	}
}
