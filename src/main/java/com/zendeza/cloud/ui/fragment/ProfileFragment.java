/*
 * Builds the profile screen for the signed-in account and adapts it to the role number reported by
 * the host activity through the Callback interface. On each resume the fragment sets up the views
 * for that role, shows the name, school and avatar, and starts the network requests that role
 * needs. For role 5 it fetches a list of children and lets the user page through them one at a
 * time, with mPosition shared by the paging buttons, the avatar loader and the avatar click. For
 * role 3 it fetches a count of collected items and shows the teacher's subject label. Navigation,
 * avatar caching and the final exit are all delegated to the activity, and the exit runs after a
 * token-revoke request ends, whether it succeeds or fails.
 */
package com.zendeza.cloud.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Children;
import com.zendeza.cloud.model.CollectionEntity;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.AssignmentsActivity;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.ui.LoginActivity;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CircleImageView;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.common.util.Lists;
import com.zendeza.common.util.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 个人中心
 *
 */
public class ProfileFragment extends CloudFragment implements View.OnClickListener, ImageLoadingListener {

    public static final String TAG = "ProfileFragment";
    public final static int ACTION_CAPTURE_PHOTO = 1;
    public final static int ACTION_SELECT_PHOTO = 2;
    public final static int ACTION_EDIT_AVATAR = 3;
    public final static int RESULT_CAPTURE_IMAGE = 4;
    public final static int RESULT_LOAD_IMAGE = 5;
    public final static int RESULT_EDIT_AVATAR = 6;
    public final static int RESULT_CHOOSE_ACTION = 7;
    /**
     * Progress dialog shown while the logout request runs; kept so a second logout can cancel the
     * first one's dialog.
     */
    private CloudDialog mCloudPushDialog;
    /**
     * Index into mChildren of the child being shown; reset to 0 whenever a new child list arrives
     * and moved by the up and down buttons.
     */
    private int mPosition = 0; //家长当前孩子列表，当前页面指示
    private int mCollectionCount = 0; //收藏题目的数目
    /**
     * May be replaced by the parsed list from the server, which can be null; every reader checks
     * for null before use.
     */
    private List<Children.Children_> mChildren = Lists.newArrayList();
    /**
     * Held so onFragmentPause and a repeated logout can cancel a request that is still in flight.
     */
    private Request mRevokeTokenRequest; //注销

    /**
     * Must be implemented by the host activity; onAttach throws if it is not. The fragment reads
     * the role, user and cached avatar from it and hands all screen changes and the exit to it.
     */
    public interface Callback {
        void setSubjectName(String subjectName);

        int getRole();

        User getCurrentUser();

        void showAboutFragment(ProfileFragment fragment);

        void showEvaluationFragment(ProfileFragment fragment);

        void showCenterSetFragment(ProfileFragment fragment);

        void showCenterUserSafeFragment(ProfileFragment fragment);

        void showChildrenFragment(ProfileFragment fragment);

        void showClazzFragment(ProfileFragment fragment);

        void showSystemNewsFragment(ProfileFragment fragment);

        void showChildProfileFragment(ProfileFragment fragment, Children.Children_ children);

        void executeExit(long uid);

        void setAvatarBitmap(Bitmap bitmap);

        Bitmap getAvatarBitmap();

        String getMobile();

        void setUser(User user);
    }

    /**
     * Takes no arguments; all data comes from the Callback once attached.
     */
    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    private Callback mCallback;

