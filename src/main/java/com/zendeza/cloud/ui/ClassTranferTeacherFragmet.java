/*
 * Shows the other teachers of the same subject in a letter-indexed list and lets the current user
 * hand the class to one of them after entering a password. On each resume it fetches the subject's
 * teachers using the host activity's Callback values, drops the current user, gives each row a
 * first-letter key and sorts the rows for the SortAdapter and SideBar. Tapping a teacher either
 * shows a limit notice, when their class count equals maxClassCount, or opens a password dialog. A
 * non-empty password starts the transfer request, and on success the class is removed from the
 * user's class string and passed back through Callback.setClazz.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.model.Teacher;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudResetPwdDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.widgets.sortlistview.CharacterParser;
import com.zendeza.cloud.widgets.sortlistview.PinyinComparator;
import com.zendeza.cloud.widgets.sortlistview.SideBar;
import com.zendeza.cloud.widgets.sortlistview.SortAdapter;
import com.zendeza.cloud.widgets.sortlistview.SortModel;
import com.zendeza.common.util.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级转让界面
 */
public class ClassTranferTeacherFragmet extends CloudFragment implements View.OnClickListener,
		HeadView.HeadLeftViewClickListener {

	public static final String TAG = ClassTranferTeacherFragmet.class.getSimpleName();

	private HeadView headView;

	private ContentView mContentView;

	private Callback mCallback;

	private List<Teacher> mTeachList = Lists.newArrayList();

	/**
	 * Sorted rows shown by mSortAdapter; after each multi-teacher fetch this field is replaced by
	 * a new sorted list, which is then passed to the adapter through updateListView.
	 */
	private List<SortModel> mSourceDateList = Lists.newArrayList();

	private SortAdapter mSortAdapter;

	/**
	 * Latest teacher-list request, kept so that a new fetch or onFragmentPause can cancel it
	 * first.
	 */
	private Request mSingleSubjectTeachersRequest;

	/**
	 * Latest transfer request, kept so that a new transfer or onFragmentPause can cancel it.
	 */
	private Request mChangeTeacherRequest;

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;

	/**
	 * mCloudDialog holds the class-limit notice and mCloudPushDialog the saving progress shown
	 * while a transfer runs.
	 */
	private CloudDialog mCloudDialog, mCloudPushDialog;

	private CloudResetPwdDialog mCloudPwdDialog;

	/**
	 * 班级经理view
	 */
	private TextView mManageTitleView;

	/**
	 * 分享邀请码给老师view
	 */
	private TextView mInvitationTeacherView;

	/**
	 * 自动对列表进行排序
	 */
	private PinyinComparator pinyinComparator;

	private ListView mSortListView;

	private SideBar sideBar;

	private TextView dialog;

	private String mSubjectName;

	/**
	 * 无老师，空视图
	 */
	private TextView emptyTeacherView;

	/**
	 * Per-teacher class limit from the latest teacher-list response, 0 until then; optInt also
	 * gives 0 if the key is missing. A teacher whose mClassCount equals it gets the limit notice
	 * instead of the password dialog.
	 */
	private int maxClassCount = 0;

	public static ClassTranferTeacherFragmet newInstance() {
		ClassTranferTeacherFragmet fragmet = new ClassTranferTeacherFragmet();
		return fragmet;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The activity is checked here because the click listeners and both requests call
		// mCallback without a null check.
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException("The container activity should " + "implement the "
					+ ClassTranferTeacherFragmet.class.getSimpleName() + "#Callback.");
		}
		mCallback = (Callback) activity;
	}

	@Override
	@Nullable
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_transfer_teacher, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		headView = findView(R.id.head_view);
		headView.setLeftViewClickListener(this);

		mContentView = findView(R.id.content);
		mManageTitleView = findView(R.id.manager_title);
		mSortListView = findView(R.id.country_lvcountry);
		mInvitationTeacherView = findView(R.id.share_invitation_teacher);
		// Cleared when the view is built; nothing in this class sets its text again.
		mInvitationTeacherView.setText("");
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();
		// The adapter starts with the empty initial list; fetched rows reach it only through
		// updateListView.
		mSortAdapter = new SortAdapter(getActivityContext(), mSourceDateList);
		mSortListView.setAdapter(mSortAdapter);
		// 空视图
		emptyTeacherView = findView(R.id.empty_teacher);

		sideBar = findView(R.id.sidrbar);
		dialog = findView(R.id.dialog);
		sideBar.setTextView(dialog);
		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(final String s) {
				// 该字母首次出现的位置
				int position = mSortAdapter.getPositionForSection(s.charAt(0));
				// A position of -1 means no row has that section letter, so the list stays where
				// it is.
				if (position != -1) {
					mSortListView.setSelection(position);
				}
			}
		});

		mSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Rows are looked up by adapter position, and each SortModel carries the Teacher
				// it was built from.
				Teacher teacher = ((SortModel) mSortAdapter.getItem(position)).getTeacher();
				if (teacher.mClassCount == maxClassCount) {
					// 老师所带班级数已达上限时弹出的提示
					maxDialog(teacher);
				} else {
					// The manager ID is compared with the user's numeric ID as a string, so boss
					// "25" and mId 25 give isBoss true. The flag only picks the dialog message;
					// both branches open the same password dialog.
					String boss = mCallback.getBoss();
					String str = String.valueOf(mCallback.getCurrentUser().mId);
					boolean isBoss;
					if (boss.equals(str)) {
						isBoss = true;
						InputPwdDialog(teacher, isBoss);
					} else {
						isBoss = false;
						InputPwdDialog(teacher, isBoss);
					}
				}
			}

		});
	}

	/**
	 * 切换管理员
	 */
	private void changeTeacher(final String password, final Teacher teacher) {
		// Any earlier transfer and its progress dialog are cancelled, so only one transfer and one
		// progress dialog exist at a time.
		if (mChangeTeacherRequest != null) {
			mChangeTeacherRequest.cancel();
		}
		if (mCloudPushDialog != null) {
			mCloudPushDialog.cancel();
		}
		mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null,
				getString(R.string.on_saving), null, null);
		mCloudPushDialog.show();
		// Sends the user ID, class ID, typed password and target teacher ID. The request is stored
		// in the field before it is queued, so onFragmentPause can cancel it.
		Requests.add(mChangeTeacherRequest = Requests.getInstance().changeClassTeacher(
				String.valueOf(mCallback.getCurrentUser().mId), mCallback.getClazz().mId, password, teacher.mId,
				new Response.ResponseListener<JSONObject>() {

					@Override
					public void onResponse(final JSONObject response) {
						int code = response.optInt("code");
						// Codes 1 and 2 count as success, and code 2 also shows the server msg.
						// Any other code shows msg if it is not empty, then uses the error path to
						// close the progress dialog.
						if (!(code == 1 || code == 2)) {
							String msg = response.optString("msg");
							if (!TextUtils.isEmpty(msg)) {
								CloudToast.create(getActivityContext(), msg, 3500).show();
							}
							onErrorResponse(null);
							return;
						}
						if (code == 2) {
							String msg = response.optString("msg");
							CloudToast.create(getActivityContext(), msg, 2000).show();
						}
						if (mCloudPushDialog != null) {
							mCloudPushDialog.cancel();
						}
						CloudToast.create(getActivityContext(), getActivityContext().getString(R.string.transfer_subject_success),
								2000).show();
						// The transferred class is removed from the user's class string by ID, and
						// the result is handed to the host.
						String clazz = Utils.deleteClazz(mCallback.getCurrentUser().mClazz, mCallback.getClazz().mId);
						mCallback.setClazz(clazz);
					}

					@Override
					public void onErrorResponse(final VolleyError error) {
						if (mCloudPushDialog != null) {
							mCloudPushDialog.cancel();
						}
						mChangeTeacherRequest.cancel();
						mChangeTeacherRequest = null;
					}
				}));

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// The teacher list is fetched again on every resume, and that fetch cancels any request
		// still pending.
		requestSubjectTeachers();
	}

	@Override
	public void onFragmentPause() {
		super.onFragmentPause();
		// Both pending requests and the progress dialog are dropped when the fragment pauses.
		if (mSingleSubjectTeachersRequest != null) {
			mSingleSubjectTeachersRequest.cancel();
		}
		if (mChangeTeacherRequest != null) {
			mChangeTeacherRequest.cancel();
		}
		if (mCloudPushDialog != null) {
			mCloudPushDialog.cancel();
		}
	}

	/**
	 * 请求老师数据
	 */
	@SuppressWarnings("deprecation")
	private void requestSubjectTeachers() {
		// The loading view shows first; the response later switches it to the content, empty or
		// error view.
		mContentView.showLoadingView();
		if (mSingleSubjectTeachersRequest != null) {
			mSingleSubjectTeachersRequest.cancel();
		}
		Requests.add(mSingleSubjectTeachersRequest = Requests.getInstance().getSingleSubjectAllTeacherList(mCallback.getSchoolID(),
				mCallback.getSubjectCode(), new Response.ResponseListener<JSONObject>() {

					@Override
					public void onResponse(final JSONObject response) {
						int code = response.optInt("code");
						if (!(code == 1 || code == 2)) {
							String msg = response.optString("msg");
							if (!TextUtils.isEmpty(msg)) {
								CloudToast.create(getActivityContext(), msg, 3500).show();
							}
							onErrorResponse(null);
							return;
						}
						if (code == 2) {
							String msg = response.optString("msg");
							CloudToast.create(getActivityContext(), msg, 2000).show();
						}
						maxClassCount = response.optInt("maxClassCount");
						List<SortModel> sourceDateList = Lists.newArrayList();
						JSONArray teachers = response.optJSONArray("teachers");
						if (teachers != null && teachers.length() > 0) {
							// 如果该老师只有他一个科目老师，则没有老师可以转让则显示无可转让老师
							if (teachers.length() == 1) {
								// A single entry leaves no one to transfer to, so the
								// empty-teacher view shows and the side bar hides. The adapter is
								// not touched in this branch, and the subject name still comes
								// from that entry.
								emptyTeacherView.setVisibility(View.VISIBLE);
								sideBar.setVisibility(View.GONE);
								Teacher tacher = new Teacher(teachers.optJSONObject(0));
								mSubjectName = tacher.mSubject;
							} else {
								emptyTeacherView.setVisibility(View.GONE);
								sideBar.setVisibility(View.VISIBLE);
								// If an exception is thrown, the loop stops, but the rows added
								// before it are still sorted and shown.
								try {
									for (int index = 0; index < teachers.length(); index++) {
										SortModel model = new SortModel();
										Teacher tacher = new Teacher(teachers.optJSONObject(index));
										if (index == 0) {
											// The subject name is taken from the first array entry
											// even if that entry is the current user and is then
											// skipped. For example, three teachers including the
											// user give two rows.
											mSubjectName = tacher.mSubject;
										}
										// 班级转让，过滤自己
										if (!String.valueOf(mCallback.getCurrentUser().mId).equals(tacher.mId)) {
											model.setTeacher(tacher);
											sourceDateList.add(model);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								mSourceDateList = getSorceDateList(sourceDateList);
								mSortAdapter.updateListView(mSourceDateList);
							}
							// The title gets the subject name in both non-empty branches.
							mManageTitleView
									.setText(getActivityContext().getString(R.string.class_manger_tip_title, mSubjectName));
							mContentView.showContentView();
						} else {
							// A missing or empty teachers array shows the generic empty view, not
							// the empty-teacher view.
							mContentView.showEmptyView();
							sideBar.setVisibility(View.GONE);
						}
					}

					@Override
					public void onErrorResponse(final VolleyError error) {
						if (mContentView != null) {
							mContentView.showErrorView();
							// The error view's retry tap runs the whole fetch again, including the
							// loading view.
							mContentView.setContentListener(new ContentView.ContentListener() {

								@Override
								public void onErrorClick(final View view) {
									requestSubjectTeachers();
								}
							});
						}
						mSingleSubjectTeachersRequest.cancel();
						mSingleSubjectTeachersRequest = null;
						// Passing a non-null context and LoginActivity lets a 403 start the
						// re-login chain in CloudFragment.
						onNetWorkError(error, getActivity(), LoginActivity.class);
					}
				}));
	}

	/**
	 * 为ListView填充数据
	 */
	private List<SortModel> getSorceDateList(final List<SortModel> list) {
		// Each model is updated in place and only the list is new. Its display name is the
		// nickname, and its section letter is the uppercased first character of getSelling's
		// result for that nickname. For example, a result starting with "zhang" gives "Z", and one
		// starting with a digit gives "#". PinyinComparator then orders the rows.
		List<SortModel> mSortList = new ArrayList<SortModel>();
		for (SortModel sortModel : list) {
			sortModel.setName(sortModel.getTeacher().mNickName);
			String pinyin = characterParser.getSelling(sortModel.getTeacher().mNickName);
			String sortString = pinyin.substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
			mSortList.add(sortModel);
		}
		// 根据a-z进行排序
		Collections.sort(mSortList, pinyinComparator);
		return mSortList;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onLeftViewClick(final TextView view) {
		// The header back button goes through the same back handling as the system back key.
		onFragmentBackPressed();
	}

	@Override
	public void onClick(final View v) {
	}

	/**
	 * 提交密码通知管理员更换
	 */
	private void onResetManager(final String password, final Teacher teacher) {
		// Only forwards to changeTeacher, which runs the transfer request.
		changeTeacher(password, teacher);
	}

	/**
	 * 点击老师时，弹出输入密码的dialog
	 */
	private void InputPwdDialog(final Teacher teacher, final boolean isBoss) {
		// dialog message
		String mess = null;
		// Any password dialog still open is cancelled, so only one is ever shown.
		if (mCloudPwdDialog != null) {
			mCloudPwdDialog.cancel();
		}
		if (isBoss) {
			// Both message strings are formatted with the subject name and the chosen teacher's
			// nickname.
			mess = getActivityContext().getString(R.string.class_manger_dialog_isboss_title, mSubjectName, teacher.mNickName);
		} else {
			mess = getActivityContext().getString(R.string.class_manger_dialog_noboss_title, mSubjectName, teacher.mNickName);
		}
		mCloudPwdDialog = new CloudResetPwdDialog(getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL, mess,
				new CloudDialog.OnButtonClickListener() {

					@Override
					public void positiveClicked() {
						// A null or empty password shows a toast and sends nothing. Any other
						// text, even spaces, is sent as typed.
						String pwd = mCloudPwdDialog.getPwd();
						if (pwd != null && !pwd.equals("")) {
							onResetManager(pwd, teacher);
						} else {
							CloudToast.create(getActivityContext(), getString(R.string.class_manger_tip_nopwd), 2000).show();
						}
					}

					@Override
					public void negativeClicked() {
					}
				});
		mCloudPwdDialog.show();
	}

	/**
	 * 点击老师时，如果老师的班级数已达上限，则弹出提示框
	 */
	private void maxDialog(final Teacher teacher) {
		// The notice only informs the user: both buttons are empty, and a previous notice is
		// cancelled first.
		if (mCloudDialog != null) {
			mCloudDialog.cancel();
		}
		mCloudDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON, getString(R.string.class_manger_max_limit_tip,
				teacher.mNickName), null, getString(R.string.sure), new CloudDialog.OnButtonClickListener() {

			@Override
			public void positiveClicked() {
			}

			@Override
			public void negativeClicked() {

			}
		});
		mCloudDialog.show();
	}

	@Override
	public boolean onFragmentBackPressed() {
		// Uses the base class's activity-level back handling and returns true, so the press counts
		// as handled.
		super.onActivityBackPressed();
		return true;
	}

	/**
	 * Contract the host activity must meet. Its values feed both requests and the boss check, and
	 * setClazz receives the class string left after a transfer.
	 */
	public interface Callback {

		/**
		 * 获取班级实体类
		 */
		public Clazz getClazz();

		/**
		 * 获取班级经理的ID
		 */
		public String getBoss();

		/**
		 * 设置班级
		 */
		public void setClazz(final String classe);

		/**
		 * 获取用户实体类
		 */
		public User getCurrentUser();

		/**
		 * 获取学校ID
		 */
		public String getSchoolID();

		/**
		 * 获取科目编码
		 */
		public String getSubjectCode();

	}

}
