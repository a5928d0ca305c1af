/*
 * Shows one homework assignment and, depending on the user's role, either its questions and
 * preview videos or its videos plus a done/not-done completion list with remind actions. The
 * hosting Activity must implement Callback. The fragment reads the user, assignment id, exercise
 * id and homework status through it, and sends back the jump index and the request to open the
 * question screen. onFragmentResume chooses the path from mRole and starts the network requests.
 * Each response refills the shared lists mDetailList, mVideoList, mNotDones and mDones, then
 * inflates the exercise, video or completion sections from their view stubs on first use.
 * onFragmentPause cancels the questions request and pauses image loading, and remind clicks send
 * remind requests while marking entries reminded locally.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.CompletionReport;
import com.zendeza.cloud.model.Detail;
import com.zendeza.cloud.model.DoneEntity;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.model.Video;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.MsgHwkCompletionListAdapter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Lists;
import com.zendeza.common.util.Maps;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析作业内容展示，包括视频列表和完成情况列表
 */
@SuppressWarnings("JavaDoc,HardCodedStringLiteral,UndefinedLocalOrFromSuperClass")
public class HomeworkFragment extends CloudFragment implements MsgHwkCompletionListAdapter.OnItemClickListener,
        View.OnClickListener, HeadView.HeadLeftViewClickListener {

    /**
     * Used as the log tag when the completion-list stub cannot be found.
     */
    public static final String TAG = "HomeworkFragment";

    /**
     * A single static formatter shared by all instances, producing month, day, hour and minute in
     * the device's default locale and time zone; requestReport uses it to render the due date.
     */
    public static final SimpleDateFormat sClientTimeFormat = new SimpleDateFormat("MM月dd日 HH:mm");
    /**
     * Kept so that a repeated requestReport call or onFragmentPause can cancel the request still
     * in flight.
     */
    private Request mGetQuestionsRequest;
    private HeadView mHeadView;
    /**
     * Null until initVideo inflates the video stub; the null check there keeps the stub from being
     * inflated a second time.
     */
    private View mVideoView;
    /**
     * Null until initExercise inflates the homework stub, after which the same view is reused and
     * only its texts and click listener are reset.
     */
    private View mHomeworkView;
    private TextView mTipsView;// 未浏览某科作业的同学数

    private ContentView mContentView;
    private DisplayImageOptions mOptions;

    /**
     * Assigned in onAttach, and every request reads the user and ids through it, so no request
     * method may run before the fragment is attached.
     */
    private Callback mCallback;// 数据持有者
    /**
     * Set to true only when the questions response has status 3 or 5 and a non-empty question
     * array; initExercise uses it to show the score instead of the not-done text.
     */
    private boolean mAlreadyDone;// 是否做过

    /**
     * Created once in initCompletionList from mNotDones and mDones; those two lists are cleared
     * and refilled in place and never reassigned, followed by notifyDataSetChanged.
     */
    private MsgHwkCompletionListAdapter mAdapter;
    private List<DoneEntity> mNotDones = Lists.newArrayList();
    private List<DoneEntity> mDones = Lists.newArrayList();
    private ListView mLvCompletionList;
    private TextView mToggleView;
    private Request mCompletionRequest;
    private TextView mTvRemindAll;
    /**
     * Refilled by both requestReport and requestVideo; initVideo rebuilds the video rows from it.
     */
    private List<Video> mVideoList = Lists.newArrayList();
    /**
     * Holds the parsed questions; its size is the count shown in the exercise section.
     */
    private List<Detail> mDetailList = Lists.newArrayList();
    private Request mGetVideoRequest;
    private Request uploadRequest;
    private View mTitleLayout;
    /**
     * Created on the first remind, and each remind request sent is appended here.
     */
    private List<Request> mRemindRequests;

    /**
     * Takes no arguments; everything the fragment needs comes from the Callback host.
     */
    public static HomeworkFragment newInstance() {
        return new HomeworkFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an Activity that does not implement Callback throws at once, so every later
        // mCallback call can assume it is non-null.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            // Thrown without a message; the cause is the host Activity not implementing Callback.
            throw new IllegalArgumentException();
        }

        // 缓存策略
        mOptions = new DisplayImageOptions.Builder().cloneFrom(DisplayImageOptions.createSimple())
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.ALPHA_8).showImageOnLoading(R.drawable.ic_cache_img_default)
            .showImageForEmptyUri(R.drawable.ic_cache_img_default).showImageOnFail(R.drawable.ic_cache_img_default)
            .extraForDownloader(((CloudApplication) CloudApplication.getInstance()).getHeaders()).build();
    }

    /**
     * Inflates without attaching to the container; child views are looked up in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_homework, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only the head, content and title views are looked up here; the exercise, video and
        // completion sections stay as stubs until data arrives.
        super.onViewCreated(view, savedInstanceState);
        mHeadView = findView(R.id.head_view);
        // Routes the head view's left button to onLeftViewClick, which behaves like a back press.
        mHeadView.setLeftViewClickListener(this);
        mContentView = findView(R.id.content);
        mTitleLayout = findView(R.id.title_layout);
    }

    /**
     * 请求解析结果
     */
    private void requestReport() {
        // Cancelling first keeps only the latest questions request active when resume fires
        // repeatedly.
        if (mGetQuestionsRequest != null) {
            mGetQuestionsRequest.cancel();
        }
        mContentView.showLoadingView();

        // The same timestamp goes into the signed map and into the request itself, so the
        // signature and the sent value match.
        long currentTimes = System.currentTimeMillis();
        String uid = mCallback.getCurrentUser().mId + "";
        // The signed map holds three entries: ts as the millisecond time in text form (passed
        // through Utils.emptyConverter), a fixed key string, and the user id as a string.
        final Map<String, String> map = Maps.<String, String>hashMapBuilder().put("ts", Utils.emptyConverter(currentTimes + "")).put("key", "op_guangdong_android")
                .put("userId", uid).build();
        // post you request
        Requests.add(mGetQuestionsRequest = Requests.getInstance().getQuestions(mCallback.getAssignmentId(), Utils.sign(map), currentTimes, uid,
            new Response.ResponseListener<JSONObject>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the request is cancelled, the error view replaces the loading
                    // view, and onNetWorkError receives the error together with LoginActivity.
                    mGetQuestionsRequest.cancel();
                    mContentView.showErrorView();
                    onNetWorkError(error, getActivity(), LoginActivity.class);
                }

                @Override
                public void onResponse(JSONObject response) {
                    int code = response.optInt("code");
                    // Response codes 1 and 2 both count as success; code 2 also shows the server's
                    // msg for 2000 ms before the content is rendered.
                    if (code == 2 || code == 1) {
                        if (code == 2) {
                            String msg = response.optString("msg");
                            CloudToast.create(getActivityContext(), msg, 2000).show();
                        }
                        mContentView.showContentView();

                        String exerciseName = response.optString("name");// 作业名称
                        String exerciseDueDate = response.optString("dueDate");// 截止日期
                        String totalScore = response.optString("totalScore");// 作业总分
                        // dueDate must be a millisecond timestamp in text form; it is parsed to a
                        // long and formatted with sClientTimeFormat for the time view.
                        long dueTime = Long.parseLong(exerciseDueDate);
                        TextView titleView = findView(R.id.title);
                        TextView timeView = findView(R.id.time);
                        titleView.setText(exerciseName);
                        timeView.setText(sClientTimeFormat.format(new Date(dueTime)));

                        // Questions come from the array stored under the key "1", and preview
                        // videos from the array under the key "0".
                        JSONArray details = response.optJSONArray(String.valueOf(1));// 解析类型
                        response.optInt("count");
                        response.optInt("doneCount");
                        int status = response.optInt("status");

                        // After the loop, jumpTo is the highest index whose detail has a non-empty
                        // answer, or 0 if none does.
                        int jumpTo = 0;
                        if (mDetailList != null) {
                            mDetailList.clear();
                        }
                        // Any exception while parsing ends the loop early, so mDetailList keeps
                        // the items added so far, and setJumpIndex and the status check are
                        // skipped.
                        try {
                            if (details != null && details.length() > 0) {
                                for (int i = 0; i < details.length(); i++) {// 切记是小写length
                                    JSONObject obj = details.optJSONObject(i);
                                    Detail detail = new Detail(obj);
                                    // Every detail parsed from this array is tagged with type 1,
                                    // matching the key it was read from.
                                    detail.mType = 1;
                                    if (!TextUtils.isEmpty(detail.mAnswer)) {
                                        if (jumpTo < i) {
                                            jumpTo = i;
                                        }
                                    }
                                    mDetailList.add(detail);
                                }
                                // The jump index moves one past the last answered question, except
                                // when that question is first or last. Example with 5 questions:
                                // answers up to index 2 give 3, an answer at index 4 gives 4, and
                                // no answers give 0. An answer only at index 0 also gives 0.
                                mCallback.setJumpIndex(jumpTo == mDetailList.size() - 1 || jumpTo == 0 ? jumpTo
                                        : (jumpTo + 1));
                                // The done flag is checked only when the question array is
                                // non-empty, so a response without questions leaves mAlreadyDone
                                // unchanged.
                                if (status == 3 || status == 5) {
                                    mAlreadyDone = true;
                                }
                            }
                        } catch (Exception e) {
                        }

                        // The exercise section appears only when at least one question was parsed.
                        if (mDetailList != null && mDetailList.size() > 0) {
                            initExercise(totalScore);
                        }

                        JSONArray videos = response.optJSONArray(String.valueOf(0));// 预习类型
                        mVideoList.clear();
                        try {
                            // The whole video array is skipped when its text contains "null"
                            // anywhere. Inside the loop, entries whose text is empty or "{}" are
                            // skipped as well.
                            if (videos != null && !videos.toString().contains("null") && videos.length() > 0) {
                                for (int i = 0; i < videos.length(); i++) {// 切记是小写length
                                    JSONObject obj = videos.optJSONObject(i);
                                    if (!TextUtils.isEmpty(obj.toString()) && !"{}".equals(obj.toString())) {
                                        Video video = new Video(obj);
                                        mVideoList.add(video);
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                        // The video section is built only when at least one video survived the
                        // filtering above.
                        if (mVideoList != null && mVideoList.size() > 0) {
                            initVideo();
                        }

                        // 只有视频没有题目时，作业尚未完成则直接提交
                        if (videos != null && !videos.toString().contains("null") && videos.length() > 0 && details == null) {
                            int exeStatus = mCallback.getHomeworkStatus();
                            if (exeStatus == 1 || exeStatus == 2 || exeStatus == 4) {
                                postMessageToServer();
                            }
                        }
                    } else {
                        // Any other code shows the server msg for 3500 ms when one is present. It
                        // then reuses onErrorResponse with a null error to show the error view.
                        String msg = response.optString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            CloudToast.create(getActivityContext(), msg, 3500).show();
                        }
                        onErrorResponse(null);
                    }
                }
            }));
    }

    /**
     * 请求视频列表
     */
    private void requestVideo() {
        // Runs on the role-3 path instead of requestReport, and cancels any earlier video request
        // first.
        if (mGetVideoRequest != null) {
            mGetVideoRequest.cancel();
        }
        // post you request
        Requests.add(mGetVideoRequest = Requests.getInstance().getGeneralReport(mCallback.getCurrentUser().mId + "", mCallback.getExerciseId(),
            new Response.ResponseListener<JSONObject>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mContentView.showErrorView();
                    onNetWorkError(error, getActivity(), LoginActivity.class);
                }

                @Override
                public void onResponse(JSONObject response) {
                    int code = response.optInt("code");
                    if (code == 2 || code == 1) {
                        if (code == 2) {
                            String msg = response.optString("msg");
                            CloudToast.create(getActivityContext(), msg, 2000).show();
                        }
                        // Here the videos sit inside the "questions" array, each one as the nested
                        // "video" object of a question. Missing or "{}" objects are skipped.
                        JSONArray arr = response.optJSONArray("questions");
                        mVideoList.clear();
                        if (arr != null && arr.length() > 0) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.optJSONObject(i)
                                        .optJSONObject("video");
                                if (obj != null && !TextUtils.isEmpty(obj.toString()) && !"{}".equals(obj.toString())) {
                                    Video video = new Video(obj);
                                    mVideoList.add(video);
                                }
                            }
                        }
                        if (mVideoList != null && mVideoList.size() > 0) {
                            initVideo();
                        }
                        // The content view is shown on success whether or not any video was found.
                        mContentView.showContentView();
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

    /**
     * 初始化完成情况列表
     */
    private void initCompletionList() {
        // Inflates the completion stub only once, detected through the two views it sets. If the
        // stub is missing, the method logs and returns without requesting data.
        if (mTipsView == null || mLvCompletionList == null) {
            ViewStub mVsCompletionList = findView(R.id.vs_completion_list);
            if (mVsCompletionList == null) {
                Log.e(TAG, "ViewStub is null after findView !");
                return;
            }
            View view = mVsCompletionList.inflate();
            mTvRemindAll = (TextView) view.findViewById(R.id.tv_remind_all);
            // The remind-all button starts visible and clickable; showOrHideRemindAll corrects it
            // once the completion data arrives.
            mTvRemindAll.setVisibility(View.VISIBLE);
            mTvRemindAll.setOnClickListener(this);
            mTipsView = (TextView) view.findViewById(R.id.tv_completion_header);
            mLvCompletionList = (ListView) view.findViewById(R.id.lv_completion_info);
            mToggleView = (TextView) view.findViewById(R.id.toggle);
            mToggleView.setOnClickListener(this);
            // The adapter is built over mNotDones and mDones and reports row events back to this
            // fragment through onViewClick and onActionRemind.
            mAdapter = new MsgHwkCompletionListAdapter(getActivityContext(), false, mNotDones, mDones, this);
            mLvCompletionList.setAdapter(mAdapter);
            // Casts to LinearLayout params, so the stub's parent must be a LinearLayout; the
            // inflated section is pinned to the bottom.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.gravity = Gravity.BOTTOM;
            view.setLayoutParams(lp);
        }

        // Runs on every call, including resumes where the section already exists, so the list is
        // refreshed each time.
        requestCompletionInfo();
    }

    /**
     * 请求完成情况
     */
    private void requestCompletionInfo() {
        // 取消已有请求
        if (mCompletionRequest != null) {
            // Only one completion request is kept active; the error path also clears the field.
            mCompletionRequest.cancel();
        }
        Requests.add(mCompletionRequest = Requests.getInstance().getCompletionReport(mCallback.getCurrentUser().mId + "", mCallback.getExerciseId(),
            new Response.ResponseListener<JSONObject>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mCompletionRequest.cancel();
                    mCompletionRequest = null;
                    mContentView.showErrorView();
                    onNetWorkError(error, getActivity(), LoginActivity.class);
                }

                @Override
                public void onResponse(JSONObject jres) {
                    // The whole response is mapped onto CompletionReport, and its code field
                    // drives the same 1-or-2 success rule as the other requests.
                    CompletionReport mCompletionReport = Utils.jsonToolGetObject(jres.toString(), CompletionReport.class);
                    int code = mCompletionReport.code;

                    if (code == 2 || code == 1) {
                        if (code == 2) {
                            String msg = jres.optString("msg");
                            CloudToast.create(getActivityContext(), msg, 2000).show();
                        }

                        // getString needs an attached fragment, so only the header text is guarded
                        // by isAdded; the list refill below runs regardless.
                        if (isAdded()) {
                            if (mCompletionReport.notDone.size() == 0) {
                                mTipsView.setText(getString(R.string.homefragment_status_alllooked));
                            } else {
                                // The header shows the not-done count out of the total. Example: 3
                                // not done and 17 done gives the values 3 and 20 in the summary
                                // string.
                                mTipsView.setText(getString(R.string.tips_on_look_summary, mCompletionReport.notDone.size(),
                                        (mCompletionReport.done.size() + mCompletionReport.notDone.size())));

                            }
                        }

                        mNotDones.clear();
                        // Both lists are sorted by DoneEntity's natural ordering before being
                        // copied into the adapter's lists.
                        Collections.sort(mCompletionReport.notDone);
                        mNotDones.addAll(mCompletionReport.notDone);

                        mDones.clear();
                        Collections.sort(mCompletionReport.done);
                        mDones.addAll(mCompletionReport.done);
                        mAdapter.notifyDataSetChanged();
                        // The remind-all button is re-evaluated after every refill, because fresh
                        // data may bring back entries that still need reminding.
                        showOrHideRemindAll();
                        mContentView.showContentView();
                    } else {
                        String msg = jres.optString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            CloudToast.create(getActivityContext(), msg, 3500).show();
                        }
                        onErrorResponse(null);
                    }

                }
            }));
    }

    /**
     * 根据是否还有需要提醒的同学，显示或隐藏全部提醒按钮
     */
    private void showOrHideRemindAll() {
        // The null check guards getResources and getString, which need an attached Activity.
        if (getActivity() != null) {
            // The button stays clickable only while some entry needs a reminder; otherwise it is
            // hidden, its listener is removed and it shows the already-reminded text.
            if (needRemind(mAdapter.getNotDoneList())) {
                mTvRemindAll.setVisibility(View.VISIBLE);
                mTvRemindAll.setOnClickListener(this);
                mTvRemindAll.setTextColor(getResources().getColorStateList(R.color.text_color_orange_light2dark));
                mTvRemindAll.setText(getString(R.string.assignment_action_remind_all));
            } else {
                mTvRemindAll.setVisibility(View.GONE);
                mTvRemindAll.setOnClickListener(null);
                mTvRemindAll.setTextColor(getResources().getColor(R.color.text_report_blue));
                mTvRemindAll.setText(getString(R.string.assignment_had_remind));
            }
        }
    }

    /**
     * 所有没做完和没浏览的设置为提醒过
     */
    private void setAllReminded(List<DoneEntity> list) {
        // Only sets the local flag on each non-null entry; the server learns of reminders only
        // through requestRemind.
        if (list != null && list.size() > 0) {
            for (DoneEntity de : list) {
                if (de != null && !de.reminded) {
                    de.reminded = true;
                }
            }
        }
    }

    /**
     * 判断是否需要提醒
     */
    private boolean needRemind(List<DoneEntity> items) {
        // Returns true at the first non-null, unreminded entry whose status parses to 1 or 2. A
        // null or empty list returns false, and an unparsable status is printed and skipped.
        // Example: an unreminded entry with status 3 and a reminded one with status 1 give false;
        // adding an unreminded entry with status 2 gives true.
        if (items != null && items.size() > 0) {
            for (DoneEntity de : items) {
                if (de != null && !de.reminded) {
                    try {
                        int status = Integer.valueOf(de.status);
                        if (status == 1 || status == 2) {
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * 提交作业到服务器
     */
    private void postMessageToServer() {
        // Any earlier submission still in flight is cancelled, so only the newest is sent.
        if (uploadRequest != null) {
            uploadRequest.cancel();
        }
        String msg = generateJson();
        Requests.add(uploadRequest = Requests.getInstance().commitHomework(mCallback.getCurrentUser().mId + "", mCallback.getAssignmentId(), msg,
            new Response.ResponseListener<JSONObject>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (uploadRequest != null) {
                        uploadRequest.cancel();
                    }
                    uploadRequest = null;
                    // Failure shows the failed-message toast for 3500 ms and then hands the error
                    // to onNetWorkError.
                    CloudToast.create(getActivityContext(), getString(R.string.assignment_message_failed), 3500).show();
                    onNetWorkError(error, getActivity(), LoginActivity.class);
                }

                @Override
                public void onResponse(JSONObject response) {
                    int code = response.optInt("code");
                    if (code == 1 || code == 2) {
                        if (code == 2) {
                            String msg = response.optString("msg");
                            CloudToast.create(getActivityContext(), msg, 2000).show();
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
    }

    /**
     * 生成json
     */
    private String generateJson() {
        // The body is always an object whose "sections" key holds an empty array, so a submission
        // carries no answers.
        JSONObject object = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            object.put("sections", arr);
        } catch (JSONException e) {
        }
        return object.toString();
    }

    /**
     * 从前台切到后台
     */
    @Override
    public void onFragmentPause() {
        // Only the questions request is cancelled here; video, completion, upload and remind
        // requests are left running.
        if (mGetQuestionsRequest != null) {
            mGetQuestionsRequest.cancel();
        }
        ImageLoader.getInstance().pause();
    }

    /**
     * 从后台返回前台
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Role 3 loads the video list and the completion list, and every other role loads the full
        // questions report. Each resume sends the requests again.
        if (mCallback.getCurrentUser().mRole == 3) {
            requestVideo();
            initCompletionList();
        } else {
            requestReport();
        }
        // Resumes the image loading that onFragmentPause paused.
        ImageLoader.getInstance().resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ImageLoader is a single shared instance, so stop affects every display task running
        // through it, not just this fragment's.
        ImageLoader.getInstance().stop();
    }

    /**
     * 初始化视频列表
     */
    private void initVideo() {
        // The stub can be inflated only once, so later calls reuse the stored view.
        if (mVideoView == null) {
            ViewStub vsVideo = findView(R.id.vs_video);
            mVideoView = vsVideo.inflate();
        }

        TextView videoTitleView = (TextView) mVideoView.findViewById(R.id.video_title);
        videoTitleView.setText(getString(R.string.homework_video, mVideoList.size()));

        LinearLayout containerView = (LinearLayout) mVideoView.findViewById(R.id.container);
        // Clearing first lets repeated responses rebuild the rows without duplicating them.
        containerView.removeAllViews();// 先移除旧的视图
        for (int i = 0; i < mVideoList.size(); i++) {
            final Video video = mVideoList.get(i);
            LinearLayout item = (LinearLayout) LayoutInflater.from(getActivityContext()).inflate(R.layout.view_assignment_preview_media, containerView, false);
            final ImageView imageView = (ImageView) item.findViewById(R.id.image);
            final ImageView doneView = (ImageView) item.findViewById(R.id.icon_done);
            TextView info = (TextView) item.findViewById(R.id.info);

            // Each thumbnail is loaded with mOptions, so placeholders and the application headers
            // apply.
            ImageLoader.getInstance().displayImage(video.mThumbnail, imageView, mOptions);
            info.setText(video.mTitle);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 检测是否有视频预览权限，有预览视频权限的才能预览
                    if (!Utils.permissionCheck(getActivityContext(), mCallback.getCurrentUser(), 2, true)) {
                        if (!TextUtils.isEmpty(video.mHtml)) {
                            Intent intent = new Intent(getActivityContext(), VideoPreviewActivity.class);
                            // VideoPreviewActivity receives the video's mHtml under "url" and its
                            // mSite under "site".
                            intent.putExtra("url", video.mHtml);
                            intent.putExtra("site", video.mSite);
                            getActivityContext().startActivity(intent);
                            // 延时隐藏完成图标
                            doneView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    doneView.setVisibility(View.GONE);
                                }
                            }, 500);
                        }
                    }

                }
            });
            containerView.addView(item);
        }
    }

    /**
     * 初始化同步作业
     */
    private void initExercise(String totalScore) {
        // Cuts the score to one digit after the point without rounding. "85.59" becomes "85.5".
        // With "90." the cut runs past the end, the exception is caught, and the text stays "90.".
        if (!TextUtils.isEmpty(totalScore) && totalScore.contains(".")) {
            try {
                totalScore = totalScore.substring(0, totalScore.indexOf(".") + 2);
            } catch (IndexOutOfBoundsException e) {
            }
        }
        if (mHomeworkView == null) {
            ViewStub vsHomework = findView(R.id.vs_homework);
            mHomeworkView = vsHomework.inflate();
        }

        TextView textView = (TextView) mHomeworkView.findViewById(R.id.type);
        TextView statusView = (TextView) mHomeworkView.findViewById(R.id.status);

        textView.setText(getString(R.string.homework_exercise, mDetailList.size()));
        // The score appears only when mAlreadyDone was set from a status of 3 or 5; otherwise the
        // not-done text is shown.
        statusView.setText(mAlreadyDone ? getString(R.string.score, totalScore) : getString(R.string.not_done));
        mHomeworkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is read at click time. Role 5 always opens the report. Any other role
                // opens the question screen through Callback when the status is 1 or 2, and the
                // report otherwise.
                int status = mCallback.getHomeworkStatus();
                if (mCallback.getCurrentUser().mRole == 5) {
                    showReport();
                } else if (status != 1 && status != 2) {
                    showReport();
                } else {
                    mCallback.showHomeworkItemFragment(HomeworkFragment.this);
                }

            }
        });
    }

    private void requestRemind(String type, String eoaid) {
        // Does nothing when the type or id is empty. Type "2" reminds a single entry by its id,
        // and type "1" reminds the whole exercise by its id.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(eoaid)) {
            Request request = Requests.getInstance().remindAssignmentOrExercise(type, eoaid, mCallback.getCurrentUser().mId + "", new Response.ResponseListener<JSONObject>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    CloudToast.create(getActivityContext(), getString(R.string.assignment_message_failed), 3500).show();
                    onNetWorkError(error, getActivity(), LoginActivity.class);
                }

                @Override
                public void onResponse(JSONObject response) {
                    int code = response.optInt("code");
                    // Codes 1 and 2 show the success toast. Any other code shows the server msg if
                    // present, then the failure toast through onErrorResponse.
                    if (code == 1 || code == 2) {
                        CloudToast.create(getActivityContext(), getString(R.string.assignment_message_success), 3500).show();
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
    }

    private void showReport() {
        // HomeReportActivity receives the assignment id and the current user as extras.
        Intent intent = new Intent(getActivityContext(), HomeReportActivity.class).putExtra("assignmentID", mCallback.getAssignmentId())
                .putExtra("extra-args-user", mCallback.getCurrentUser());
        startActivity(intent);
    }

    @Override
    public void onLeftViewClick(TextView view) {
        // The head view's back arrow takes the same path as the system back key.
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Delegates to the host's back handling and returns true to mark the event consumed.
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onViewClick(View parent, View view, int position, DoneEntity doneEntity) {
    }

    @Override
    public void onActionRemind(View parent, View view, int position, DoneEntity doneEntity) {
        // A single-entry remind uses type "2" with that entry's id, and it does not set the
        // entry's reminded flag here.
        requestRemind("2", doneEntity.id);
    }

    @Override
    public void onClick(View v) {
        if (v == mToggleView) {
            // The label, icon and header colours are chosen from the value before the flip on the
            // next step, and refreshLayout then applies the new value.
            Drawable drawable = getResources().getDrawable(isDrawAreaOpen ? R.drawable.ic_pen_close : R.drawable.ic_pen_open);
            if (drawable != null) {
                // setCompoundDrawables draws nothing without bounds, so the width and height are
                // set first.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getIntrinsicHeight());
            }
            if (isDrawAreaOpen) {
                mToggleView.setText(getString(R.string.login_close));
                mToggleView.setCompoundDrawables(drawable, null, null, null);
                mTipsView.setBackgroundColor(getResources().getColor(R.color.background_secondary));
                mTipsView.setTextColor(getResources().getColor(R.color.text_tertiary_hint));
            } else {
                mToggleView.setText(getString(R.string.smart_pen_open_all));
                mToggleView.setCompoundDrawables(drawable, null, null, null);
                mTipsView.setBackgroundColor(getResources().getColor(R.color.background_divider_ing));
                mTipsView.setTextColor(getResources().getColor(R.color.text_secondary));
            }
            isDrawAreaOpen = !isDrawAreaOpen;
            refreshLayout();
        } else if (v == mTvRemindAll) {
            // One type "1" request covers the whole exercise. The local entries are marked
            // reminded and the button disabled at once, without waiting for the server's answer.
            requestRemind("1", mCallback.getExerciseId());
            setAllReminded(mNotDones);
            mAdapter.notifyDataSetChanged();
            mTvRemindAll.setTextColor(getResources().getColor(R.color.text_report_blue));
            mTvRemindAll.setText(getString(R.string.assignment_had_remind));
            mTvRemindAll.setOnClickListener(null);
        }
    }

    /**
     * True means the completion list is visible and the content view wraps its height; the toggle
     * flips it.
     */
    private boolean isDrawAreaOpen = true;

    /**
     * 刷新视图
     */
    private void refreshLayout() {
        // Uses measured heights, so the result is valid only after the head and title views have
        // been laid out.
        int statusHeight = Utils.getStatusBarHeight(getActivityContext()) + mHeadView.getMeasuredHeight();
        int answerAreaTop = Utils.dip2px(getActivityContext(), 60);
        int displayHeight = Utils.getDisplayHeight(getActivityContext());
        int titleHeight = mTitleLayout.getMeasuredHeight();
        // Example at density 3: a 1920 display, 75 status bar plus 150 head, and a 200 title leave
        // 1920 − 225 − 200 − 30 = 1465. Removing the 60 dp (180) answer area gives a closed height
        // of 1285.
        int otherAreaHeight = displayHeight - statusHeight - titleHeight - Utils.dip2px(getActivityContext(), 10);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
        // When open, the content wraps its height; when closed, it gets the computed fixed height.
        lp.height = isDrawAreaOpen ? LinearLayout.LayoutParams.WRAP_CONTENT : otherAreaHeight - answerAreaTop;
        mContentView.setLayoutParams(lp);
        if (mLvCompletionList != null) {
            // The null check covers roles whose completion section was never inflated.
            mLvCompletionList.setVisibility(isDrawAreaOpen ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 数据持有者
     */
    public interface Callback {
        /**
         * 获取用户
         */
        User getCurrentUser();

        /**
         * 获取作业ID
         */
        String getAssignmentId();// 作业ID

        /**
         * 获取试卷ID
         */
        String getExerciseId();// 试卷ID

        /**
         * 进入做题界面
         *
         * @param homeworkFragment
         */
        void showHomeworkItemFragment(HomeworkFragment homeworkFragment);

        /**
         * 获取作业状态
         */
        int getHomeworkStatus();

        /**
         * 设置跳转
         *
         * @param jumpIndex
         */
        void setJumpIndex(int jumpIndex);

    }
}
