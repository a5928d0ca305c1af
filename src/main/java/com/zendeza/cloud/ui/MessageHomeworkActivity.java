/*
 * Hosts the homework message flow in one container view, picking its first fragment from the
 * intent extras and then swapping fragments when they call back through the implemented Callback
 * interfaces. The ids, status, answer data, use type and back listener live here and are handed to
 * the fragments through getters and setters. Each show method hides the calling fragment, reuses a
 * fragment already registered under the target tag or else adds a new one onto the back stack, and
 * commits. Back presses go first to a listener that a fragment may register.
 */
package com.zendeza.cloud.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.example.stukid.penwrapper.WrapperListeners;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.view.actionsheet.OnBackPressListener;

public class MessageHomeworkActivity extends CloudPenActivity implements MessageHomeworkFragment.Callback, PenConnectionFragment.Callback, MessageHomeworkCorrectFragment.Callback, PaperHomeworkSelectToolsFragment.Callback{
	public static final String TAG = "MessageHomeworkActivity";
	/**
	 * Intent key for the status; a missing extra reads as 0, which matches none of the three
	 * status constants below.
	 */
	public static final String ARGS_MESSAGE_STATUS = "message_status";
	public static final int ARGS_MESSAGE_UN_COMPLETION = 1; // 未完成	
	public static final int ARGS_MESSAGE_UN_CORRECTION = 2; //没有批改
	public static final int ARGS_MESSAGE_CORRECTION = 3; //已经批改
	private String mExerciseId;
	private String mAssignmentId;
	private boolean usePen;
	private int mStatus;
	/**
	 * Written by a fragment through setAnswerExtra and read back by another through
	 * getAnswerExtra; it lives only in this activity instance.
	 */
	private Object mAnswerData;
	private String mUserID;
	/**
	 * Registered by a fragment and asked first in onBackPressed.
	 */
	private OnBackPressListener mListener;
	

