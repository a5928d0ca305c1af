/*
 * Hosts a chain of fragments in one container and holds the state they share, which they read and
 * write through its callback methods. On creation it reads the user and three zyt credentials from
 * the intent. If all three credentials are non-empty, or there is no user, it shows the oral
 * arithmetic fragment at once; otherwise it fetches the credentials over the network first. Each
 * fragment callback either stores a value (chapter, section id, score, seconds, fail type) or
 * switches to another fragment, and the fragments read those values back through the getters.
 * Every switch goes through a show method that reuses a fragment found by tag or adds a new one,
 * hides whatever currentFragment points at, and records the new one.
 */
package com.zendeza.cloud.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudActivity;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.ui.fragment.ChooseClassesFragment;
import com.zendeza.cloud.ui.fragment.OralArithmeticFragment;
import com.zendeza.cloud.ui.fragment.PassDetailFragment;
import com.zendeza.cloud.ui.fragment.PassFailFragment;
import com.zendeza.cloud.ui.fragment.PassFragment;
import com.zendeza.cloud.ui.fragment.PassSuccessFragment;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;

import org.json.JSONObject;

/**
 * Implements the callbacks of all six fragments plus the content view's error listener, so each
 * fragment reaches the others only through this activity.
 */
public class OralArithmeticActivity extends CloudActivity implements
		OralArithmeticFragment.Callback, PassFragment.Callback,
		PassDetailFragment.Callback, PassSuccessFragment.Callback,
		PassFailFragment.Callback, ChooseClassesFragment.Callback, ContentView.ContentListener {

	public static final String TAG = "OralArithmeticActivity";
	private ContentView mContentView;
	private String mZytUserId;
	private String mZytToken;
	private String mZytMobile;
	/**
	 * The fragment most recently shown by a show method; the next show method hides it before
	 * showing its own fragment, so switching never leaves two of these screens visible together.
	 */
	private CloudFragment currentFragment;

	public OralArithmeticFragment mOralArithmeticFragment;
	public PassFragment mPassFragment;
	public PassDetailFragment mPassDetailFragment;
	private PassSuccessFragment mPassSuccessFragment;
	private PassFailFragment mPassFailFragment;
	private ChooseClassesFragment mChooseClassesFragment;

	/**
	 * These fields carry values from one fragment to another: a callback sets them, and a later
	 * fragment reads them back through the matching getter.
	 */
	private OralArithmeticFragment.ChapterBean mChapter;
	private int mFailType;
	private String mSectionId;
	private int mScore;
	private int mSeconds;
	private Request mGetZytUserRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oral_arithmetic);
		mContentView = findView(R.id.content);
		mContentView.setContentListener(this);

		final Intent intent = getIntent();
		// mUser is inherited from CloudActivity; it is also what getZytUser reads the user name
		// and nick name from.
		mUser = intent.getParcelableExtra("extra-args-user");
		mZytUserId = intent.getStringExtra("zyt_user_id");
		mZytToken = intent.getStringExtra("zyt_token");
		mZytMobile = intent.getStringExtra("zyt_phone");

		// The lookup is skipped when all three credentials came in the intent, or when there is no
		// user to look them up with. For example, with a user set, an id and a token present but
		// an empty phone, the code takes the getZytUser branch.
		if ((!TextUtils.isEmpty(mZytUserId) && !TextUtils.isEmpty(mZytToken) && !TextUtils
				.isEmpty(mZytMobile)) || mUser == null) {
			showOralArithmeticFragment();
		} else {
			getZytUser();
		}
	}

	@Override
	public User getCurrentUser() {
		return mUser;
	}

	@Override
	public void setChapter(OralArithmeticFragment.ChapterBean chapter) {
		// A null chapter keeps the previously stored one, but the pass fragment is shown either
		// way.
		if (chapter != null) {
			mChapter = chapter;
		}
		showPassFragment();
	}

	@Override
    public void showChooseClassFragment() {
	    showChooseClassesFragment();
    }
	
	@Override
	public OralArithmeticFragment.ChapterBean getChapter() {
		return mChapter;
	}

	@Override
	public int getFailType() {
		return mFailType;
	}

	@Override
	public void SetSectionId(String sectionId) {
		// A null or empty section id keeps the previous one, and the detail fragment is shown
		// regardless.
		if (!TextUtils.isEmpty(sectionId)) {
			mSectionId = sectionId;
		}

		showPassDetailFragment();
	}

	@Override
	public String getSectionId() {
		return mSectionId;
	}

	@Override
	public int getScore() {
		return mScore;
	}

	@Override
	public int getSeconds() {
		return mSeconds;
	}

	/**
	 * Both result screens return to the pass detail fragment when they close.
	 */
	@Override
	public void hidePassSuccess() {
		showPassDetailFragment();
	}

	@Override
	public void hidePassFail() {
		showPassDetailFragment();
	}

	@Override
	public void showPassCardFragment() {
		showPassFragment();
	}

	@Override
	public void showPassFailedFragment() {
		showPassFailFragment();
	}

	@Override
	public void showPassSuccessfulFragment() {
		showPassSuccessFragment();
	}

	@Override
	public void hidePass() {
		showOralArithmeticFragment();
	}

	@Override
	public String getZytUserId() {
		return mZytUserId;
	}

	@Override
	public String getZytToken() {
		return mZytToken;
	}

	@Override
	public String getZytMobile() {
		return mZytMobile;
	}

	@Override
	public void hidePassDetail() {
		showPassFragment();
	}

	@Override
	public void setScore(int score) {
		mScore = score;
	}

	@Override
	public void setSeconds(int seconds) {
		mSeconds = seconds;
	}

	@Override
	public void setFailType(int failType) {
		mFailType = failType;
	}

	@Override
	public void showOralArithmetic() {
		showOralArithmeticFragment();
	}

	@Override
	public void chooseMaterial(int materialType) {

	}

	@Override
	public String getMaterial() {
		return null;
	}

	/**
	 * Unlike the other show methods, this one commits with commitAllowingStateLoss, so it does not
	 * throw if called after the activity's state was saved, for example from the network callback
	 * in getZytUser.
	 */
	public void showOralArithmeticFragment() {
		final FragmentTransaction ft = getSupportFragmentTransaction();
		// Looking the fragment up by tag first means a fragment restored by the fragment manager
		// is reused rather than added a second time under the same tag.
		mOralArithmeticFragment = (OralArithmeticFragment) findFragment(OralArithmeticFragment.TAG);
		// The current fragment can be null on first creation or after the activity is recreated,
		// so hide is guarded in both branches.
		if (mOralArithmeticFragment == null) {
			mOralArithmeticFragment = OralArithmeticFragment.newInstance();
			ft.add(R.id.container, mOralArithmeticFragment,
					OralArithmeticFragment.TAG);
			if (currentFragment != null) {
				ft.hide(currentFragment);
			}
			currentFragment = mOralArithmeticFragment;
			ft.commitAllowingStateLoss();
		} else {
			// A fragment found by tag may have been restored by the fragment manager while
			// currentFragment is still null, so hide is guarded here too.
			if (currentFragment != null) {
				ft.hide(currentFragment);
			}
			ft.show(mOralArithmeticFragment);
			// resumeFragment is called only when an existing fragment is shown again, not for a
			// newly created one.
			mOralArithmeticFragment.resumeFragment();
			currentFragment = mOralArithmeticFragment;
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Uses the same find-or-add, hide-previous, record-current steps as
	 * showOralArithmeticFragment, but commits with commit(), which throws IllegalStateException if
	 * the activity state has already been saved.
	 */
	public void showPassFragment() {
		final FragmentTransaction ft = getSupportFragmentTransaction();
		mPassFragment = (PassFragment) findFragment(PassFragment.TAG);
		if (mPassFragment == null) {
			mPassFragment = PassFragment.newInstance();
			ft.add(R.id.container, mPassFragment, PassFragment.TAG);
			if (currentFragment != null) {
				ft.hide(currentFragment);
			}
			currentFragment = mPassFragment;
			ft.commit();
		} else {
			if (currentFragment != null) {
				ft.hide(currentFragment);
			}
			ft.show(mPassFragment);
			mPassFragment.resumeFragment();
			currentFragment = mPassFragment;
			ft.commit();
		}
	}

	/**
	 * Reached from SetSectionId, from hidePassSuccess and hidePassFail, and from the result
	 * screens closing; it uses the same find-or-add pattern.
	 */
	public void showPassDetailFragment() {
		final FragmentTransaction ft = getSupportFragmentTransaction();
		mPassDetailFragment = (PassDetailFragment) findFragment(PassDetailFragment.TAG);
		if (mPassDetailFragment == null) {
			mPassDetailFragment = PassDetailFragment.newInstance();
			ft.add(R.id.container, mPassDetailFragment, PassDetailFragment.TAG);
			if (currentFragment != null) {
				ft.hide(currentFragment);
			}
			currentFragment = mPassDetailFragment;
			ft.commit();
		} else {
			if (currentFragment != null) {
				ft.hide(currentFragment);
			}
			ft.show(mPassDetailFragment);
			mPassDetailFragment.resumeFragment();
			currentFragment = mPassDetailFragment;
			ft.commit();
		}
	}

	public void showPassSuccessFragment() {
		final FragmentTransaction ft = getSupportFragmentTransaction();
		mPassSuccessFragment = (PassSuccessFragment) findFragment(PassSuccessFragment.TAG);
		if (mPassSuccessFragment == null) {
			mPassSuccessFragment = PassSuccessFragment.newInstance();
			ft.add(R.id.container, mPassSuccessFragment,
					PassSuccessFragment.TAG);
			if (currentFragment != null) {
				ft.hide(currentFragment);
			}
			currentFragment = mPassSuccessFragment;
			ft.commit();
		} else {
			if (currentFragment != null) {
				ft.hide(currentFragment);
			}
			ft.show(mPassSuccessFragment);
			mPassSuccessFragment.resumeFragment();
			currentFragment = mPassSuccessFragment;
			ft.commit();
		}
	}

	/**
	 * Shown through the showPassFailedFragment callback; getFailType lets this screen read the
	 * value stored by setFailType.
	 */
	public void showPassFailFragment() {
		final FragmentTransaction ft = getSupportFragmentTransaction();
		mPassFailFragment = (PassFailFragment) findFragment(PassFailFragment.TAG);
		if (mPassFailFragment == null) {
			mPassFailFragment = PassFailFragment.newInstance();
			ft.add(R.id.container, mPassFailFragment, PassFailFragment.TAG);
			if (currentFragment != null) {
				ft.hide(currentFragment);
			}
			currentFragment = mPassFailFragment;
			ft.commit();
		} else {
			if (currentFragment != null) {
				ft.hide(currentFragment);
			}
			ft.show(mPassFailFragment);
			mPassFailFragment.resumeFragment();
			currentFragment = mPassFailFragment;
			ft.commit();
		}
	}

	/**
	 * Uses the same pattern, but commits before updating currentFragment and calling
	 * resumeFragment. commit only schedules the transaction, and the bookkeeping still records the
	 * fragment that was just shown.
	 */
	public void showChooseClassesFragment() {
		final FragmentTransaction ft = getSupportFragmentTransaction();
		mChooseClassesFragment = (ChooseClassesFragment) findFragment(ChooseClassesFragment.TAG);
		if (mChooseClassesFragment == null) {
            mChooseClassesFragment = ChooseClassesFragment.newInstance();
            ft.add(R.id.container, mChooseClassesFragment,
                    ChooseClassesFragment.TAG);
            if (currentFragment != null) {
                ft.hide(currentFragment);
            }
            ft.commit();
            currentFragment = mChooseClassesFragment;
        } else {
            if (currentFragment != null) {
                ft.hide(currentFragment);
            }
            ft.show(mChooseClassesFragment);
            ft.commit();
            mChooseClassesFragment.resumeFragment();
            currentFragment = mChooseClassesFragment;
        }
	}

	@Override
	protected void onDestroy() {
		// mPassDetailFragment holds the last fragment that showPassDetailFragment found or
		// created, so its web view is released only if that screen was shown at some point.
		if (mPassDetailFragment != null) {
			mPassDetailFragment.destroyWebView();
		}
		if (mGetZytUserRequest != null) {
            mGetZytUserRequest.cancel();
        }
		super.onDestroy();
	}

	/**
	 * Fetches the zyt credentials for mUser's user name and nick name and shows the loading view
	 * until the response picks the content view or the error view. It needs a non-null mUser.
	 */
	private void getZytUser() {
        // Any earlier request is cancelled first, so mGetZytUserRequest only tracks the newest
        // lookup.
        if (mGetZytUserRequest != null) {
            mGetZytUserRequest.cancel();
        }
        mContentView.showLoadingView();
        Requests.add(mGetZytUserRequest = Requests.getInstance().getZytUser(
                mUser.mUserName, mUser.mNickName,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Returns without touching any view once getActivityContext() gives null.
                        if (getActivityContext() == null) {
                            return;
                        }
                        // The default branch of onResponse also comes through here, calling this
                        // method with a null error, so a rejected response ends the same way as a
                        // network failure.
                        mGetZytUserRequest.cancel();
                        mContentView.showErrorView();
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        String msg;
                        final int code = response
                                .optInt("code");
                        // Codes 1 and 2 both count as success, and code 2 also toasts the server's
                        // msg for 2000 ms. Any other code, including 0 when the field is missing
                        // because optInt defaults to 0, toasts a non-empty msg for 3500 ms and
                        // takes the error path.
                        switch (code) {
                        case 1:
                        case 2:
                            if (code == 2) {
                                msg = response
                                        .optString("msg");
                                CloudToast.create(getActivityContext(), msg,
                                        2000).show();
                            }
                            // optString returns an empty string for a missing field, so a
                            // credential can be stored as empty even on a successful response.
                            mZytUserId = response
                                    .optString("userId");
                            mZytToken = response
                                    .optString("token");
                            mZytMobile = response
                                    .optString("phone");
                            mContentView.showContentView();
                            // The credentials are stored before the fragment is shown, so the
                            // getters already return the new values when the fragment asks for
                            // them.
                            showOralArithmeticFragment();
                            break;
                        default:
                            msg = response
                                    .optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg,
                                        3500).show();
                            }
                            onErrorResponse(null);
                            break;
                        }

                    }
                }));

    }

	/**
	 * Retries from the error view only when there is a user, because getZytUser reads mUser's
	 * fields.
	 */
	@Override
	public void onErrorClick(View v) {
		if (mUser != null) {
            getZytUser();
        }
		
	}

}
