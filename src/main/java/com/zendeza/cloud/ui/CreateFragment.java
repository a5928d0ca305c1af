/*
 * Lets a teacher pick classes from a grid of 24 numbered presets plus custom-named entries, then
 * sends the picks to a pre-check request before creating them. Tapping a cell toggles it and keeps
 * mCheckedClassList, which the lower grid shows, in step with mCheckedList, the per-position flags
 * that SimpleAdapter reads when it redraws recycled cells. The confirm button joins the picks with
 * commas and sends them with the teacher, school, stage and grade supplied by the host activity's
 * Callback. A response listing existing classes hands off to the pre-check screen; otherwise the
 * returned class ids are appended to the Callback's clazz string and a success dialog leads to
 * MainActivity.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener, View.OnClickListener, HeadView
        .HeadRightViewClickListener, AdapterView.OnItemClickListener {

	public static final String TAG = "CreateFragment";

	/**
	 * Number of preset entries put in the upper grid; positions at or past this value hold names
	 * the user typed in through onRightViewClick.
	 */
	public static final int DEFAULT_MAX_CLAZZ = 24;

	/**
	 * Progress dialog for the running pre-check; if it is still showing when the fragment resumes,
	 * the request is sent again.
	 */
	private CloudDialog mCloudPushDialog;

	/**
	 * Set by each code 1 or 2 response: true only when that response carried a non-empty
	 * "existing" array.
	 */
	private boolean mHasExisting;

	/**
	 * Set once creation succeeds, so that going back afterwards also starts MainActivity.
	 */
	private boolean mJump2Main;

	/**
	 * Labels of the upper grid, presets first and custom names after; each index matches the same
	 * index in mCheckedList.
	 */
	private List<String> mClassList = Lists.newArrayList();

	/**
	 * Selected labels in the order they were picked; backs the lower grid and is joined with
	 * commas for the request, and its size is kept at or below Callback.getClassLimit().
	 */
	private List<String> mCheckedClassList = Lists.newArrayList();

	/**
	 * The pre-check in flight; it is cancelled on pause, before a resend and in the error handler.
	 */
	private Request mClassPreCheckRequest;

	private Callback mCallback;

	private ArrayAdapter<String> mClassAdapter;
	private ArrayAdapter<String> mGridAdapter;
	/**
	 * One flag per mClassList entry: true or false once drawn or tapped, and null for a custom
	 * entry that has not been drawn yet, which SimpleAdapter then selects automatically.
	 */
	private List<Boolean> mCheckedList;

	public static CreateFragment newInstance() {
		return new CreateFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host is cast to Callback, so any host that does not implement it fails here at
		// attach time rather than later.
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException("The container activity should implement the CreateFragment#Callback.");
		}
		mCallback = (Callback) activity;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_create_class, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		HeadView headView = findView(R.id.head_view);
		headView.setLeftViewClickListener(this);
		headView.setRightViewClickListener(this);

		// 确认创建
		TextView confirmView = findView(R.id.confirm);
		confirmView.setOnClickListener(this);

		GridView gridClassView = findView(R.id.grid_view_class);
		int i;
		for (i = 0; i < DEFAULT_MAX_CLAZZ; i++) {
			// Each label is the 1-based number followed by the class_class string, so position 0
			// shows 1 and position 23 shows 24 before that suffix.
			mClassList.add((i + 1) + getString(R.string.class_class));
		}
		mCheckedList = Lists.newArrayList();
		for (i = 0; i < mClassList.size(); i++) {
			mCheckedList.add(false);
		}
		mClassAdapter = new SimpleAdapter(getActivityContext(), R.layout.view_grid_item_class_create, mClassList);

		gridClassView.setAdapter(mClassAdapter);
		gridClassView.setOnItemClickListener(this);

		GridView gridView = findView(R.id.grid_view);
		// This adapter wraps mCheckedClassList itself, so notifyDataSetChanged after that list
		// changes is all the lower grid needs to redraw.
		mGridAdapter = new ArrayAdapter<String>(getActivityContext(), R.layout.view_grid_item_class, mCheckedClassList);
		gridView.setAdapter(mGridAdapter);
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// A create request cancelled by a pause leaves its dialog showing; it is sent again.
		if (mCloudPushDialog != null && mCloudPushDialog.isShowing()) {
			onClick(findView(R.id.confirm));
		}
	}

	@Override
	public void onFragmentPause() {
		// Only the request is cancelled here; the dialog stays up so onFragmentResume can see it
		// and resend.
		if (mClassPreCheckRequest != null) {
			mClassPreCheckRequest.cancel();
		}
	}

	@Override
	public void onLeftViewClick(TextView view) {
		onFragmentBackPressed();
	}

	@Override
	public boolean onFragmentBackPressed() {
		// After a successful creation, back starts MainActivity as well as doing the usual back
		// handling; true marks the press as handled.
		if (mJump2Main) {
			jump2Main();
		}
		super.onActivityBackPressed();
		return true;
	}

	private void jump2Main() {
		Intent intent = new Intent(CloudApplication.getInstance().getApplicationContext(), MainActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			// With nothing selected, a toast is shown and no request is sent.
			if (mCheckedClassList.size() == 0) {
				CloudToast
				        .create(getActivityContext(), getString(R.string.class_join_not_null_tips), 3500)
				        .show();
				break;
			}
			// An earlier request and dialog are cancelled first, so a resend from onFragmentResume
			// does not leave two of either.
			if (mClassPreCheckRequest != null) {
				mClassPreCheckRequest.cancel();
			}

			if (mCloudPushDialog != null) {
				mCloudPushDialog.cancel();
			}

			mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null,
			        getString(R.string.on_creating), null, null);
			mCloudPushDialog.show();
			// The dialog cannot be dismissed by the user; only the response handlers close it.
			mCloudPushDialog.setCancelable(false);
			StringBuilder sb = new StringBuilder();
			// Picks are joined without a trailing comma: A, B and C become A,B,C.
			for (int i = 0; i < mCheckedClassList.size(); i++) {
				if (i == mCheckedClassList.size() - 1) {
					sb.append(mCheckedClassList.get(i));
				} else {
					sb.append(mCheckedClassList.get(i)).append(",");
				}
			}
			// The request is stored in the same expression that queues it, so the handlers below
			// can reach and cancel it.
			Requests.add(mClassPreCheckRequest = Requests.getInstance().classPreCheck(mCallback.getTeacherID(),
			        mCallback.getSchoolID(), String.valueOf(mCallback.getStage()), String.valueOf(mCallback.getGrade()), sb
			                .toString(), new Response.ResponseListener<JSONObject>() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Also reached from onResponse with a null error when the code is neither 1
					// nor 2, so that path gets the same cleanup.
					if (mClassPreCheckRequest != null) {
						mClassPreCheckRequest.cancel();
					}
					if (mCloudPushDialog != null) {
						mCloudPushDialog.cancel();
					}
					onNetWorkError(error, getActivity(), LoginActivity.class);
				}

				@Override
				public void onResponse(JSONObject response) {
					int code = response.optInt("code");
					// Codes 1 and 2 count as a finished check; any other code shows its "msg" when
					// present and then takes the error path.
					if (code == 1 || code == 2) {
						if (mCloudPushDialog != null) {
							mCloudPushDialog.cancel();
						}

						JSONArray existing = response.optJSONArray("existing");
						// A response with code 1 or 2 but no "existing" array counts as having no
						// existing classes.
						mHasExisting = existing != null && existing.length() != 0;
						if (mHasExisting) {
							// The whole response goes to the host before the pre-check screen is
							// opened with this fragment.
							mCallback.setPreCheckResponse(response);
							mCallback.showClassPreCheckFragment(CreateFragment.this);
						} else if (code == 2) {
							// Code 2 with no existing classes only shows the server message;
							// nothing is created.
							String msg = response.optString("msg");
							CloudToast.create(getActivityContext(), msg, 2000).show();
						} else if (code == 2) {
							String msg = response.optString("msg");
							CloudToast.create(getActivityContext(), msg, 2000).show();
						} else {
							// Only code 1 with no existing classes gets here; "classes" holds the
							// entries just created.
							JSONArray classes = response.optJSONArray("classes");
							if (classes == null || classes.length() == 0) {
								// With no classes returned the method ends without the success
								// dialog; the progress dialog is already closed.
								return;
							}

							try {
								StringBuilder sb = new StringBuilder();
								for (int i = 0; i < classes.length(); i++) {
									// Each id gets a leading comma: a clazz of a with ids 7 and 9
									// becomes a,7,9. A null element throws inside the loop, and
									// then setClazz is skipped while the success dialog is still
									// shown.
									sb.append(",").append(classes.optJSONObject(i).optString("id"));
								}
								mCallback.setClazz(mCallback.getClazz() + sb.toString());
							} catch (Exception e) {
								// ignore
							}
							showSuccessDialog();
						}
					} else {
						String msg = response.optString("msg");
						if (!TextUtils.isEmpty(msg)) {
							CloudToast.create(getActivityContext(), msg, 3500).show();
						}
						onErrorResponse(null);
					}
				}
			}));
			break;
		}
	}

	private void showSuccessDialog() {
		// Set before the dialog appears, so leaving by the back button also goes to MainActivity.
		mJump2Main = true;
		CloudDialog dialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON,
		        getString(R.string.create_success), null, getString(R.string.sure),
		        new CloudDialog.OnButtonClickListener() {
			        @Override
			        public void positiveClicked() {
				        jump2Main();
			        }

			        @Override
			        public void negativeClicked() {
				        jump2Main();
			        }
		        });
		dialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view instanceof android.widget.CheckedTextView) {
			android.widget.CheckedTextView v = (android.widget.CheckedTextView) view;
			// The cell is toggled first and then reconciled with the list: with a limit of 3 and 3
			// already picked, checking a fourth is undone and a toast shows the limit.
			v.setChecked(!v.isChecked());
			String text = v.getText().toString();
			if (v.isChecked()) {
				if (!mCheckedClassList.contains(text)) {
					if (mCheckedClassList.size() >= mCallback.getClassLimit()) {
						v.setChecked(false);
						CloudToast
						        .create(getActivityContext(), getString(R.string.class_create_max_tips, mCallback.getClassLimit()),
						                2000).show();
					} else {
						mCheckedClassList.add(text);
					}
				}
			} else {
				if (mCheckedClassList.contains(text)) {
					mCheckedClassList.remove(text);
				}
			}
			// Records the final state so a recycled cell redraws with the right check mark.
			mCheckedList.set(position, v.isChecked());
			mGridAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRightViewClick(TextView view) {
		// Opens an edit dialog, limited to 10 characters below, whose confirm adds a custom class
		// name to the upper grid.
		CloudDialog dialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.EDIT_CLASSNAME_CANCEL_OK, null, null,
		        getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
			        @Override
			        public void positiveClicked() {
				        String name = CloudDialog.getClassName();
				        if (TextUtils.isEmpty(name)) {
					        CloudToast.create(getActivityContext(), getString(R.string.edit_class_name_failed),
					                2000).show();
				        } else {
					        mClassList.add(CloudDialog.getClassName());
					        // Null marks the new entry as not yet drawn, so SimpleAdapter.getView
					        // selects it the first time it appears.
					        mCheckedList.add(null);
					        mClassAdapter.notifyDataSetChanged();
				        }
			        }

			        @Override
			        public void negativeClicked() {

			        }
		        });
		dialog.setEditTextLimit(10);
		dialog.show();
	}

	/**
	 * Supplies the teacher, school, stage, grade and class limit used here and receives results
	 * and screen changes.
	 */
	public interface Callback {

		void showMainActivity();

		int getClassLimit();

		String getTeacherID();

		String getSchoolName();

		String getSchoolID();

		String getClazz();

		void setClazz(String clazz);

		int getStage();

		int getGrade();

		String getUserNickName();

		void setPreCheckResponse(JSONObject data);

		void showClassPreCheckFragment(CreateFragment fragment);

	}

	/**
	 * Draws the upper grid and restores each cell's checked state from mCheckedList.
	 */
	public class SimpleAdapter extends ArrayAdapter<String> {

		public SimpleAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			android.widget.CheckedTextView v = (android.widget.CheckedTextView) view;
			// Views are recycled, so the checked flag is taken from mCheckedList for this position.
			Boolean state = mCheckedList.get(position);
			v.setChecked(state != null && state);
			if (!v.isChecked()) {
				// A null flag becomes an explicit false, so auto-selection of a custom entry can
				// happen only on its first draw.
				mCheckedList.set(position, false);

				// A custom-named entry at or past the preset count is checked and selected
				// automatically the first time it is drawn, subject to the same limit.
				if (state == null && position >= DEFAULT_MAX_CLAZZ) {
					String text = v.getText().toString();
					v.setChecked(true);
					if (!mCheckedClassList.contains(text)) {
						if (mCheckedClassList.size() >= mCallback.getClassLimit()) {
							v.setChecked(false);
							CloudToast
							        .create(getActivityContext(),
							                getString(R.string.class_create_max_tips, mCallback.getClassLimit()),
							                2000).show();
						} else {
							mCheckedClassList.add(text);
							// The lower grid is refreshed because this draw added a selection.
							mGridAdapter.notifyDataSetChanged();
						}
					}
					mCheckedList.set(position, v.isChecked());
				}
			} else {
				mCheckedList.set(position, true);
			}
			return view;
		}
	}
}