	/**
	 * Stays 0 until a fragment calls setUseType.
	 */
	private int mUseType;
	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.activity_normal);
		Intent intent = getIntent();
		// The user must be passed in, since the check below reads its role without the null guard
		// that getRole uses.
		mUser = intent.getParcelableExtra("extra-args-user");
		refreshUser();
		mExerciseId = intent.getStringExtra("exerciseID");
		mAssignmentId = intent.getStringExtra("assignmentID");
		usePen = intent.getBooleanExtra("usePen", false);
		mStatus = intent.getIntExtra(ARGS_MESSAGE_STATUS, 0);
		mUserID = intent.getStringExtra("userID");
		// The tool picker opens first only when pen use was asked for, the homework is not yet
		// completed and the user's role is 2; any other mix opens the message homework fragment
		// directly.
		if (usePen&&mStatus==ARGS_MESSAGE_UN_COMPLETION&&mUser.mRole==2) {
			PaperHomeworkSelectToolsFragment mhf = PaperHomeworkSelectToolsFragment.newInstance();
			// The start fragment is placed with replace and no back stack entry.
			getSupportFragmentTransaction().replace(R.id.container, mhf, "PaperHomeworkSelectToolsFragment").commit();
		}else {
			MessageHomeworkFragment mhf = MessageHomeworkFragment.newInstance();
			getSupportFragmentTransaction().replace(R.id.container, mhf, "MessageHomeworkFragment").commit();
		}
	
	}

	@Override
	public int getRole() {
		// A missing user reports role 3.
		return mUser == null ? 3 : mUser.mRole;
	}

	@Override
	public String getAssignmentId() {
		return mAssignmentId;
	}
	
	@Override
	public String getExerciseId() {
		return mExerciseId;
	}

	@Override
	public Object getAnswerExtra() {
		return mAnswerData;
	}

	@Override
	public boolean shouldUsePen() {
		return usePen;
	}
	@Override
	public int getStatus() {
		return mStatus;
	}

	@Override
	public String attachWho() {
		return TAG;
	}

	@Override
	public void showMessageHomeworkCorrectFragment(
			MessageHomeworkFragment messageHomeworkFragment) {
		hide(messageHomeworkFragment);
		FragmentTransaction ft = getSupportFragmentTransaction();
		// Looking the fragment up by tag lets repeated calls reuse one instance rather than add
		// duplicates.
		MessageHomeworkCorrectFragment messageHomeworkCorrectFragment = (MessageHomeworkCorrectFragment) findFragment("MessageHomeworkCorrectFragment");
		if (messageHomeworkCorrectFragment == null) {
			messageHomeworkCorrectFragment = MessageHomeworkCorrectFragment.newInstance();
			// The new fragment goes onto the back stack named TAG, so a back press pops it.
			ft.add(R.id.container, messageHomeworkCorrectFragment, "MessageHomeworkCorrectFragment").addToBackStack(TAG);
		} else {
			if (messageHomeworkCorrectFragment.isHidden()) {
				ft.show(messageHomeworkCorrectFragment);
			}
			// Showing a hidden fragment does not run its onResume, so the reused fragment is
			// refreshed through onFragmentResume.
			messageHomeworkCorrectFragment.onFragmentResume();
		}
		ft.commit();
	}
	

	@Override
	public WrapperListeners.OnConnectStateListener getOnConnectStateListener() {
		return mOnConnectStateListener;
	}

	@Override
	public User getCurrentUser() {
		return mUser;
	}

	@Override
	public PaperHomeworkPreviewFragment.SectionInfo getSectionInfo() {
		return null;
	}

	@Override
	public void showMessageHomeworkFragment(
			PenConnectionFragment penConnectionFragment) {
		hide(penConnectionFragment);
		FragmentTransaction ft = getSupportFragmentTransaction();
		// Same lookup, add or show pattern as showMessageHomeworkCorrectFragment, with the pen
		// connection fragment as the caller.
		MessageHomeworkFragment hwpf = (MessageHomeworkFragment) findFragment("MessageHomeworkFragment");
		if (hwpf == null) {
			hwpf = MessageHomeworkFragment.newInstance();
			ft.add(R.id.container, hwpf, "MessageHomeworkFragment").addToBackStack(TAG);
		} else {
			if (hwpf.isHidden()) {
				ft.show(hwpf);
			}
			hwpf.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void showMessageHomeworkFragment(
			PaperHomeworkSelectToolsFragment paperHomeworkSelectToolsFragment) {
		hide(paperHomeworkSelectToolsFragment);
		FragmentTransaction ft = getSupportFragmentTransaction();
		// Same pattern again, entered from the tool picker.
		MessageHomeworkFragment hwpf = (MessageHomeworkFragment) findFragment("MessageHomeworkFragment");
		if (hwpf == null) {
			hwpf = MessageHomeworkFragment.newInstance();
			ft.add(R.id.container, hwpf, "MessageHomeworkFragment").addToBackStack(TAG);
		} else {
			if (hwpf.isHidden()) {
				ft.show(hwpf);
			}
			hwpf.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void showPenConnectionFragment(
			PaperHomeworkSelectToolsFragment paperHomeworkSelectToolsFragment) {
		hide(paperHomeworkSelectToolsFragment);
		FragmentTransaction ft = getSupportFragmentTransaction();
		// Reuses the pen connection fragment under its tag, or adds it to the back stack on first
		// use.
		PenConnectionFragment hwpf = (PenConnectionFragment) findFragment("PenConnectionFragment");
		if (hwpf == null) {
			hwpf = PenConnectionFragment.newInstance();
			ft.add(R.id.container, hwpf, "PenConnectionFragment").addToBackStack(TAG);
		} else {
			if (hwpf.isHidden()) {
				ft.show(hwpf);
			}
			hwpf.onFragmentResume();
		}
		ft.commit();
	}

	@Override
	public void showPaperHomeworkFragment(
			PenConnectionFragment penConnectionFragment) {
		
	}

	@Override
	public void showPaperHomeworkFragment(
			PaperHomeworkSelectToolsFragment paperHomeworkSelectToolsFragment) {
		
	}


	@Override
	public void setUseType(int mUseType) {
		this.mUseType=mUseType;
	}
	@Override
	public int getUseType() {
		return mUseType;
		
	}

    @Override
    public String getPaperTitle() {
        return null;
    }

	@Override
	public void showPaperHomeworkPreviewFragment(
            PenConnectionFragment paperHomeworkFragment) {
		
	}
	

	@Override
	public void showPaperHomeworkPreviewFragment(
            PaperHomeworkSelectToolsFragment paperHomeworkFragment) {
		
	}

	@Override
	public void showPaperHomeworkPhotoFragment(
			PaperHomeworkSelectToolsFragment paperHomeworkFragment) {
		
	
	}

	@Override
	public void setOnBackPressListener(OnBackPressListener listener) {
		mListener=listener;
	}

	@Override
	public void setAnswerExtra(Object object) {
		mAnswerData=object;
	}

    @Override
	public String getChildrenId() {
		// Returns the userID intent extra, which may be null if the extra was not sent.
		return mUserID;
	}

	@Override
	public void onBackPressed() {
		// A listener that returns true consumes the press; with no listener, or a false return,
		// default handling runs and pops the back stack or closes the activity.
		if (null == mListener || !mListener.onBackPressClick()) {
			super.onBackPressed();
		}
	}
}
