/*
 * Shows a signed-in user's personal page. The host activity supplies the user through Callback
 * once, when the fragment attaches. onViewCreated fills in the name and school and hides rows
 * according to the role. Each resume fetches the collection count again, but only for teachers.
 * Row clicks either go back to the activity through Callback or open AssignmentsActivity with the
 * last count fetched, and the exit button asks for confirmation before the activity performs the
 * exit.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.CollectionEntity;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;

import org.json.JSONObject;

/**
 * 教师我的(个人中心)页面
 *
 */
public class TeaMySpaceFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener, View.OnClickListener {
    public static final String TAG = TeaMySpaceFragment.class.getSimpleName();
    public HeadView mHeadView;
    private RelativeLayout mRlEvaluation;
    private RelativeLayout mRlCollection;
    private RelativeLayout mRlMyClass;
    private ImageView mIvPortrait;//头像
    private TextView mTvNameRole;
    private TextView mTvSchool;
    private TextView mTvCollectNum;//收藏数
    /**
     * Host activity, set in onAttach. Every user lookup, navigation step and exit goes through it,
     * so nothing here works before attach.
     */
    private Callback mCallback;
    public String userId;//用户id
    /**
     * Snapshot of the user taken once in onAttach. Role 3 picks the teacher layout and is the only
     * role that requests the collection count.
     */
    private User mUser;
    /**
     * Last collection request issued, kept so the next call can cancel a reply still in flight
     * before sending another.
     */
    private Request mCollectionRequest;
    /**
     * Count from the last usable reply, passed to AssignmentsActivity. It stays 0 until a reply
     * arrives and is reset to 0 when the reply carries a negative count.
     */
    private int mCollectionCount = 0;
    private TextView mExitView;

    public TeaMySpaceFragment() {
    }

    public static TeaMySpaceFragment newInstance() {
        TeaMySpaceFragment fragment = new TeaMySpaceFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time instead of with a ClassCastException later, since clicks, the
        // request and exit all depend on the callback.
        if (!(activity instanceof Callback)) { //判断activity是否实现了 当前Fragment的Callback
            throw new IllegalArgumentException("The container activity should implement the TeaMySpaceFragment#Callback.");
        }
        mCallback = (Callback) activity; //作为回调接口
        mUser = mCallback.getCurrentUser();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tea_myspace, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeadView = findView(R.id.head_view);

        mRlEvaluation = findView(R.id.rl_tea_myspace_evaluation);
        mRlCollection = findView(R.id.rl_tea_myspace_collection);
        mRlMyClass = findView(R.id.rl_tea_myspace_myclass);

        mRlEvaluation.setOnClickListener(this);
        mRlCollection.setOnClickListener(this);
        mRlMyClass.setOnClickListener(this);

        mIvPortrait = findView(R.id.iv_tea_myspace_portrait);
        mTvNameRole = findView(R.id.tv_tea_myspace_name_role);
        mTvSchool = findView(R.id.tv_tea_myspace_school);
        mTvCollectNum = findView(R.id.tv_tea_myspace_collect_num);


        // 角色: 3 教师, 5 家长, 其余按学生处理
        if (mUser != null && mUser.mRole == 3) {
            // Teachers keep all three rows visible; parents and students lose evaluation and
            // collection. When there is no user, no branch runs, so no text is set and no row is
            // hidden.
            initTeacher();
        } else if (mUser != null && mUser.mRole == 5) {
            initParent();
        } else if (mUser != null) {
            initStudent();
        }
        // The exit button is wired whatever the role, and onClick matches it by reference rather
        // than by id.
        mExitView = findView(R.id.exit);
        mExitView.setOnClickListener(this);
    }

    private void initTeacher() {
        // Appends the teacher suffix to the nickname and shows the school name; this is the only
        // role that sets the school label.
        mTvNameRole.setText(mUser.mNickName + " 老师");
        mTvSchool.setText(mUser.mSchool.mName);
    }

    /**
     * Parents and students get the same view: nickname only, with only the my-class row left
     * clickable.
     */
    private void initParent() {
        mTvNameRole.setText(mUser.mNickName);
        mRlEvaluation.setVisibility(View.GONE);
        mRlCollection.setVisibility(View.GONE);
    }

