/*
 * Loads one exercise's student report from the server and shows it as a scored list, with counts
 * of submitted, finished and not-done students, the paper's objective and subjective full marks,
 * and its start and due times. onFragmentResume resets the score totals and calls
 * requestStudentsPaperReport; its response refills mStudentsPaperList in place through
 * addDoneEntity, then sets the totals, runs initTime and refreshes the remind-all tip. The adapter
 * is built on that same list, so every change becomes visible after notifyDataSetChanged. Editing
 * a time goes from onClick through a seeding method and showDialog to requestUpdateTime, then
 * showSuccessDialog, and finally refreshTimeString, which writes the pending times back to the
 * host.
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
import com.zendeza.cloud.model.HomeTrack_Teacher;
import com.zendeza.cloud.model.StudentsPaperReportEntity;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.PaperCorrectionPreviewAdapter;
import com.zendeza.cloud.util.DateUtils;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedLinearLayout;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudTimeDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every exercise id, user id, stored time and navigation step comes from the host activity through
 * Callback, which onAttach requires.
 */
public class PaperCorrectionPreviewFragment extends CloudFragment implements
		HeadView.HeadLeftViewClickListener, PaperCorrectionPreviewAdapter.IClickListener, View.OnClickListener {

	public static final String TAG = "PaperCorrectionPreviewFragment";
	/**
	 * List-type codes for addDoneEntity: DONELIST and FINISHEDLIST entries get computed scores,
	 * FINISHEDLIST entries are also re-sorted by total, and NOTDONELIST entries are appended
	 * unchanged.
	 */
	public final int FINISHEDLIST = 1;
	public final int DONELIST = 2;
	public final int NOTDONELIST = 3;
	/**
	 * mSetStartTime and mSetDueTime hold the times chosen in the dialog; refreshTimeString copies
	 * them to the host only after a save succeeds and the success dialog is confirmed.
	 */
	private long mSetDueTime;
	private long mSetStartTime;
	/**
	 * due_time and start_time mirror the host's stored times and are the bounds that dialog picks
	 * are checked against; creat_time is the earliest allowed start.
	 */
	private long due_time;
	private long start_time;
	private long creat_time;
	private TextView mLookDetailView;
	private HeadView mHeadView;
	private TextView commitView;
	private TextView finishView;
	private TextView unFinishView;
	private TextView tpaperTitleView;
	private TextView mDeadLineTimeView;
	/**
	 * Seed for the time dialog as {year, zero-based month, day, hour of day, minute}, filled by
	 * generateTimeInfo or generateEndTimeInfo just before a dialog opens.
	 */
	private int[] timeInfo;
	private CheckedLinearLayout mStartTimeLayout;
	private CheckedLinearLayout mDeadlineTimeLayout;
	private TextView mStartTimeView;
	private TextView mSubjectView;
	private TextView mObjectiveView;
	private ListView mListView;
	private TextView mTimeTitleView;
	private Callback mCallback;
	private PaperCorrectionPreviewAdapter mPaperCorrectionPreviewAdapter;
	/**
	 * The adapter receives this exact list instance, so the report response clears and refills it
	 * instead of replacing it.
	 */
	private List<StudentsPaperReportEntity.Done> mStudentsPaperList = new ArrayList<>();
	/**
	 * Full-mark totals that setObjectiveAndSubjectiveScore adds to; onFragmentResume zeroes them
	 * before each load so that repeated loads do not sum twice.
	 */
	private int objectiveScore = 0;
	private int subjectiveScore = 0;
	/**
	 * Each reminder request sent is kept here so that onFragmentPause can cancel it.
	 */
	private List<Request> mRemindRequests;
	private ContentView mContentView;

	private TextView mTvTipsTotalScore;//提示布置全部作业
	private Request mReportRequest;
	private Request mRequestUpdateTime;
	private CloudDialog mCloudPushDialog;
	private CloudDialog mCloudDialog;
	private CloudTimeDialog mCloudTimeDialog;


	public static PaperCorrectionPreviewFragment newInstance() {
		return new PaperCorrectionPreviewFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement Callback fails here at attach time, so every later call
		// can use mCallback without a null check.
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException("The container activity should implement the PaperCorrectionPreviewFragment#Callback.");
		}
		mCallback = (Callback) activity;
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_paper_correction_preview, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mHeadView = findView(R.id.head_view);
		mHeadView.setLeftViewClickListener(this);
		mContentView = findView(R.id.content);
		mLookDetailView = findView(R.id.look_detail_paper);
		mTimeTitleView = findView(R.id.tv_time_title);
		mStartTimeLayout = findView(R.id.star_time_layout);
		mDeadlineTimeLayout = findView(R.id.end_time_layout);
		mStartTimeView = findView(R.id.start_time);
		mDeadLineTimeView = findView(R.id.end_time);
		mStartTimeView.setOnClickListener(this);
		mDeadLineTimeView.setOnClickListener(this);
		tpaperTitleView = findView(R.id.paper_title);
		commitView = findView(R.id.commit);
		finishView = findView(R.id.finish);
		unFinishView = findView(R.id.un_finish);
		mObjectiveView = findView(R.id.tv_objective);
		mSubjectView = findView(R.id.tv_subjective);
		mListView = findView(R.id.list_view);
		mTvTipsTotalScore = findView(R.id.tv_tips_total_score);
		mLookDetailView.setOnClickListener(this);
		// The adapter shares mStudentsPaperList with this fragment instead of holding its own
		// copy.
		mPaperCorrectionPreviewAdapter = new PaperCorrectionPreviewAdapter(getActivityContext(),
				mStudentsPaperList);
		mListView.setAdapter(mPaperCorrectionPreviewAdapter);
		mPaperCorrectionPreviewAdapter.setClickListener(this);
		// ListView positions include header rows; showPaperCorrectInfo subtracts them before it
		// asks the adapter.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPaperCorrectInfo(position);
			}
		});
	}

	private void showPaperCorrectInfo(int position) {
		// Turns a list position into an adapter index; with one header view, position 3 maps to
		// item 2.
		StudentsPaperReportEntity.Done done = (StudentsPaperReportEntity.Done) mPaperCorrectionPreviewAdapter.getItem(position - mListView.getHeaderViewsCount());
		// Only entries with status 3 or 5 open the per-student correction screen; a tap on any
		// other entry does nothing.
		if (done.status == 3 || done.status == 5) {
			mCallback.setStudentDoneInfo(done);
			mCallback.setStatus(done.status);
			mCallback.setIsPreview(false);
			mCallback.showPaperCorrectionStyleFragment(this);
		}
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		objectiveScore = 0;
		subjectiveScore = 0;
		// The loading view stays up until the report response shows either content or the error
		// view.
		mContentView.showLoadingView();
		requestStudentsPaperReport();
		pickUpBonusPoint(mCallback.getCurrentUserId(), 4, mCallback.getExerciseId(), null);
	}

	@Override
	public void onFragmentPause() {
		// Cancels the report, time-update and reminder requests still in flight and closes the
		// saving dialog when the fragment pauses.
		if (mReportRequest != null) {
			mReportRequest.cancel();
		}
		if (mRequestUpdateTime != null) {
			mRequestUpdateTime.cancel();
		}
		if (mRemindRequests != null) {
			for (Request request : mRemindRequests) {
				if (request != null) {
					request.cancel();
				}
			}
		}
		if (mCloudPushDialog != null) {
			mCloudPushDialog.cancel();
		}
	}

	private void requestStudentsPaperReport() {
		// Cancelling the previous report request first keeps at most one report load pending.
		if (mReportRequest != null) {
			mReportRequest.cancel();
		}
		Requests.add(
				mReportRequest = Requests.getInstance().getStudentsPaperReport(
						mCallback.getExerciseId(),
						mCallback.getCurrentUserId(),
						new Response.ResponseListener<JSONObject>() {
							@Override
							public void onErrorResponse(VolleyError error) {
								mReportRequest.cancel();
								// On failure the error view gets a retry handler that shows
								// loading again and repeats this same request.
								mContentView.showErrorView();
								mContentView.setContentListener(new ContentView.ContentListener() {
									@Override
									public void onErrorClick(View errorView) {
										mContentView.showLoadingView();
										requestStudentsPaperReport();
									}
								});
								onNetWorkError(error, getActivity(), LoginActivity.class);
							}

							@Override
							public void onResponse(JSONObject response) {
								StudentsPaperReportEntity studentsPaperReportEntity =
										Utils.jsonToolGetObject(response.toString(), StudentsPaperReportEntity.class);
								int code = studentsPaperReportEntity.code;

								// Codes 1 and 2 both count as success, and code 2 also toasts the
								// server's message; any other code toasts a non-empty message and
								// then falls into onErrorResponse with a null error.
								if (code == 2 || code == 1) {
									if (code == 2) {
										String msg = response.optString("msg");
										CloudToast.create(getActivityContext(), msg, 2000).show();
									}
									// Cleared in place because the adapter reads from this same
									// list.
									if (mStudentsPaperList != null) {
										mStudentsPaperList.clear();
									} else {
										mStudentsPaperList = Lists.newArrayList();
									}
									//初始化日期
									long dueDate = studentsPaperReportEntity.dueDate;
									Utils.transferLongToDateDue(dueDate);
									long startDate = studentsPaperReportEntity.startDate;
									Utils.transferLongToDateDue(startDate);
									// A nonzero start date together with pager status 2 shows both
									// the start and deadline rows; every other case shows only the
									// deadline. initTime, which runs at the end of this response,
									// sets these rows again from the host's times.
									if (startDate != 0) {
										if (mCallback.getPagerStatus() == 2) {
											mDeadlineTimeLayout.setVisibility(View.VISIBLE);
											mStartTimeLayout.setVisibility(View.VISIBLE);
											mStartTimeView.setText(DateUtils.getDateStr(startDate, DateUtils.FORMATOR_MDHM_2));
											mDeadLineTimeView.setText(DateUtils.getDateStr(dueDate, DateUtils.FORMATOR_MDHM_2));
											mTimeTitleView.setText(getString(R.string.assignment_start_time));
										} else {
											mDeadlineTimeLayout.setVisibility(View.VISIBLE);
											mStartTimeLayout.setVisibility(View.GONE);
											mDeadLineTimeView.setText(DateUtils.getDateStr(dueDate, DateUtils.FORMATOR_MDHM_2));
											mTimeTitleView.setText(getString(R.string.assignment_update_end_time));
										}
									} else {
										mTimeTitleView.setText(getString(R.string.assignment_update_end_time));
										mDeadlineTimeLayout.setVisibility(View.VISIBLE);
										mStartTimeLayout.setVisibility(View.GONE);
										mDeadLineTimeView.setText(DateUtils.getDateStr(dueDate, DateUtils.FORMATOR_MDHM_2));
									}
									tpaperTitleView.setText(studentsPaperReportEntity.name);
									// The three counts are just the sizes of the done, finished
									// and notDone lists in the response.
									commitView.setText(getApplicationContext().
											getString(R.string.paper_correction_commit, studentsPaperReportEntity.done.size()));
									finishView.setText(getApplicationContext().getString(R.string.paper_correction_finished
											, studentsPaperReportEntity.finished.size()));
									unFinishView.setText(getApplicationContext().getString(R.string.paper_correction_un_finish
											, studentsPaperReportEntity.notDone.size()));


									mCallback.setSubjectCode(studentsPaperReportEntity.subjectCode);

									// Each list is first put in Done's natural order;
									// addDoneEntity then re-sorts the finished list by total
									// score.
									Collections.sort(studentsPaperReportEntity.done);
									Collections.sort(studentsPaperReportEntity.finished);
									Collections.sort(studentsPaperReportEntity.notDone);

									// The order of these calls fixes the display order: done
									// entries first, then finished entries by descending total,
									// then not-done entries.
									addDoneEntity(studentsPaperReportEntity.done,
											studentsPaperReportEntity.questions,
											DONELIST);
									addDoneEntity(studentsPaperReportEntity.finished,
											studentsPaperReportEntity.questions,
											FINISHEDLIST);
									addDoneEntity(studentsPaperReportEntity.notDone,
											studentsPaperReportEntity.questions,
											NOTDONELIST);
									// The header totals come from each question's full marks, not
									// from any student's scores.
									setObjectiveAndSubjectiveScore(studentsPaperReportEntity.questions);
									mContentView.showContentView();
									mPaperCorrectionPreviewAdapter.notifyDataSetChanged();
									// Both calls must follow the list refill: showOrHideRemindAll
									// reads the adapter's data, and initTime overrides the time
									// rows set above.
									initTime();
									showOrHideRemindAll();

								} else {
									String msg = response.optString("msg");
									if (!TextUtils.isEmpty(msg)) {
										CloudToast.create(getActivityContext(), msg, 3500).show();
									}
									onErrorResponse(null);
								}
							}
						}));
	}

	//设置开始时间和截至日期
	private void initTime() {
		// Takes the start and due times from the host and the creation time from its track object.
		// It resets both pending times to these saved values and shows both rows when the track
		// status is 2, otherwise the deadline row only.
		due_time = mCallback.getDueTime();
		start_time = mCallback.getStartTime();
		// Long.parseLong throws NumberFormatException if the track's createTime text is null or
		// not a whole number.
		creat_time = Long.parseLong(mCallback.getHomeTrack_Teacher_().createTime.time);
		mSetDueTime = due_time;
		mSetStartTime = start_time;
		if (mCallback.getHomeTrack_Teacher_().status == 2) {
			mDeadlineTimeLayout.setVisibility(View.VISIBLE);
			mStartTimeLayout.setVisibility(View.VISIBLE);
			mStartTimeLayout.setChecked(true);
			mDeadlineTimeLayout.setChecked(true);
			mStartTimeView.setText(DateUtils.getDateStr(start_time, DateUtils.FORMATOR_MDHM_2));
			mDeadLineTimeView.setText(DateUtils.getDateStr(due_time, DateUtils.FORMATOR_MDHM_2));
			mTimeTitleView.setText(getString(R.string.assignment_start_time));
		} else {
			mDeadlineTimeLayout.setVisibility(View.VISIBLE);
			mStartTimeLayout.setVisibility(View.GONE);
			mStartTimeLayout.setChecked(false);
			mDeadlineTimeLayout.setChecked(true);
			mDeadLineTimeView.setText(DateUtils.getDateStr(due_time, DateUtils.FORMATOR_MDHM_2));
			mTimeTitleView.setText(getString(R.string.assignment_update_end_time));
		}
		// Runs last so that a deadline which has already passed can uncheck and disable the
		// deadline row that was just checked above.
		generateTimeInfo();
	}


	/**
	 * 设置当前年月日时间-初始化开始日期和截止时间
	 */
	private void generateTimeInfo() {
		// The dialog seed is whichever is later, now or the start time: a start tomorrow at 09:00
		// seeds tomorrow at 09:00, while a start that has passed seeds the current moment.
		Calendar c = Calendar.getInstance();
		if (start_time > 0) {
			Date startDate = new Date(start_time);
			if (c.getTime().before(startDate)) {
				c.setTime(startDate);
			}
		}
		if (due_time > 0) {
			Date dueDate = new Date(due_time);
			// A deadline earlier than that seed moment unchecks the deadline row and disables its
			// view, so the deadline can no longer be picked.
			if (dueDate.before(c.getTime())) {
				mDeadlineTimeLayout.setChecked(false);
				mDeadLineTimeView.setEnabled(false);
			}
		}
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so March is stored as 2.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		timeInfo = new int[]{year, month, day, hour, minute};
	}


	/**
	 * Only done and finished entries get scores. Each correction is matched by qid against the
	 * question list, and the first matching question's section code decides whether its score is
	 * objective or subjective. A correction that matches no question adds nothing, and a missing
	 * answerJson or scoreJson leaves all three scores at 0. Example: q1 scored 5 in section 1 and
	 * q2 scored 8 in section 2 give objective 5, subjective 8 and total 13.
	 */
	private void addDoneEntity(List<StudentsPaperReportEntity.Done> listDone, List<StudentsPaperReportEntity.Question> questionList, int typeList) {
		for (StudentsPaperReportEntity.Done mDone : listDone) {
			int objective = 0;
			int subjective = 0;
			if (typeList == FINISHEDLIST || typeList == DONELIST) {
				if (mDone.answerJson != null && mDone.scoreJson != null && mDone.scoreJson.corrects != null) {
					for (StudentsPaperReportEntity.Done.ScoreJson.Correct mCorrect : mDone.scoreJson.corrects) {
						String qid = mCorrect.qid;
						int score = mCorrect.score;
						for (StudentsPaperReportEntity.Question question : questionList) {
							if (qid.equals(question.questionID)) {
								int type = question.sectionCode;
								// section codes 1 and 3 count as objective questions
								if (type == 1
										|| type == 3) {
									objective += score;
									break;
								} else {
									subjective += score;
									break;
								}
							}
						}
					}
				}
				mDone.objectiveScore = objective;
				mDone.subjectiveScore = subjective;
				mDone.totalScore = objective + subjective;
			}
			// Finished entries are held back here and appended after the sort below, so they
			// follow the done entries.
			if (typeList != FINISHEDLIST) {//添加进去了
				mStudentsPaperList.add(mDone);
			}
		}
		if (typeList == FINISHEDLIST) {
			// Comparing rhs to lhs gives descending totals, so 70, 95, 80 become 95, 80, 70. The
			// response's own finished list is sorted in place.
			Collections.sort(listDone, new Comparator<StudentsPaperReportEntity.Done>() {
				@Override
				public int compare(StudentsPaperReportEntity.Done lhs, StudentsPaperReportEntity.Done rhs) {
					return Integer.valueOf(rhs.totalScore).compareTo(Integer.valueOf(lhs.totalScore));
				}
			});
			for (StudentsPaperReportEntity.Done mDone : listDone) {
				mStudentsPaperList.add(mDone);
			}
		}

	}


	private void setObjectiveAndSubjectiveScore(List<StudentsPaperReportEntity.Question> questionList) {
		// Uses the same section split as addDoneEntity: questions worth 10 in section 1, 5 in
		// section 3 and 20 in section 4 give objective 15 and subjective 20.
		for (StudentsPaperReportEntity.Question question : questionList) {
			int type = question.sectionCode;
			int score = question.score;
			if (type == 1
					|| type == 3) {
				objectiveScore += score;
			} else {
				subjectiveScore += score;
			}
		}
		mObjectiveView.setText(getApplicationContext()
				.getString(R.string.paper_correction_objective, objectiveScore));
		mSubjectView.setText(getApplicationContext()
				.getString(R.string.paper_correction_subjective, subjectiveScore));
	}

	private void requestRemind(String type, String eoaid) {
		// The remind-all tip is refreshed before validation, so it changes even when an empty type
		// or id makes this return without sending anything.
		showOrHideRemindAll();
		if (TextUtils.isEmpty(type) || TextUtils.isEmpty(eoaid)) {
			return;
		}
		// Callers pass type "2" with one student entry's id, or type "1" with the exercise id.
		Request request = Requests.getInstance()
				.remindAssignmentOrExercise(type, eoaid, mCallback.getCurrentUserId(),
						new Response.ResponseListener<JSONObject>() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// A failed reminder reloads the whole report, which also resets
								// the score totals, and then shows a failure toast.
								onFragmentResume();
								CloudToast.create(getActivityContext(),
										getString(R.string.assignment_message_failed), 3500).show();
								onNetWorkError(error, getActivity(), LoginActivity.class);
							}

							@Override
							public void onResponse(JSONObject response) {
								int code = response.optInt("code");
								// Codes 1 and 2 count as success; any other code toasts a
								// non-empty message and goes through onErrorResponse with a null
								// error, which reloads the report.
								if (code == 2 || code == 1) {
									CloudToast.create(getActivityContext(),
											getString(R.string.assignment_message_success), 3500).show();
								} else {
									String msg = response.optString("msg");
									if (!TextUtils.isEmpty(msg)) {
										CloudToast.create(getActivityContext(), msg, 3500).show();
									}
									onErrorResponse(null);
								}
							}
						});
		Requests.add(request);
		if (mRemindRequests == null) {
			mRemindRequests = Lists.newArrayList();
		}
		mRemindRequests.add(request);
	}

	@Override
	public boolean onFragmentBackPressed() {
		// Both the back key and the head view's left button reach this method, which hands back
		// handling to the activity and reports the press as consumed.
		super.onActivityBackPressed();
		return true;
	}

	@Override
	public void onLeftViewClick(TextView headView) {
		onFragmentBackPressed();
	}

	@Override
	public void onActionRemind(View parent, View action, int pos, StudentsPaperReportEntity.Done entity) {
		// Sends a reminder for this single student's entry only.
		requestRemind("2", entity.id);
	}

	@Override
	public void onActionClick(int pos) {
		// The position comes from the adapter's action callback and goes through the same header
		// offset and status filter as a row tap.
		showPaperCorrectInfo(pos);
	}

	private void showOrHideRemindAll() {
		// While any listed student still needs reminding, the tip is a clickable remind-all label;
		// otherwise it is a plain total-score label with no click listener, so the remind-all
		// branch in onClick can only run from the first state.
		if (needRemind(mPaperCorrectionPreviewAdapter.getDateList())) {
			mTvTipsTotalScore.setOnClickListener(this);
			mTvTipsTotalScore.setTextColor(getResources().getColorStateList(R.color.text_color_orange_light2dark));
			mTvTipsTotalScore.setText(getString(R.string.assignment_action_press_all));
		} else {
			mTvTipsTotalScore.setOnClickListener(null);
			mTvTipsTotalScore.setTextColor(getResources().getColor(R.color.text_report_blue));
			mTvTipsTotalScore.setText(getString(R.string.paper_correction_total_score));
		}
	}

	/**
	 * Marks every non-null entry as reminded so that needRemind returns false for this list
	 * afterwards.
	 */
	private void setAllReminded(List<StudentsPaperReportEntity.Done> doneList) {
		if (doneList != null && doneList.size() > 0) {
			for (StudentsPaperReportEntity.Done entity : doneList) {
				if (entity != null && !entity.reminded) {
					entity.reminded = true;
				}
			}
		}


	}

	/*是否需要提醒*/
	private boolean needRemind(List<StudentsPaperReportEntity.Done> doneList) {
		// Returns true at the first non-null entry with status 1 or 2 that is not yet reminded; a
		// null or empty list gives false.
		if (doneList != null && doneList.size() > 0) {
			for (StudentsPaperReportEntity.Done entity : doneList) {
				if (entity != null && entity.status < 3 && !entity.reminded) {
					int status = 0;
					try {
						status = Integer.valueOf(entity.status);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (status == 1 || status == 2) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {

		// Dispatches the four clickable views: detail preview, remind-all, start time and
		// deadline.
		if (v == mLookDetailView) {
			mCallback.setIsPreview(true);
			mCallback.showPaperCorrectionDetailPreviewFragment(this);
		} else if (v == mTvTipsTotalScore) {
			// Sends one exercise-wide reminder, marks every local entry reminded, and switches the
			// tip back to the plain label at once without waiting for the response.
			requestRemind("1", mCallback.getExerciseId());
			setAllReminded(mStudentsPaperList);
			mPaperCorrectionPreviewAdapter.notifyDataSetChanged();
			mTvTipsTotalScore.setTextColor(getResources().getColor(R.color.text_report_blue));
			mTvTipsTotalScore.setText(getString(R.string.paper_correction_total_score));
			mTvTipsTotalScore.setOnClickListener(null);
		} else if (v == mStartTimeView) {
			// Each time view reseeds timeInfo from its own bound before the dialog is built, so
			// the dialog opens at the right moment.
			generateTimeInfo();
			showDialog(mStartTimeView);
			mCloudTimeDialog.setEndTimeFlag(false);
		} else if (v == mDeadLineTimeView) {
			generateEndTimeInfo();
			showDialog(mDeadLineTimeView);
			mCloudTimeDialog.setEndTimeFlag(true);
		}
	}


	/**
	 * Contract the host activity must fulfil. Times are epoch milliseconds, since the fragment
	 * passes them to new Date, and setStartTime and setDueTime store the saved values that
	 * refreshTimeString reads back.
	 */
	public interface Callback {

		HomeTrack_Teacher.HomeTrack_Teacher_ getHomeTrack_Teacher_();

		String getExerciseId();

		void setSubjectCode(String subjectCode);

		void setStudentDoneInfo(StudentsPaperReportEntity.Done student);

		String getSubjectCode();

		int getPagerStatus();

		//显示作业列表的预览批改页面
		void showPaperCorrectionDetailPreviewFragment(PaperCorrectionPreviewFragment fragment);

		void showPaperCorrectionStyleFragment(PaperCorrectionPreviewFragment fragment);

		void setIsPreview(boolean isPreview);

		void setStatus(int status);

		String getCurrentUserId();

		void setStartTime(long transferDateToLong);

		void setDueTime(long transferDateToLong);

		long getStartTime();

		long getDueTime();
	}

	/**
	 * 生成当前时间
	 */
	private void generateEndTimeInfo() {
		// Seeds the deadline dialog at whichever is later, now or the current deadline; a deadline
		// that has passed seeds the current moment.
		Calendar c = Calendar.getInstance();
		if (due_time > 0) {
			Date endDate = new Date(due_time);
			if (c.getTime().before(endDate)) {
				c.setTime(endDate);
			}
		}
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		timeInfo = new int[]{year, month, day, hour, minute};
	}

	private void showDialog(final TextView v) {
		// Any open time dialog is cancelled first so that only one is showing and mCloudTimeDialog
		// points to it.
		if (mCloudTimeDialog != null) {
			mCloudTimeDialog.cancel();
		}
		mCloudTimeDialog = new CloudTimeDialog(
				getActivityContext(),
				CloudDialog.ButtonStyle.OK_CANCEL,
				timeInfo,
				new CloudDialog.OnButtonClickListener() {
					@Override
					public void positiveClicked() {
						// Validates against the current saved bounds. Given creation 08:00 and due
						// 18:00, a start of 07:00 or 18:00 is rejected and 12:00 is accepted; a
						// deadline must be later than start_time.
						Calendar calendar = mCloudTimeDialog.getDate();
						if (v == mStartTimeView) {
							// mSetStartTime is assigned before validation, so a rejected pick
							// stays pending until a later save resets it.
							mSetStartTime = calendar.getTime().getTime();
							if (mSetStartTime < creat_time) {
								CloudToast.create(
										getActivityContext(),
										getString(R.string.start_time_before_creat_time),
										2000
								).show();
								return;
							}
							if (mSetStartTime >= due_time) {
								CloudToast.create(
										getActivityContext(),
										getString(R.string.start_time_after_due_time),
										2000
								).show();
								return;
							}
							// Resets the other pending value to its saved time, so
							// refreshTimeString writes the unchanged time back as it was.
							mSetDueTime = due_time;
							requestUpdateTime(false, mSetStartTime, mSetDueTime);
						} else if (v == mDeadLineTimeView) {
							mSetDueTime = calendar.getTime().getTime();
							if (mSetDueTime <= start_time) {//截止日期小等于开始日期
								CloudToast.create(
										getActivityContext(),
										getString(R.string.end_time_before_start_time),
										2000).show();
								return;
							}
							mSetStartTime = start_time;
							requestUpdateTime(true, mSetStartTime, mSetDueTime);
						}
					}

					@Override
					public void negativeClicked() {

					}
				}
		);
		// The deadline dialog's calendar is set to the saved start time, while the start dialog's
		// calendar is left at the current time.
		Calendar calendar = Calendar.getInstance();
		if (v == mDeadLineTimeView) {
			mCloudTimeDialog.setEndTimeFlag(true);
			calendar.setTimeInMillis(start_time);
			mCloudTimeDialog.setNowData(calendar);
		} else {
			mCloudTimeDialog.setEndTimeFlag(false);
			mCloudTimeDialog.setNowData(calendar);
		}
		mCloudTimeDialog.show();
	}

	private void requestUpdateTime(boolean isEndTimeFlag, long setStartTime, long setDueTime) {
		// Cancels any earlier update, builds JSON carrying only the edited field, and shows the
		// saving dialog while the request runs.
		if (mRequestUpdateTime != null) {
			mRequestUpdateTime.cancel();
		}
		String json = getTimeJson(isEndTimeFlag, setStartTime, setDueTime);

		if (mCloudPushDialog != null) {
			mCloudPushDialog.cancel();
		}
		mCloudPushDialog = new CloudDialog(getActivityContext(),
				CloudDialog.ButtonStyle.PUSH_MESSAGE,
				null, getString(R.string.on_saving), null, null);
		mCloudPushDialog.show();
		mCloudPushDialog.setCancelable(false);
		Requests.add(
				mRequestUpdateTime = Requests.getInstance()
						.updateHomeTime(mCallback.getCurrentUserId(),
								mCallback.getExerciseId(),
								json,
								new Response.ResponseListener<JSONObject>() {
									@Override
									public void onErrorResponse(VolleyError error) {
										// The error path closes the saving dialog, shows a
										// submit-error toast and clears the request field; the
										// pending times are left as they are.
										mRequestUpdateTime.cancel();
										if (mCloudPushDialog != null) {
											mCloudPushDialog.cancel();
										}
										CloudToast.create(
												getActivityContext(),
												getString(R.string.error_on_submit),
												3500
										).show();
										mRequestUpdateTime = null;
										onNetWorkError(error, getActivity(), LoginActivity.class);
									}

									@Override
									public void onResponse(JSONObject response) {
										int code = response.optInt("code");
										// Codes 1 and 2 close the saving dialog and open the
										// success dialog, and code 2 also toasts the server's
										// message; other codes are sent to onErrorResponse.
										if (code == 2 || code == 1) {
											if (code == 2) {
												String msg = response.optString("msg");
												CloudToast.create(getActivityContext(), msg, 2000).show();
											}
											if (mCloudPushDialog != null) {
												mCloudPushDialog.cancel();
											}
											showSuccessDialog();
										} else {
											String msg = response.optString("msg");
											if (!TextUtils.isEmpty(msg)) {
												CloudToast.create(getActivityContext(), msg, 3500).show();
											}
											onErrorResponse(null);
										}
									}
								}
						)
		);
	}

	/**
	 * 生产保存的json
	 */
	private String getTimeJson(boolean isEndTimeFlag, long setStartTime, long setDueTime) {
		// Writes exactly one key: a deadline edit gives {"dueDate": setDueTime} and a start edit
		// gives {"startDate": setStartTime}.
		JSONObject json = new JSONObject();
		try {
			if (isEndTimeFlag) {
				json.put("dueDate", setDueTime);
			} else {
				json.put("startDate", setStartTime);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	private void refreshTimeString() {
		// Pushes the pending times to the host and reads them back into start_time and due_time,
		// so the next dialog validates against the newly saved bounds.
		if (mStartTimeView != null) {
			mCallback.setStartTime(mSetStartTime);
			start_time = mCallback.getStartTime();
			mStartTimeView.setText(DateUtils.getDateStr(start_time, DateUtils.FORMATOR_MDHM_2));
		}
		if (mDeadLineTimeView != null) {
			mCallback.setDueTime(mSetDueTime);
			due_time = mCallback.getDueTime();
			mDeadLineTimeView.setText(DateUtils.getDateStr(due_time, DateUtils.FORMATOR_MDHM_2));
		}
	}

	private void showSuccessDialog() {
		// Replaces any earlier success dialog; its positive button is where refreshTimeString
		// runs, so the displayed times change only after the user confirms.
		if (mCloudDialog != null) {
			mCloudDialog.cancel();
		}
		mCloudDialog = new CloudDialog(getActivityContext(),
				CloudDialog.ButtonStyle.TITLE_ICON,
				getString(R.string.time_update_success),
				null, getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
			@Override
			public void positiveClicked() {
				refreshTimeString();
			}

			@Override
			public void negativeClicked() {

			}
		});
		mCloudDialog.show();
		// Made non-cancelable after it is shown, the same way as the saving dialog.
		mCloudDialog.setCancelable(false);
	}
}