    /**
     * Runs before any view exists, so mCallback and mOptions are both ready when onViewCreated and
     * onFragmentResume use them.
     */
    @Override
    public void onAttach(@SuppressWarnings("NullableProblems") Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            // Fails fast so later calls through mCallback never hit a missing callback.
            throw new IllegalArgumentException("The container activity" +
                    " should implement the ProfileFragment#Callback.");
        }
        // Every avatar load uses these options. RGB_565 together with in-sample scaling keeps
        // decoded bitmaps small, and the application headers are passed to the downloader so
        // avatar requests carry them.
        mOptions = new DisplayImageOptions.Builder()
                .cloneFrom(DisplayImageOptions.createSimple())
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.ic_center_default_small)
                .showImageForEmptyUri(R.drawable.ic_center_default_small)
                .showImageOnFail(R.drawable.ic_center_default_small)
                .extraForDownloader(((CloudApplication) CloudApplication.getInstance()).getHeaders())
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the outer layout with the scroll view is inflated here; the rows are built in
        // onViewCreated.
        View contentView = inflater.inflate(R.layout.fragment_profile2, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The item layout is inflated with the scroll view as parent only to get its layout params
        // (attach is false); it is added to the scroll view at the end, after all fields and
        // listeners are set.
        final ScrollView scrollView = findView(R.id.scroll_view);
        final LinearLayout container = (LinearLayout) LayoutInflater.
                from(getActivityContext()).inflate(R.layout.view_profile_item_layout, scrollView, false);
        mSeekUpView = (ImageView) container.findViewById(R.id.iv_seek_up);
        mSeekDownView = (ImageView) container.findViewById(R.id.iv_seek_down);
        mBindNewView = (ImageView) container.findViewById(R.id.iv_bind_new);
        //头像
        mCircleImageView = (CircleImageView) container.findViewById(R.id.image);
        //背景
        mImageRelativeLayout = (RelativeLayout) container.findViewById(R.id.image_relativelayout);
        //历史评估
        mEvaluationLayout = (RelativeLayout) container.findViewById(R.id.tv_evaluation_layout);
        //我的错题收藏
        mMyCollectionLayout = (RelativeLayout) container
                .findViewById(R.id.tv_collection_layout);
        //我的班级
        mClassesLayout = (RelativeLayout) container.findViewById(R.id.tv_myclasses_layout);
        // Every clickable row routes to the single onClick below, which tells the views apart by
        // identity.
        mClassesLayout.setOnClickListener(this);
        //我的收藏的数目
        mTvCollectionCount = (TextView) container.findViewById(R.id.tv_collection_count);
        //系统消息
        mSystemNewsLayout = (RelativeLayout) container.findViewById(R.id.tv_system_news_layout);
        //账号与安全
        mUsersafeLayout = (RelativeLayout) container.findViewById(R.id.tv_usersafe_layout);
        //检查更新
        mUpdateLayout = (RelativeLayout) container.findViewById(R.id.tv_update_layout);
        //关于
        mAboutLayout = (RelativeLayout) container.findViewById(R.id.tv_about_layout);
        //退出
        mExitView = (TextView) container.findViewById(R.id.exit);
        //卡号
        mSubName = (TextView) container.findViewById(R.id.tv_subname);
        //姓名
        mNameView = (TextView) container.findViewById(R.id.name);
        //学校
        mSchoolView = (TextView) container.findViewById(R.id.tv_school);
        //学科
        mSubjectView = (TextView) container.findViewById(R.id.tv_subject);
        //设置
        mSetView = (ImageView) container.findViewById(R.id.center_set);

        mCircleImageView.setOnClickListener(this);
        //检查更新
        mUpdateLayout.setOnClickListener(this);
        //关于
        mAboutLayout.setOnClickListener(this);
        //系统消息
        mSystemNewsLayout.setOnClickListener(this);
        //账号与安全
        mUsersafeLayout.setOnClickListener(this);
        //退出
        mExitView.setOnClickListener(this);
        //历史评估
        mEvaluationLayout.setOnClickListener(this);
        //我的收藏
        mMyCollectionLayout.setOnClickListener(this);
        //设置
        mSetView.setOnClickListener(this);
        //上
        mSeekUpView.setOnClickListener(this);
        //下
        mSeekDownView.setOnClickListener(this);
        //切换绑定
        mBindNewView.setOnClickListener(this);
        // A ScrollView takes a single direct child, so the whole item layout goes in as one view.
        scrollView.addView(container);

    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        ImageLoader.getInstance().resume();
        // The paging and bind buttons start hidden; for role 5 showChildrenInfo reveals the right
        // ones once the child list arrives.
        mSeekUpView.setVisibility(View.GONE);
        mSeekDownView.setVisibility(View.GONE);
        mBindNewView.setVisibility(View.GONE);
        // Role 3 takes the initTeacher setup, role 5 takes initParent, and any other value falls
        // through to initStudent.
        if (mCallback.getRole() == 3) {
            initTeacher();
        } else if (mCallback.getRole() == 5) {
            initParent();
        } else {
            initStudent();
        }
        User user = mCallback.getCurrentUser();
        // Only roles 3 and 2 take name and school from the current user; for role 5 these fields
        // are filled from the selected child in showChildrenInfo.
        if (mCallback.getRole() == 3 || mCallback.getRole() == 2) {
            if (user != null && !TextUtils.isEmpty(user.mNickName)) {
                mNameView.setText(user.mNickName);
            } else {
                mNameView.setText("");
            }

            // If the school name is missing the old text stays, unlike the name, which is cleared
            // to an empty string.
            if (user != null && user.mSchool != null && !TextUtils.isEmpty(user.mSchool.mName)) {
                mSchoolView.setText(user.mSchool.mName);
            }
        }
        // For role 5 this runs before the children have loaded, so it may find no child yet; the
        // children response calls setAvatar again.
        setAvatar();
        // Each helper checks the role itself, so both can be called for every role.
        getChildrenReuset();
        requestCollectionList();
        ImageLoader.getInstance().resume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing a hidden fragment re-runs the full resume path, including the network requests.
        if (hidden == false) {
            onFragmentResume();
        }
    }

    /**
     * 獲取所有孩子數據
     */
    private Request mGetChildrenRequest;

    /**
     * Does nothing unless the role is 5. Any earlier children request is cancelled first, so only
     * the newest response updates the list.
     */
    private void getChildrenReuset() {
        if (mCallback.getRole() == 5) {
            if (mGetChildrenRequest != null) {
                mGetChildrenRequest.cancel();
            }
            User user = mCallback.getCurrentUser();
            //请求时间戳
            long currentTimes = System.currentTimeMillis();
            // The map holds parentID, ts and key; Utils.sign turns it into the signature sent with
            // the request. The same currentTimes value goes into this map and is passed to the
            // request.
            Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                    .put("parentID", Utils.emptyConverter(String.valueOf(user.mId)))
                    .put("ts", Utils.emptyConverter("" + currentTimes))
                    .put("key", "android")
                    .build();
            String sign = Utils.sign(maps);
            Requests.add(mGetChildrenRequest = Requests.getInstance().getChildrenRequest(
                    String.valueOf(user.mId), sign, currentTimes, new Response.ResponseListener<JSONObject>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Also reached from onResponse with a null error when the code is
                            // neither 1 nor 2, so onNetWorkError must accept null.
                            mGetChildrenRequest.cancel();
                            onNetWorkError(error, getActivity(), LoginActivity.class);
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            int code = response.optInt("code");
                            // Codes 1 and 2 both load the list; code 2 also shows the server
                            // message as a toast for 3500 ms first.
                            if (code == 1 || code == 2) {
                                if (code == 2) {
                                    String msg = response.optString("msg");
                                    CloudToast.create(getActivityContext(), msg, 3500).show();
                                }
                                // The old entries are dropped before parsing, so a parse that
                                // returns null leaves an empty list rather than stale children.
                                if (mChildren != null) {
                                    mChildren.clear();
                                } else {
                                    mChildren = Lists.newArrayList();
                                }
                                // When parsing succeeds the field is replaced by the parsed list,
                                // which may itself be null; showChildrenInfo and setAvatar both
                                // accept null.
                                Children childrenResponse =
                                        Utils.jsonToolGetObject(response.toString(), Children.class);
                                if (childrenResponse != null) {
                                    mChildren = childrenResponse.children;
                                }
                                // A fresh list always starts at the first child, so a shorter list
                                // cannot leave mPosition out of range.
                                mPosition = 0;
                                showChildrenInfo(mChildren, mPosition);
                                setAvatar();
                            } else {
                                // Any other code shows a non-empty message and then takes the same
                                // path as a network error.
                                String msg = response.optString("msg");
                                if (!TextUtils.isEmpty(msg)) {
                                    CloudToast.create(getActivityContext(), msg, 3500).show();
                                }
                                onErrorResponse(null);
                            }
                        }
                    }
            ));

        }
    }

    /**
     * Shows the child at position and picks which of the up, down and bind buttons to show, so the
     * user can only move to an index that exists.
     */
    private void showChildrenInfo(List<Children.Children_> childrenList, int position) {
        mSeekUpView.setVisibility(View.GONE);
        mSeekDownView.setVisibility(View.GONE);
        mBindNewView.setVisibility(View.GONE);
        if (childrenList != null && childrenList.size() > 0) {
            // For 3 children: position 0 shows down only; position 1 shows up and down; position 2
            // falls to the last branch and shows up and bind.
            if (position == 0 && position < childrenList.size() - 1) {
                mSeekDownView.setVisibility(View.VISIBLE);
            } else if (position == 0 && childrenList.size() == 1) {
                mBindNewView.setVisibility(View.VISIBLE);
            } else if (position < childrenList.size() - 1 && position > 0) {
                mSeekUpView.setVisibility(View.VISIBLE);
                mSeekDownView.setVisibility(View.VISIBLE);
            } else {
                mSeekUpView.setVisibility(View.VISIBLE);
                mBindNewView.setVisibility(View.VISIBLE);
            }
            // Name, school and card number all come from the selected child, not from the
            // signed-in user.
            mNameView.setText(childrenList.get(position).userNickName);
            mSchoolView.setText(childrenList.get(position).schoolName);
            mSubName.setText(childrenList.get(position).userName);
        } else {
            // With no children, only the bind button is offered and the text fields keep their
            // previous values.
            mBindNewView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFragmentPause() {
        if (mGetChildrenRequest != null) {
            mGetChildrenRequest.cancel();
        }
        if (mCollectionRequest != null) {
            mCollectionRequest.cancel();
        }
        if (mRevokeTokenRequest != null) {
            mRevokeTokenRequest.cancel();
        }
        ImageLoader.getInstance().pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the shared ImageLoader singleton, which ends its pending tasks for the whole app,
        // not just this fragment.
        ImageLoader.getInstance().stop();
    }

    private CircleImageView mCircleImageView;
    private TextView mNameView;
    private TextView mSchoolView;
    private TextView mSubjectView;//老师的学科
    private TextView mExitView;
    private TextView mTvCollectionCount;
    private RelativeLayout mImageRelativeLayout;
    private RelativeLayout mEvaluationLayout;//历史评估
    private RelativeLayout mMyCollectionLayout;//我的收藏
    private RelativeLayout mSystemNewsLayout;//系统消息
    private RelativeLayout mClassesLayout;//我的班级
    private RelativeLayout mUsersafeLayout;//账号与安全
    private RelativeLayout mUpdateLayout;//检查更新
    private RelativeLayout mAboutLayout;//关于
    private ImageView mSetView;//设置
    private ImageView mSeekUpView;//上
    private ImageView mSeekDownView;//下
    private ImageView mBindNewView;//切换豆豆
    private TextView mSubName;
    private DisplayImageOptions mOptions;

    /**
     * Used for every role other than 3 and 5. The avatar is disabled, so tapping it does nothing,
     * and the teacher-only rows are hidden.
     */
    private void initStudent() {
        mCircleImageView.setEnabled(false);
        mImageRelativeLayout.setBackgroundResource(R.drawable.bg_profile_student);
        mSubjectView.setVisibility(View.GONE);
        mEvaluationLayout.setVisibility(View.GONE);
        mMyCollectionLayout.setVisibility(View.GONE);
        mSetView.setBackgroundResource(R.drawable.ic_center_set_student);
        // Shows the account's user name in the card number field only when it is non-empty.
        if (!TextUtils.isEmpty(mCallback.getCurrentUser().mUserName)) {
            mSubName.setText(mCallback.getCurrentUser().mUserName);
        }
    }

    /**
     * The only setup that enables the avatar, whose click opens the selected child's profile.
     */
    private void initParent() {
        mCircleImageView.setEnabled(true);
        mImageRelativeLayout.setBackgroundResource(R.drawable.bg_profile_student);
        mSubjectView.setVisibility(View.GONE);
        mEvaluationLayout.setVisibility(View.GONE);
        mMyCollectionLayout.setVisibility(View.GONE);
        mSetView.setVisibility(View.GONE);
    }

    /**
     * Sets the teacher background and rows and turns the stored subject string into a label for
     * the subject view and the Callback.
     */
    private void initTeacher() {
        mClassesLayout.setVisibility(View.VISIBLE);
        mEvaluationLayout.setVisibility(View.VISIBLE);
        mCircleImageView.setEnabled(false);
        mImageRelativeLayout.setBackgroundResource(R.drawable.bg_profile_teacher);
        mSubjectView.setVisibility(View.VISIBLE);
        // The card number field shows a fixed string here instead of an account value.
        mSubName.setText(getActivityContext().getString(R.string.login_teacher));
        String subject = mCallback.getCurrentUser().mSubject;
        if (!TextUtils.isEmpty(subject)) {
            try {
                // Strips one pair of square brackets: "[\"0\",\"4\"]" becomes "\"0\",\"4\"".
                if (subject.length() > 1 && subject.startsWith("[") && subject.endsWith("]")) {
                    subject = subject.substring(1, subject.length() - 1);
                }
                // Splitting gives "\"0\"" and "\"4\""; each is longer than two characters, so its
                // first and last characters are removed, leaving "0" and "4" for parseInt.
                String[] subjects = subject.split(",");
                StringBuilder sb = new StringBuilder();
                for (String s : subjects) {
                    // Items of two characters or fewer are parsed as they are, so "12" stays "12".
                    if (s.length() > 2) {
                        s = s.substring(1, s.length() - 1);
                    }
                    // Each name is followed by a space, so the built string is never empty once at
                    // least one item is parsed.
                    sb.append(Utils.getSubjectName(Integer.parseInt(s))).append(" ");
                }
                String subjectName = sb.toString();
                // If any name came back as the text "null", the label falls back to
                // generateSubjectName on the bracket-stripped string. Otherwise only the first
                // character of the joined names is shown, while the Callback still gets the full
                // string.
                if (subjectName == null || subjectName.contains("null")) {
                    subjectName = generateSubjectName(subject);
                    mSubjectView.setText(subjectName);
                } else {
                    mSubjectView.setText(subjectName.substring(0, 1));
                }
                mCallback.setSubjectName(subjectName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads only the second character of sub, so for "\"0\",\"4\"" it takes "0". Digits 0 to 8 map
     * to one-character labels; anything else gives an empty string.
     */
    private String generateSubjectName(String sub) {
        String subjectCode = sub.substring(1, 2);
        String result = "";
        if ("0".equals(subjectCode)) {
            result = "数";
        } else if ("4".equals(subjectCode)) {
            result = "语";
        } else if ("6".equals(subjectCode)) {
            result = "英";
        } else if ("1".equals(subjectCode)) {
            result = "物";
        } else if ("2".equals(subjectCode)) {
            result = "化";
        } else if ("3".equals(subjectCode)) {
            result = "生";
        } else if ("5".equals(subjectCode)) {
            result = "地";
        } else if ("7".equals(subjectCode)) {
            result = "政";
        } else if ("8".equals(subjectCode)) {
            result = "历";
        }
        return result;
    }

    /**
     * Picks the avatar source in order: the bitmap cached in the activity if it exists and is not
     * recycled, then the selected child's URL for role 5, then the user's URL. Network loads
     * report back through onLoadingComplete.
     */
    private void setAvatar() {

        if (mCircleImageView != null) {
            // A recycled bitmap cannot be drawn, so it is treated as absent and the URL is loaded
            // instead.
            if (mCallback.getAvatarBitmap() != null && !mCallback.getAvatarBitmap().isRecycled()) {
                mCircleImageView.setImageBitmap(mCallback.getAvatarBitmap()); // 用户修改头像后，再显示暂存bitmap
            } else {
                if (mCallback.getRole() == 5) {
                    // The index check keeps this safe while the child list is empty or still
                    // loading; an empty URL leaves the view unchanged.
                    if (mChildren != null && mPosition < mChildren.size() && mChildren.get(mPosition) != null) {
                        if (!TextUtils.isEmpty(mChildren.get(mPosition).avatar)) {
                            ImageLoader.getInstance().loadImage(mChildren.get(mPosition).avatar, mOptions, this);
                        }
                    }
                } else {
                    User user = mCallback.getCurrentUser();
                    if (user != null && !TextUtils.isEmpty(user.mAvatar)) { //加载服务器上的头像图片
                        ImageLoader.getInstance().loadImage(user.mAvatar, mOptions, this);
                    }
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Every branch checks the clicked view by reference against the fields set in
        // onViewCreated.
        final Map<String, String> data = new HashMap<String, String>();
        //退出
        if (v == mExitView) {
            showDialog();
        } else if (v == mAboutLayout) {
            //关于
            data.clear();
            mCallback.showAboutFragment(this);
        } else if (v == mUpdateLayout) {
            //检查更新
            if (Requests.DEBUG_ENABLED) {
                ((CloudApplication) CloudApplication.getInstance()).setAuthToken(null);
            }
        } else if (v == mMyCollectionLayout) {
            //我的收藏
            data.clear();
            // mCollectionCount is the value from the last collection response, and stays 0 if none
            // has arrived.
            Intent intent = new Intent(getApplicationContext(), AssignmentsActivity.class);
            intent.putExtra("extra-args-user", mCallback.getCurrentUser());
            intent.putExtra("isCollection", true);
            intent.putExtra("isReadOnly", true);
            intent.putExtra("collectionCount", mCollectionCount);
            startActivity(intent);
        } else if (v == mEvaluationLayout) {
            //历史评估
            mCallback.showEvaluationFragment(this);
        } else if (v == mSetView) {
            //设置
            mCallback.showCenterSetFragment(this);
        } else if (v == mUsersafeLayout) {
            //账号与安全
            mCallback.showCenterUserSafeFragment(this);
        } else if (v == mSeekUpView) {
            //上
            mPosition--;
            // Up and down are only visible when the move stays inside the list, so mPosition stays
            // in range. Both refresh the text fields and the avatar for the new child.
            showChildrenInfo(mChildren, mPosition);
            setAvatar();
        } else if (v == mSeekDownView) {
            //下
            mPosition++;
            showChildrenInfo(mChildren, mPosition);
            setAvatar();
        } else if (v == mBindNewView) {
            //绑定新豆豆
            mCallback.showChildrenFragment(this);
        } else if (v == mCircleImageView) {
            //头像
            if (mCallback.getRole() == 5) {
                // Only role 5 acts on an avatar tap, and only when mPosition points at an existing
                // child.
                if (mChildren != null && mPosition < mChildren.size()) {
                    mCallback.showChildProfileFragment(this, mChildren.get(mPosition));
                }
            } else if (mCallback.getRole() == 2) {

            } else if (mCallback.getRole() == 3) {

            }
        } else if (v == mSystemNewsLayout) {
            //系统消息
            mCallback.showSystemNewsFragment(this);
        } else if (v == mClassesLayout) {
            mCallback.showClazzFragment(this);
        }
    }

    /**
     * 显示退出对话框
     */
    private void showDialog() {
        // Shows an OK and Cancel dialog; cancel does nothing, and OK starts the revoke request.
        CloudDialog dialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL, getString(R.string.sure_exit),
                null, getString(R.string.sure),
                new CloudDialog.OnButtonClickListener() {
                    @Override
                    public void positiveClicked() {
                        // Logging out ends the token on the server, then removes the stored user.
                        RequestRevokeToken(mCallback.getCurrentUser().mId);
                    }

                    @Override
                    public void negativeClicked() {

                    }
                });
        dialog.show();
    }

    /**
     * Held so a newer count request or a pause can cancel the one in flight.
     */
    private Request mCollectionRequest;

    //获取收藏的数目
    private void requestCollectionList() {
        // Cancelled before the role check, so a previous request is cancelled even when no new one
        // is sent.
        if (mCollectionRequest != null) {
            mCollectionRequest.cancel();
        }
        // Only a role 3 user with a current account gets a count; other roles never send this
        // request.
        if (mCallback.getCurrentUser() != null && mCallback.getRole() == 3) {
            int collectionType = 1; //	1，试卷/习题收藏
            Requests.add(mCollectionRequest
                    = Requests.getInstance().getCollectionPapersList(String.valueOf(mCallback.getCurrentUser().mId)
                    , String.valueOf(collectionType), 0L, 0L, new Response.ResponseListener<JSONObject>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On error the count text is cleared but mCollectionCount keeps its
                            // last value.
                            mTvCollectionCount.setText("");
                            onNetWorkError(error, getActivity(), LoginActivity.class);
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            int code = response.optInt("code");
                            if (code == 1 || code == 2) {
                                CollectionEntity collectionEntity =
                                        Utils.jsonToolGetObject(response.toString(), CollectionEntity.class);
                                if (collectionEntity != null) {
                                    // A negative count clears the text and resets the stored count
                                    // to 0; a null parse leaves both as they were.
                                    if (collectionEntity.count >= 0) {
                                        mTvCollectionCount.setText(collectionEntity.count + "");
                                        mCollectionCount = collectionEntity.count;
                                    } else {
                                        mTvCollectionCount.setText("");
                                        mCollectionCount = 0;
                                    }
                                }
                            } else {
                                String msg = response.optString("msg");
                                if (!TextUtils.isEmpty(msg)) {
                                    CloudToast.create(getActivityContext(), msg, 3500).show();
                                }
                                // A code other than 1 or 2 shows any message and then clears the
                                // count text through the error path.
                                onErrorResponse(null);
                            }
                        }
                    }
            ));
        }
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // The loaded bitmap is not kept in the activity, so later resumes and child switches load
        // the current avatar URL again through setAvatar.
        mCallback.setAvatarBitmap(null);
        if (mCircleImageView != null) {
            mCircleImageView.setImageBitmap(loadedImage);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }

    /**
     * Shows a progress dialog the user cannot cancel, sends the token revoke request and calls
     * executeExit when the request ends, whether it succeeds or fails.
     */
    private void RequestRevokeToken(final long uid) {
        // A repeated logout first dismisses any earlier dialog and cancels any earlier request, so
        // only one of each is active.
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        if (mRevokeTokenRequest != null) {
            mRevokeTokenRequest.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.PUSH_MESSAGE,
                null, getString(R.string.on_logout), null, null);
        mCloudPushDialog.setCancelable(false);
        mCloudPushDialog.show();
        Requests.add(
                mRevokeTokenRequest = Requests.getInstance().revokeTokenRequest(
                        new Response.ResponseListener<JSONObject>() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Cleared here so a later pause has nothing to cancel for a
                                // request that has already failed.
                                mRevokeTokenRequest = null;
                                if (mCloudPushDialog != null) {
                                    mCloudPushDialog.cancel();
                                }
                                // The error goes to dealWithAuthError before the exit, so the
                                // failure is handled even though logout goes ahead.
                                dealWithAuthError(error);
                                mCallback.executeExit(uid);
                            }

                            @Override
                            public void onResponse(JSONObject response) {
                                if (mCloudPushDialog != null) {
                                    mCloudPushDialog.cancel();
                                }
                                // The exit uses the uid captured when logout started, not the
                                // current user read again.
                                mCallback.executeExit(uid);
                            }
                        }
                ));
    }
}