    private void initStudent() {
        mTvNameRole.setText(mUser.mNickName);
        mRlEvaluation.setVisibility(View.GONE);
        mRlCollection.setVisibility(View.GONE);
    }

    @Override
    public void onLeftViewClick(TextView headLeftView) {
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Each call of onFragmentResume sends a fresh count request, so the label follows the
        // latest server state.
        requestCollectionList();
    }

    /**
     * 请求我的收藏列表
     */
    private void requestCollectionList() {
        if (mCollectionRequest != null) {//先取消上次请求
            mCollectionRequest.cancel();
        }
        if (mCallback.getCurrentUser() != null && mUser.mRole == 3) {
            int isCollection = 1; //本页面只传1，即拉取collection列表，表面是myspace，其实是我的收藏
            // Sends the current user id, the collection flag and two zero arguments. The request
            // is stored in mCollectionRequest in the same expression that queues it, so a later
            // call can cancel it.
            Requests.add(mCollectionRequest = Requests.getInstance().getCollectionPapersList(
                    String.valueOf(mCallback.getCurrentUser().mId),
                    String.valueOf(isCollection),
                    0,
                    0,
                    new Response.ResponseListener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            // optInt gives 0 when the code field is missing, so such a reply takes
                            // the default branch.
                            switch (jsonObject.optInt("code")) {
                                case 1:
                                case 2://code 1、2 都按成功处理
                                    // Parses the whole reply into CollectionEntity. If the result
                                    // is null, both the label and mCollectionCount keep their
                                    // previous values.
                                    CollectionEntity collectionEntity = Utils.jsonToolGetObject(jsonObject.toString(), CollectionEntity.class);
                                    if (collectionEntity != null) {
                                        if (collectionEntity.count >= 0) { //0也设置
                                            // Example: count 7 shows "7" and stores 7; count 0
                                            // shows "0"; count -1 blanks the label and stores 0.
                                            mTvCollectNum.setText("" + collectionEntity.count);
                                            mCollectionCount = collectionEntity.count;
                                        } else {
                                            mTvCollectNum.setText("");
                                            mCollectionCount = 0;
                                        }
                                    }
                                    break;
                                default:
                                    String msg = jsonObject.optString("msg");
                                    if (!TextUtils.isEmpty(msg)) {
                                        CloudToast.create(getActivityContext(), msg, 3500).show();
                                    }
                                    // Reuses the error path with a null error, so the label is
                                    // cleared and null is passed on to onNetWorkError together
                                    // with LoginActivity.
                                    onErrorResponse(null);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            mTvCollectNum.setText("");
                            onNetWorkError(volleyError, getActivity(), LoginActivity.class);
                        }
                    }));
        }
    }

    @Override
    public void onClick(View v) {
        // My class and evaluation are shown by the host activity. Collection opens
        // AssignmentsActivity in collection, read-only mode with the cached count.
        if (v.getId() == R.id.rl_tea_myspace_myclass) {
            mCallback.showClazzFragment(this);
        } else if (v.getId() == R.id.rl_tea_myspace_evaluation) {
            mCallback.showEvaluationFragment(this);
        } else if (v.getId() == R.id.rl_tea_myspace_collection) {
            Intent intent = new Intent(getApplicationContext(), AssignmentsActivity.class);
            intent.putExtra("extra-args-user", mCallback.getCurrentUser());
            intent.putExtra("isCollection", true);
            intent.putExtra("isReadOnly", true);
            // This is the count from the last reply, so it is 0 if no reply has arrived yet.
            intent.putExtra("collectionCount", mCollectionCount);
            startActivity(intent);
        } else if (v == mExitView) {
            showDialog();
        }
    }

    private void showDialog() {
        // Confirmation dialog with OK and cancel buttons; cancel has no action attached.
        CloudDialog dialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL, getString(R.string.sure_exit), null, getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                // Takes the activity's current user id at the moment of confirmation, not the
                // mUser snapshot.
                mCallback.executeExit(mCallback.getCurrentUser().mId);
            }

            @Override
            public void negativeClicked() {

            }
        });
        dialog.show();
    }


    /**
     * Contract the host activity must fulfil; onAttach checks it.
     */
    public interface Callback {
        User getCurrentUser();

        void showClazzFragment(TeaMySpaceFragment fragment);

        void showEvaluationFragment(TeaMySpaceFragment fragment);

        void executeExit(long userId);
    }

}
