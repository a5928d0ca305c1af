/*
 * First step of preparing an exercise: on each resume, it loads the current user's subjects from
 * the server and shows them in a grid. Picking a grid item records that Subject. The next-step
 * button hands the chosen subject and its parsed stage to the host, then asks the host to show the
 * assignment step. The host must implement Callback, which onAttach enforces. Pausing cancels the
 * pending subjects request.
 */
package com.zendeza.cloud.ui.prepare;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Subject;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.ui.LoginActivity;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrepareFragment extends CloudFragment implements View.OnClickListener,
		HeadView.HeadLeftViewClickListener {
	public static final String TAG = "PrepareFragment";
	private GridView mGvPeroid;
	private Callback mCallback;
	private PreparePeroidAdapter mPeroidAdapter;
	/**
	 * Replaced by each successful response; grid positions index into this list.
	 */
	public List<Subject> mSubjects = new ArrayList<>();
	private HeadView mHeadView;

	public static PrepareFragment newInstance() {
		PrepareFragment fragment = new PrepareFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException(
					"The container activity should implement the PrepareFragment#Callback.");
		}

		this.mCallback = (Callback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_prepare, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mHeadView = findView(R.id.head_view);
		mHeadView.setLeftIcon(R.drawable.ic_back);
		mHeadView.setLeftViewClickListener(this);
		mHeadView.setLeftText(R.string.back);
		findView(R.id.btn_prepare_nextstep).setOnClickListener(this);
		mGvPeroid = findView(R.id.gv_prepare_period);
		mPeroidAdapter = new PreparePeroidAdapter(getActivity());
		mGvPeroid.setAdapter(mPeroidAdapter);
		mPeroidAdapter
				.setOnItemSelected(new PreparePeroidAdapter.onAdapterItemSelected() {

					@Override
					public void onItemSelected(int position) {
						// A position beyond the loaded list is ignored, which leaves any earlier
						// selection in place.
						if (mSubjects != null && mSubjects.size() > position) {
							mSelectSubject = mSubjects.get(position);
						}
					}
				});
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		initData();
	}

	private Subject mSelectSubject;
	private Request mGetPrepareSubjects;

	@Override
	public void onFragmentPause() {
		super.onFragmentPause();
		if (mGetPrepareSubjects != null) {
			mGetPrepareSubjects.cancel();
		}
	}

	/**
	 * Any earlier request is cancelled first so only one is in flight; a null current user makes
	 * the id lookup below throw.
	 */
	private void initData() {
		if (mGetPrepareSubjects != null) {
			mGetPrepareSubjects.cancel();
		}
		String uId = String.valueOf(mCallback.getCurrentUser().mId);
		Requests.add(mGetPrepareSubjects = Requests.getInstance()
				.testGetSubjects(uId,
						new Response.ResponseListener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								// Codes 1 and 2 go on to parsing, and code 2 also toasts its
								// message for 2 s. Any other code toasts a non-empty message for
								// 3.5 s and takes the error path with a null error.
								int code = response.optInt("code");
								if (code != 2 && code != 1) {
									String msg = response
											.optString("msg");
									if (!TextUtils.isEmpty(msg)) {
										CloudToast.create(getActivityContext(),
												msg, 3500).show();
									}
									onErrorResponse(null);
									return;
								} else if (code == 2) {
									String msg = response
											.optString("msg");
									CloudToast.create(getActivityContext(), msg,
											2000).show();
								}

								// A fresh list is built, but mSelectSubject still points to the
								// object picked from the previous list until the user picks again.
								mSubjects = new ArrayList<Subject>();
								JSONArray array = response
										.optJSONArray("subjects");
								// Any exception, including one from a missing "subjects" array,
								// ends the loop and keeps whatever subjects were added before it.
								try {
									for (int i = 0; i < array.length(); i++) {
										JSONObject object = array
												.optJSONObject(i);
										Subject subject = new Subject(object);
										mSubjects.add(subject);
									}
								} catch (Exception e) {

								}
								mPeroidAdapter.setmData(mSubjects);
							}

							@Override
							public void onErrorResponse(VolleyError error) {
								// The request is cancelled and cleared here, so a later pause or
								// reload has nothing stale to cancel.
								mGetPrepareSubjects.cancel();
								mGetPrepareSubjects = null;
								onNetWorkError(error, getActivity(),
										LoginActivity.class);
							}
						}));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Moving on needs a user and a selection; with no selection, a toast asks for one. mStage
		// is parsed as an int, so a non-numeric stage throws before the host is asked to change
		// screens.
		if (id == R.id.btn_prepare_nextstep) {
			if (mCallback.getCurrentUser() != null) {
				if (mSelectSubject == null) {
					CloudToast.create(getActivityContext(), "请选择一个学段",
							3500).show();
				} else {
					mCallback.setSelectSubject(mSelectSubject);
					mCallback.setChooseStage(Integer
							.parseInt(mSelectSubject.mStage));
					mCallback.showAssignPrepareFragment(this);
				}
			}

		}
	}

	@Override
	public void onLeftViewClick(TextView v) {

		// Back closes the whole host activity rather than popping this fragment.
		getActivity().finish();
	}

	public interface Callback {

		User getCurrentUser();

		void setChooseStage(int i);

		void setSelectSubject(Subject subject);

		void showAssignPrepareFragment(PrepareFragment prepareFragment);
	}
}
