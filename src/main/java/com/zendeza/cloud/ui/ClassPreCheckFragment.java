/*
 * Lets a teacher choose classes to join after a pre-check. onCreate splits the container's
 * pre-check JSON into existing classes, which are sorted and shown in a checkable list, and names
 * of new classes, which are shown read-only. A grid mirrors whatever the list adapter reports as
 * checked. Confirm sends one join request with the checked class ids behind a non-cancelable
 * progress dialog. On a success code the ids are merged into the container's class string and a
 * success dialog leads to the main screen. Any other code, or a network error, closes the dialog
 * and goes to the shared error handling.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.ClazzListAdapter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassPreCheckFragment extends CloudFragment implements 
		HeadView.HeadLeftViewClickListener, View.OnClickListener, ClazzListAdapter.ClassAdapterListener {

	public static final String TAG = "ClassPreCheckFragment";

	/**
	 * Set in onAttach, which throws unless the container activity implements Callback.
	 */
	private Callback mCallback;

	private List<String> mAvailableList = Lists.newArrayList();
	private List<Clazz> mClazzList = Lists.newArrayList();
	private ClazzListAdapter mAdapter;
	private ArrayAdapter<String> mGridAdapter;
	
	private CloudDialog mCloudPushDialog;
	
	private Request mJoinClassRequest;
	
	public static ClassPreCheckFragment newInstance() {
		return new ClassPreCheckFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException("The container activity should implement the ClassPreCheckFragment#Callback.");
		}
		mCallback = (Callback) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pre-check object must carry both an "existing" and a "classes" array. Each existing
		// entry becomes a Clazz, while each available entry contributes only its name.
		JSONObject obj = mCallback.getPreCheckResponse();
		JSONArray existing = obj.optJSONArray("existing");
		JSONArray available = obj.optJSONArray("classes");
		int i = 0;
		for(i = 0; i < existing.length(); i++) {
			mClazzList.add(new Clazz(existing.optJSONObject(i)));
		}

		for(i = 0; i < available.length(); i++) {
			JSONObject availableItem = available.optJSONObject(i);
			mAvailableList.add(availableItem.optString("name"));
		}
		
		Utils.sortClazz(mClazzList);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_class_pre_check, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		HeadView headView = findView(R.id.head_view);
		headView.setLeftViewClickListener(this);

		ListView newClassesView = findView(R.id.new_classes);
		// An empty list of new classes hides the list view instead of showing it empty. In the
		// same way, the tip above the existing classes is hidden when there are none.
		if(mAvailableList.size() > 0) {
			ArrayAdapter<String> newClassesAdapter = new ArrayAdapter<String>(getActivityContext(),
					R.layout.list_item_new_classes, mAvailableList);
			newClassesView.setAdapter(newClassesAdapter);
		} else {
			newClassesView.setVisibility(View.GONE);
		}

		TextView tips = findView(R.id.exits_tips);
		if(mClazzList.size() == 0) {
		    tips.setVisibility(View.GONE);
		}
		
		ListView exitsClassesView = findView(R.id.exits_classes);
		// The adapter gets the class limit from the container and reports back through
		// onCheckedChanged, getSubject and getStage.
		mAdapter = new ClazzListAdapter(getActivityContext(), mClazzList, mCallback.getClassLimit());
		mAdapter.setListener(this);
		exitsClassesView.setAdapter(mAdapter);

		GridView gridView = findView(R.id.grid_view);
		// Starts empty and is filled only by onCheckedChanged.
		mGridAdapter = new ArrayAdapter<String>(getActivityContext(), R.layout.view_grid_item_class);
		gridView.setAdapter(mGridAdapter);
		
		TextView confirmView = findView(R.id.confirm);
		confirmView.setOnClickListener(this);
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// A join cancelled by a pause leaves its dialog showing; it is sent again.
		if (mCloudPushDialog != null && mCloudPushDialog.isShowing()) {
			onClick(findView(R.id.confirm));
		}
	}

	@Override
	public void onFragmentPause() {
		if(mJoinClassRequest != null) {
			mJoinClassRequest.cancel();
		}
	}

	@Override
	public void onLeftViewClick(TextView view) {
		onFragmentBackPressed();
	}

	@Override
	public boolean onFragmentBackPressed() {
		super.onActivityBackPressed();
		return true;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.confirm) {
			List<Clazz> checkedClazzList = mAdapter.getCheckedClazzList();
			// With nothing checked, confirm does nothing. Otherwise any request in flight and its
			// dialog are replaced, so only one join is tracked at a time.
			if(checkedClazzList.size() > 0) {
				if(mJoinClassRequest != null) {
					mJoinClassRequest.cancel();
				}
				
				if (mCloudPushDialog != null) {
					mCloudPushDialog.cancel();
				}
				mCloudPushDialog = new CloudDialog(
						getActivityContext(),
						CloudDialog.ButtonStyle.PUSH_MESSAGE,
						null, getString(R.string.on_joining),
						null, null);
				mCloudPushDialog.show();
				// Not cancelable, so the dialog stays until a response or an error closes it.
				// onFragmentResume uses its visibility to tell that a join was interrupted.
				mCloudPushDialog.setCancelable(false);
				
				// Ids are joined with commas and no trailing comma: checked ids 3 and 7 give
				// "3,7".
				StringBuilder sb = new StringBuilder();
				for(int i = 0; i < checkedClazzList.size(); i++) {
					if(i == checkedClazzList.size() - 1) {
						sb.append(checkedClazzList.get(i).mId);
					} else {
						sb.append(checkedClazzList.get(i).mId).append(",");
					}
				}
				// The new ids are appended to the current class string, separated by a comma, once
				// the server confirms the join.
				final String ids = sb.toString();
				Requests.add(mJoinClassRequest = Requests.getInstance().joinClass(
						sb.toString(),
						mCallback.getTeacherID(),
						String.valueOf(mCallback.getStage()),
						String.valueOf(mCallback.getGrade()),
						new Response.ResponseListener<JSONObject>() {

							@Override
							public void onErrorResponse(VolleyError error) {
								mJoinClassRequest.cancel();
								if (mCloudPushDialog != null) {
									mCloudPushDialog.cancel();
								}
								onNetWorkError(error, getActivity(), LoginActivity.class);
							}

							@Override
							public void onResponse(JSONObject response) {
							    int code = response.optInt("code");
								// 1: joined, 2: joined with a server message to show
								if (code == 1 || code == 2) {
									if(code == 2) {
										String msg = response.optString("msg");
										CloudToast.create(getActivityContext(), msg, 2000).show();
									}
									String oldClazz = mCallback.getClazz();
									// For example, an old class string "1" becomes "1,3,7", while
									// an empty or null one becomes just "3,7".
									mCallback.setClazz(TextUtils.isEmpty(oldClazz) ? ids : oldClazz + "," + ids);
									if (mCloudPushDialog != null) {
										mCloudPushDialog.cancel();
									}
									showSuccessDialog();
								} else {
									String msg = response.optString("msg");
									if (!TextUtils.isEmpty(msg)) {
										CloudToast.create(getActivityContext(), msg, 3500).show();
									}
									// Other codes reuse the error path with a null error: it
									// cancels the request, closes the dialog and passes null to
									// onNetWorkError.
									onErrorResponse(null);
								}
							}
						}));
			}
		}
	}

	/**
	 * Only the positive button acts: it asks the container to show the main screen.
	 */
	private void showSuccessDialog() {
		CloudDialog dialog = new CloudDialog(
				getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON,
				getString(R.string.join_success),
				null, getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
					@Override
					public void positiveClicked() {
						mCallback.showMainActivity();
					}

					@Override
					public void negativeClicked() {

					}
				});
		dialog.show();
	}

	@Override
	public void onCheckedChanged(List<String> checkedList) {
		// Replaces the grid's contents with the adapter's current checked names instead of
		// appending to them.
		mGridAdapter.clear();
		mGridAdapter.addAll(checkedList);
		mGridAdapter.notifyDataSetChanged();
	}

	@Override
	public String getSubject() {
		return mCallback.getSubject();
	}

	@Override
	public int getStage() {
		return mCallback.getStage();
	}

	/**
	 * Implemented by the hosting activity, which supplies the pre-check data and the teacher's
	 * details and receives the updated class string.
	 */
	public interface Callback {

		String getClazz();
		void setClazz(String clazz);
		JSONObject getPreCheckResponse();
		int getClassLimit();
		void showMainActivity();
		String getTeacherID();
		int getGrade();
		int getStage();
		String getSubject();
	}

}
