/*
 * Shows the signed-in user's homework records on the home screen, for three roles: student (2),
 * teacher (3) and parent (5). On each resume it reads the user from the host activity's Callback
 * and picks the adapter for that role. It also fetches one set of filter options: classes for a
 * teacher, subjects for a student, children for a parent. These options fill a radio group inside
 * a panel that slides in from the header. Choosing an option, pulling down or pulling up all lead
 * to initData, which signs the paging and filter parameters and requests one page. Each reply is
 * merged into a flat list and regrouped by year and month into the nested lists behind the
 * ExpandableListView. Tapping a row opens an activity chosen from the item's type and status.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Children;
import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.model.HomeTrack_StudentParent;
import com.zendeza.cloud.model.HomeTrack_Teacher;
import com.zendeza.cloud.model.Subject;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.HomeFragmentStuParAdapter;
import com.zendeza.cloud.ui.adapters.HomeFragmentTeaAdapter;
import com.zendeza.cloud.ui.prepare.PrepareReportActivity;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.SwipeRefreshLayout;
import com.zendeza.cloud.widgets.SlideInUnderneathAnimation;
import com.zendeza.cloud.widgets.SlideOutUnderneathAnimation;
import com.zendeza.common.util.Lists;
import com.zendeza.common.util.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for the role-dependent homework list, which also acts as its own refresh, load-more,
 * header and click listener. The host activity must implement Callback, because onAttach throws
 * otherwise.
 */
public class HomeFragment extends CloudFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnLoadListener,
        HeadView.HeadRightViewClickListener, HeadView.HeadLeftViewClickListener {

    public static final String TAG = "HomeFragment";
    /**
     * Values stored in the static partent_type field. initData sets ALLCHILDREN when no child id
     * is selected and SINGLECHILDREN when one is.
     */
    public static final int PARENT_TYPE_ALLCHILDREN = 0;
    public static final int PARENT_TYPE_SINGLECHILDREN = 1;
    /**
     * Static field, so every instance of this class shares it; initData rewrites it on each load.
     */
    public static int partent_type = PARENT_TYPE_ALLCHILDREN;
    /**
     * Static grade label, cleared and then filled asynchronously by requestClassName for students;
     * it stays empty if the reply has no "class" object.
     */
    public static String gradeName = "";

    /**
     * Host activity captured in onAttach. It supplies the current user, whether the user has
     * classes, and a sink for the homework count.
     */
    private Callback mCallback;

    private HeadView headView;
    private User mUser;

    private ContentView mContentView;
    private RelativeLayout mRelativeLayout;
    private View fragment_home_nonelayout, fragment_home_displaylayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private LinearLayout llLayout;
    private LinearLayout home_select_layout;
    private RadioGroup radioGroup;

    private ImageView logoView;
    private TextView tip_1, tip_2, createView;
    private TextView mJoinView;

    /**
     * In-flight requests, one per kind. Each is cancelled before it is reissued, and
     * onFragmentPause cancels all five.
     */
    private Request mRequest;
    private Request mClassRequest;
    private Request mSubjectsRequest;
    private Request mChildrenRequest;
    private Request mGetClazzRequest;

    private SlideInUnderneathAnimation slideInUnderneathAnim;
    private SlideOutUnderneathAnimation slideOutUnderneathAnim;

    /**
     * Flags passed to loadingLayout and initData; initData tests the literal 1, so PULLDOWN clears
     * the loaded lists and PULLUP appends to them.
     */
    private final int PULLDOWN = 1;
    private final int PULLUP = 2;

    // 2: student, 3: teacher, 5: parent
    private int mRole;
    private String mStage;
    private String mClazz;
    private String roleStr;
    private String uid;
    private String sign;

    /**
     * Current filter choices. A null value, or the synthetic "all" entry (empty id or a negative
     * code), means no filter and sends an empty value.
     */
    private Clazz mSelectedClazz;
    private Subject mSelectedSubject;
    private Children.Children_ mSelectedChild;

    private ExpandableListView mExpandableListView;
    private HomeFragmentTeaAdapter mHomeFragmentTeaAdapter;
    private HomeFragmentStuParAdapter mHomeFragmentStuParAdapter;

    private HomeTrack_Teacher mHomeTrack_teacher;
    private HomeTrack_StudentParent mHomeTrack_studentParent;
    /**
     * Flat lists holding every item loaded so far, in arrival order. The homework count sent to
     * the host is their size.
     */
    private List<HomeTrack_Teacher.HomeTrack_Teacher_> teacherOriginList = new ArrayList<HomeTrack_Teacher.HomeTrack_Teacher_>();
    private List<HomeTrack_StudentParent.HomeTrack_StudentParent_> stuparOriginList = new ArrayList<HomeTrack_StudentParent.HomeTrack_StudentParent_>();
    /**
     * Groups built from the flat lists, one inner list per year and month. They are cleared and
     * refilled in place and never reassigned.
     */
    private List<List<HomeTrack_Teacher.HomeTrack_Teacher_>> teacherlist = Lists.newArrayList();
    private List<List<HomeTrack_StudentParent.HomeTrack_StudentParent_>> stuparlist = Lists.newArrayList();
    /**
     * Option lists for the filter panel. Each one starts with a synthetic "all" entry, followed by
     * the server data.
     */
    private List<Clazz> mCheckedClazzs = Lists.newArrayList();
    private List<Subject> mSubjects = Lists.newArrayList();
    private List<Children.Children_> mChildrens = Lists.newArrayList();

    /**
     * Paging state sent as "p" and "ps". Selecting a filter resets it to page 0 with size 10,
     * onLoad increments currPage, and onRefresh may widen pageNum.
     */
    private long currPage = 0;
    private long pageNum = 10;
    /**
     * Child position recorded when a row is opened and applied once after the next successful
     * load. -1 means nothing is pending.
     */
    private int mLeavePos = -1;
    /**
     * Copied from the Callback on each resume; noLoadLayout uses it to choose between the "already
     * have classes" and "create or join" empty states.
     */
    boolean hasClasses;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Defaults apply only until onFragmentResume overwrites role, stage and class from the current
     * user. uid is filled by getSign.
     */
    public HomeFragment() {
        mRole = 3;
        mStage = "";
        mClazz = "";
        roleStr = "";
        uid = "";
        sign = "";

    }

    /**
     * Contract the host activity must fulfil; getCurrentUser must return a non-null user, because
     * onFragmentResume dereferences it straight away.
     */
    public static interface Callback {
        User getCurrentUser();

        boolean hasClasses();

        void setHomeworkCount(int size);
    }

    /**
     * Fails fast with IllegalArgumentException when the host does not implement Callback, so later
     * mCallback calls can assume it is set.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The container activity "
                    + "should implement the HomeFragment#Callback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headView = findView(R.id.head_view);

        mContentView = findView(R.id.content);
        mRelativeLayout = findView(R.id.content_content);
        fragment_home_nonelayout = findView(R.id.fragment_home_nonelayout);
        fragment_home_displaylayout = findView(R.id.fragment_home_displaylayout);
        mSwipeRefreshLayout = findView(R.id.refreshLayout);
        mExpandableListView = findView(R.id.home_listview);

        home_select_layout = findView(R.id.home_select_layout);
        llLayout = findView(R.id.llLayout);
        radioGroup = findView(R.id.radioGroup);

        logoView = findView(R.id.logo);
        tip_1 = findView(R.id.tip_1);
        tip_2 = findView(R.id.tip_2);
        createView = findView(R.id.create);
        mJoinView = findView(R.id.join);

        // The fragment receives both pull-down refresh and pull-up load events, and header
        // right-button clicks.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setOnLoadListener(this);
        headView.setRightIcon(R.drawable.ic_tv_selectoption, false);
        headView.setRightViewClickListener(this);

    }

    /**
     * Reloads everything each time the fragment becomes visible: user fields, adapter, filter
     * options, listeners, and finally a page-0 fetch via onRefresh. mUser must be assigned here
     * before onRefresh runs, since onRefresh reads mUser.mRole.
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        hasClasses = mCallback.hasClasses();
        mUser = mCallback.getCurrentUser();
        mRole = mUser.mRole;
        mStage = mUser.mStage;
        mClazz = mUser.mClazz;
        roleStr = getRoleString();

        // The header stays disabled until one of the init*Layout methods has built the filter
        // options and enables it again.
        headView.setEnabled(false);

        // Parent branch: loads the children list for the filter, starts in all-children mode, and
        // shows the child label in the header.
        if (mRole == 5) {
            mHomeFragmentStuParAdapter = new HomeFragmentStuParAdapter(getActivityContext(), stuparlist, mRole);
            mExpandableListView.setAdapter(mHomeFragmentStuParAdapter);
            tip_1.setText(mUser.mNickName);
            requestChildren();
            partent_type = PARENT_TYPE_ALLCHILDREN;

            setHeadViewRightText();
        } else if (mRole == 2) {
            mHomeFragmentStuParAdapter = new HomeFragmentStuParAdapter(getActivityContext(), stuparlist, mRole);
            mExpandableListView.setAdapter(mHomeFragmentStuParAdapter);
            mContentView.showLoadingView();
            tip_1.setText(mUser.mNickName + getString(R.string.home_classmate));

            requestSubjects();
            requestClassName();
            setHeadViewRightText();

        } else if (mRole == 3) {
            // A teacher whose mClazz is empty or "0" gets the empty layout and no filter icon, and
            // no class request is sent. onRefresh below still runs for every role.
            if (mUser == null || TextUtils.isEmpty(mUser.mClazz) || "0".equals(mUser.mClazz)) {
                noLoadLayout();
                headView.setRightIcon(0, false);
            } else {
                mContentView.showLoadingView();
                requestClasses();

                setHeadViewRightText();
            }
            // The teacher adapter is set for role 3 whether or not the teacher has a class.
            mHomeFragmentTeaAdapter = new HomeFragmentTeaAdapter(getActivityContext(), teacherlist, mRole);
            mExpandableListView.setAdapter(mHomeFragmentTeaAdapter);
            tip_1.setText(mUser.mNickName + getString(R.string.login_teacher));
        }

        // Listeners are attached on every resume, replacing the previous ones.
        mExpandableListView.setOnChildClickListener(new listViewOnItemListener());

        // On expand, the first child of the group gets isChecked false (exercise.isChecked for
        // students and parents). The matching collapse listener sets it to true, and both then ask
        // the adapter to redraw.
        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (mRole==3){
                    HomeTrack_Teacher.HomeTrack_Teacher_ homeTrack_teacher_ = (HomeTrack_Teacher.HomeTrack_Teacher_) mHomeFragmentTeaAdapter.getChild(groupPosition, 0);
                    if(homeTrack_teacher_!=null) {
                        homeTrack_teacher_.isChecked = false;
                    }
                    mHomeFragmentTeaAdapter.notifyDataSetChanged();

                }else{
                    HomeTrack_StudentParent.HomeTrack_StudentParent_ homeTrack_studentParent_ = (HomeTrack_StudentParent.HomeTrack_StudentParent_) mHomeFragmentStuParAdapter.getChild(groupPosition, 0);
                    if(homeTrack_studentParent_!=null) {
                        homeTrack_studentParent_.exercise.isChecked = false;
                    }
                    mHomeFragmentStuParAdapter.notifyDataSetChanged();
                }
            }
        });

        // Mirror of the expand listener; a null first child is skipped, and the adapter is redrawn
        // either way.
        mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                if (mRole==3){
                    HomeTrack_Teacher.HomeTrack_Teacher_ homeTrack_teacher_ = (HomeTrack_Teacher.HomeTrack_Teacher_) mHomeFragmentTeaAdapter.getChild(groupPosition, 0);
                    if(homeTrack_teacher_!=null) {
                        homeTrack_teacher_.isChecked = true;
                    }
                    mHomeFragmentTeaAdapter.notifyDataSetChanged();

                }else{
                    HomeTrack_StudentParent.HomeTrack_StudentParent_ homeTrack_studentParent_ = (HomeTrack_StudentParent.HomeTrack_StudentParent_) mHomeFragmentStuParAdapter.getChild(groupPosition, 0);
                    if(homeTrack_studentParent_!=null) {
                        homeTrack_studentParent_.exercise.isChecked = true;
                    }
                    mHomeFragmentStuParAdapter.notifyDataSetChanged();
                }
            }
        });

        // llLayout is the backdrop shown with the filter panel; tapping it closes the panel
        // through onClick.
        llLayout.setOnClickListener(this);
        slideOutUnderneathAnim = new SlideOutUnderneathAnimation(home_select_layout);
        slideInUnderneathAnim = new SlideInUnderneathAnimation(home_select_layout);

        // Starts the first load for every role, after the role-specific requests above have been
        // queued.
        onRefresh();
        ImageLoader.getInstance().resume();
    }

    /**
     * Cancels every pending request so that no callback touches the views while the fragment is
     * hidden, and pauses image loading until the next resume.
     */
    @Override
    public void onFragmentPause() {
        if (mRequest != null) {
            mRequest.cancel();
        }
        if (mChildrenRequest != null) {
            mChildrenRequest.cancel();
        }
        if (mClassRequest != null) {
            mClassRequest.cancel();
        }
        if (mSubjectsRequest != null) {
            mSubjectsRequest.cancel();
        }
        if (mGetClazzRequest != null) {
            mGetClazzRequest.cancel();
        }
        ImageLoader.getInstance().pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ImageLoader.getInstance().stop();
    }

    /**
     * Shows the list layout before loading so that an earlier empty state is hidden; initData may
     * switch back to the empty layout if the first page comes back empty.
     */
    private void loadingLayout(final int pullflag) {
        fragment_home_displaylayout.setVisibility(View.VISIBLE);
        fragment_home_nonelayout.setVisibility(View.GONE);
        initData(pullflag);
    }

    /**
     * Shows the empty-state layout with art and a tip per role. Only a teacher without classes
     * gets the create and join buttons, and their click listeners are wired only in that branch.
     */
    private void noLoadLayout() {
        fragment_home_displaylayout.setVisibility(View.GONE);
        fragment_home_nonelayout.setVisibility(View.VISIBLE);

        if(mRole==2){
            createView.setVisibility(View.GONE);
            mJoinView.setVisibility(View.GONE);
            logoView.setImageResource(R.drawable.ic_home_no_homework_logo);
            tip_2.setText(getString(R.string.class_home_nohomework_tips));
        }else if (mRole == 5) {
            createView.setVisibility(View.GONE);
            mJoinView.setVisibility(View.GONE);
            logoView.setImageResource(R.drawable.ic_home_no_homework_par_logo);
            tip_2.setText(getString(R.string.class_home_no_homework_par_tips));

        } else if (hasClasses) {

            createView.setVisibility(View.GONE);
            mJoinView.setVisibility(View.GONE);
            logoView.setImageResource(R.drawable.ic_home_logo);
            tip_2.setText(getString(R.string.class_already_have_tips));
        } else {

            // hasClasses is false here, so the user is offered a choice to create or to join a
            // class.
            createView.setVisibility(View.VISIBLE);
            mJoinView.setVisibility(View.VISIBLE);
            logoView.setImageResource(R.drawable.ic_home_no_class_logo);
            tip_2.setText(getString(R.string.class_create_tips));

            createView.setOnClickListener(this);
            mJoinView.setOnClickListener(this);
        }
    }

    /**
     * Maps the numeric role to the string the list request expects. Any other role code leaves
     * roleStr unchanged, which after construction is "".
     */
    private String getRoleString() {

        if (mRole == 3) {
            roleStr = "teacher";
        } else if (mRole == 2) {
            roleStr = "student";
        } else if (mRole == 5) {
            roleStr = "parent";
        }
        return roleStr;
    }

    /**
     * Builds the request signature from uid, subject, a fixed key, class id, child id, page, page
     * size and timestamp. It reads currPage and pageNum from the fields, so the signature matches
     * the values initData sends. It also stores uid in the field, and initData relies on that
     * value when it builds the request right after this call.
     */
    private String getSign(String classID, String childID, String subject, long currentTimes) {
        uid = String.valueOf(mUser.mId);
        Map<String, String> maps = Maps.<String, String> hashMapBuilder()
                .put("uid", Utils.emptyConverter(uid)).put("subject", subject)
                .put("key", "APP_KEY_PLACEHOLDER")
                .put("classID", classID).put("childID", childID).put("p", String.valueOf(currPage))
                .put("ps", String.valueOf(pageNum)).put("ts", Utils.emptyConverter(currentTimes + "")).build();
        return Utils.sign(maps);
    }

    /**
     * Fetches one page of homework for the current role and filters, then rebuilds the grouped
     * list. pullFlag 1 replaces the loaded items and 2 appends to them. Any earlier list request
     * is cancelled first, so only the latest reply updates the lists.
     */
    private void initData(final int pullFlag) {
        if (mRequest != null) {
            mRequest.cancel();
        }
        // The subject id is the subject's stage string followed by the last decimal digit of its
        // code; stage "2" with code 13 gives "23". The "all" subject has code -1, so it leaves the
        // id empty.
        String subjectId = "";
        if (mSelectedSubject != null && mSelectedSubject.mCode >= 0) {
            subjectId = mSelectedSubject.mStage + mSelectedSubject.mCode % 10;
        }

        // The child and class ids fall back to "" when nothing is selected. The "all" entries also
        // carry "", so choosing them removes the filter.
        String childId = mSelectedChild == null ? "" : mSelectedChild.id;
        String clazzId = mSelectedClazz == null ? "" : mSelectedClazz.mId;

        // Records whether the list covers all children or a single child in the shared static
        // field.
        if (childId == null || childId.equals("")) {
            partent_type = PARENT_TYPE_ALLCHILDREN;
        } else {
            partent_type = PARENT_TYPE_SINGLECHILDREN;
        }
        // The same timestamp is used in the signature and in the request, which keeps the signed
        // "ts" equal to the one sent.
        final long currentTimes = System.currentTimeMillis();
            sign = getSign(clazzId, childId, subjectId, currentTimes);

        // Assigns mRequest inside the call, so onFragmentPause and the next initData can cancel
        // this request.
        Requests.add(mRequest = Requests.getInstance().getThreeHomeTrackList(
                roleStr, uid, sign, clazzId, childId, subjectId,
                currPage, pageNum, currentTimes,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mContentView.showContentView();
                        // Codes 1 and 2 count as success, and code 2 also shows the server message
                        // briefly. Any other code shows the message, if there is one, for 3.5
                        // seconds and then takes the error path instead of parsing.
                        int code = response.optInt("code");
                        if (code == 2 || code == 1) {
                            if(code==2){
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 2000).show();
                            }
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                            return;
                        }

                // Students and parents share one response model and adapter; teachers are handled
                // in the role 3 branch below.
                if (mRole == 5 || mRole == 2) {
                    mHomeTrack_studentParent = (HomeTrack_StudentParent) Utils
                            .jsonToolGetObject(response.toString(),
                                    HomeTrack_StudentParent.class);
                    // An empty page means no data for a pull-down and no further pages for a
                    // pull-up, handled in the else branch.
                    if (mHomeTrack_studentParent != null
                            && mHomeTrack_studentParent.list.size() > 0) {
                            // A pull-down drops all earlier items, so the result contains only
                            // this page.
                            if (pullFlag == 1) {
                                stuparOriginList.clear();
                                stuparlist.clear();
                            }

                            // New items are appended to the flat list, and the grouped list is
                            // emptied so it can be rebuilt from the whole flat list below.
                            for (HomeTrack_StudentParent.HomeTrack_StudentParent_ mHomeTrack_studentParent_ : mHomeTrack_studentParent.list) {
                                stuparOriginList.add(mHomeTrack_studentParent_);
                                stuparlist.clear();
                            }

                        //按年月分组
                        for (HomeTrack_StudentParent.HomeTrack_StudentParent_ mHomeTrack_studentParent_:stuparOriginList){
                            // Groups are keyed by the year and month of exercise.startDate,
                            // compared against each group's first item, and keep the order in
                            // which they first appear. For example, items in months A, A, B, A
                            // give two groups: [A, A, A] and [B].
                            boolean needNewList = true;

                            List<HomeTrack_StudentParent.HomeTrack_StudentParent_> tempList = Lists.newArrayList();


                            // The first item always opens the first group, because there is
                            // nothing to compare against yet.
                            if (stuparlist != null && stuparlist.size() == 0) {
                                tempList.add(mHomeTrack_studentParent_);
                                stuparlist.add(tempList);
                                continue;
                            }

                                // Linear scan over the groups; the item joins the first group
                                // whose leading item has the same year and month.
                                for (int i = 0; i < stuparlist.size(); i++) {
                                HomeTrack_StudentParent.HomeTrack_StudentParent_ homeTrack_studentParent_ = stuparlist.get(i).get(0);
                                if (homeTrack_studentParent_.exercise.startDate.year == mHomeTrack_studentParent_.exercise.startDate.year
                                        && homeTrack_studentParent_.exercise.startDate.month == mHomeTrack_studentParent_.exercise.startDate.month) {
                                        stuparlist.get(i).add(mHomeTrack_studentParent_);
                                    needNewList = false;
                                    break;
                                }
                            }

                            if (needNewList) {
                                tempList.add(mHomeTrack_studentParent_);
                                stuparlist.add(tempList);
                            }
                        }

                        //expand all the groups
                        for (int i = 0; i < mHomeFragmentStuParAdapter.getGroupCount(); i++) {
                            // Every group is expanded after each load, which also fires the expand
                            // listener for each group.
                            mExpandableListView.expandGroup(i);
                        }

                            // Reports the total number of loaded items, not just this page, to the
                            // host activity.
                            mCallback.setHomeworkCount(stuparOriginList.size());
                            mHomeFragmentStuParAdapter.notifyDataSetChanged();
                        mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_loading));
                    } else {
                            // On pull-down, an empty reply clears the lists and switches to the
                            // empty layout; on pull-up it only sets the footer to the "no more
                            // data" text.
                            if (pullFlag == 1) {
                                stuparOriginList.clear();
                                stuparlist.clear();
                                noLoadLayout();
                            } else {
                            mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_no_more));
                            }
                        }
                } else if (mRole == 3) {
                    // Teacher branch: same append-and-regroup flow, keyed by createTime instead of
                    // exercise.startDate.
                    mHomeTrack_teacher = Utils.jsonToolGetObject(
                            response.toString(), HomeTrack_Teacher.class);

                            if (mHomeTrack_teacher != null
                                    && mHomeTrack_teacher.list.size() > 0) {

                                if (pullFlag == 1) {
                                    teacherOriginList.clear();
                                    teacherlist.clear();
                                }

                                // The grouped teacher list is emptied here and rebuilt from the
                                // full flat list below.
                                for (HomeTrack_Teacher.HomeTrack_Teacher_ mHomeTrack_Teacher_ : mHomeTrack_teacher.list) {
                                    teacherOriginList.add(mHomeTrack_Teacher_);
                                    teacherlist.clear();
                                }

                                //按年月分组
                                for (HomeTrack_Teacher.HomeTrack_Teacher_ mHomeTrack_Teacher_ :teacherOriginList){
                            boolean needNewList = true;

                            List<HomeTrack_Teacher.HomeTrack_Teacher_> tempList = Lists.newArrayList();


                            if (teacherlist != null && teacherlist.size() == 0) {
                                tempList.add(mHomeTrack_Teacher_);
                                teacherlist.add(tempList);
                                continue;
                            }

                                    for (int i = 0; i < teacherlist.size(); i++) {
                                        HomeTrack_Teacher.HomeTrack_Teacher_ homeTrack_teacher_ = teacherlist.get(i).get(0);
                                        // An item without createTime, or a group whose first
                                        // item has none, never matches, so each such item
                                        // starts its own group.
                                        if (homeTrack_teacher_ != null && homeTrack_teacher_.createTime != null
                                        && mHomeTrack_Teacher_.createTime != null
                                        && homeTrack_teacher_.createTime.year == mHomeTrack_Teacher_.createTime.year
                                        && homeTrack_teacher_.createTime.month == mHomeTrack_Teacher_.createTime.month) {
                                            teacherlist.get(i).add(mHomeTrack_Teacher_);
                                    needNewList = false;
                                    break;
                                }
                            }

                            if (needNewList) {
                                tempList.add(mHomeTrack_Teacher_);
                                teacherlist.add(tempList);
                            }
                        }

                        // Unlike the student and parent branch, the count and the redraw happen
                        // before the groups are expanded.
                        mCallback.setHomeworkCount(teacherOriginList.size());
                        mHomeFragmentTeaAdapter.notifyDataSetChanged();

                        //expand all the groups
                        for (int i = 0; i < mHomeFragmentTeaAdapter.getGroupCount(); i++) {
                            mExpandableListView.expandGroup(i);
                        }

                        mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_loading));
                    } else {
                                if (pullFlag == 1) {
                                    teacherlist.clear();
                                    teacherOriginList.clear();
                                    noLoadLayout();
                                } else {
                                    mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_no_more));
                                }
                            }
                        }
                        // Restores the position of the row the user last opened, once, and then
                        // clears it. Any exception from setSelection is ignored.
                        try {
                        if (mLeavePos > -1) {
                            mExpandableListView.setSelection(mLeavePos);
                            mLeavePos = -1;
                        }
                    } catch (Exception e) {
                    }

                // Runs after any successful parse, and stops both the refresh and the load-more
                // indicators.
                mContentView.showContentView();
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setLoading(false);


                    }

                    // Also reached directly with a null error when the response code is not 1 or
                    // 2. It stops the indicators, shows the error view, and installs a retry that
                    // reloads with flag 1 at the current page and page size.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        mSwipeRefreshLayout.setLoading(false);
                        mContentView.showErrorView();
                        // The listener is replaced on every error, so a retry always uses the
                        // latest fragment state.
                        mContentView.setContentListener(new ContentView.ContentListener() {
                            @Override
                            public void onErrorClick(View view) {
                                mContentView.showLoadingView();
                                initData(1);
                            }
                        });
                        // Defers to CloudFragment, passing LoginActivity as the activity class to
                        // use.
                        HomeFragment.this.onNetWorkError(error, getActivity(),
                                LoginActivity.class);
                    }
                }));
    }

    /**
     * Student-only lookup of the user's class name, used to fill the static gradeName. The
     * code-check flow matches the other requests.
     */
    private void requestClassName() {
        gradeName = "";
        if (mGetClazzRequest != null) {
            mGetClazzRequest.cancel();
        }
        Requests.add(mGetClazzRequest = Requests.getInstance().getUserClasses(mRole,
                String.valueOf(mUser.mId), new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        if (code == 2 || code == 1) {
                            if(code==2){
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 2000).show();
                            }
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                            return;
                        }
                        // optJSONObject returns null when "class" is missing, and the
                        // NullPointerException from the next line is caught, so gradeName stays
                        // "".
                        try {
                            JSONObject classObj = response.optJSONObject("class");
                            String name = classObj.optString("name");
                            gradeName = Utils.getGradeNameFromStudent(name).trim();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }

                    // Cancels and clears the reference, so the next call sees no pending class
                    // request.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mGetClazzRequest.cancel();
                        mGetClazzRequest = null;
                        HomeFragment.this
                                .onNetWorkError(error, getActivity(), LoginActivity.class);
                    }
                }));
    }

    /**
     * Teacher-only request; role 3 is passed literally. It fills the class filter with "all"
     * followed by the teacher's sorted classes.
     */
    private void requestClasses() {
        Requests.add(mClassRequest = Requests.getInstance().getUserClasses(
                3, String.valueOf(mUser.mId),
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mClassRequest.cancel();
                        HomeFragment.this.onNetWorkError(error, getActivity(),
                                LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        if (code == 2 || code == 1) {
                            if(code==2){
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                            return;
                        }
                        // The option list is rebuilt from scratch on each reply, so repeated
                        // resumes don't duplicate classes.
                        JSONArray classes = response.optJSONArray("classes");
                        if (mCheckedClazzs != null) {
                            mCheckedClazzs.clear();
                        } else {
                            mCheckedClazzs = new ArrayList<Clazz>();
                        }

                        // The synthetic "all" class has an empty id, which initData sends as no
                        // class filter and setHeadViewRightText shows as the generic label.
                        Clazz clazz_all = new Clazz("",getResources().getString(R.string.homefragment_type), "", "", 0, "");
                        mCheckedClazzs.add(clazz_all);
                        List<Clazz> clazzList = Lists.newArrayList();
                        for (int i = 0; i < classes.length(); i++) {
                            Clazz clazz = new Clazz(classes.optJSONObject(i));
                            clazzList.add(clazz);
                        }
                        // Only the server classes are sorted and stripped of their stage prefix;
                        // the "all" entry is added before them and stays first.
                        Utils.sortClazz(clazzList);
                        for (Clazz clazz : clazzList) {
                            clazz.removeStageInClassName();
                        }
                        mCheckedClazzs.addAll(clazzList);

                        initClassLayout();
                    }
                }));
    }

    /**
     * Rebuilds the radio buttons from mCheckedClazzs, sizes the panel for them, and re-enables the
     * header so the panel can be opened. initSubjectLayout and initChildrenLayout follow the same
     * pattern.
     */
    private void initClassLayout() {

        radioGroup.removeAllViews();

        int size = mCheckedClazzs.size();
        // The panel height must be set before the buttons are added; see selectLayoutHeight for
        // the row sizing.
        selectLayoutHeight(size);

        for (int i=0;i<size;i++){
            LayoutInflater mInflater = LayoutInflater.from(getActivityContext());
            RadioButton rb = (RadioButton) mInflater.inflate(
                    R.layout.item_home_select_radiobutton, radioGroup, false);
            final Clazz finalClazz = mCheckedClazzs.get(i);
            // Each button captures its own class, so a tap selects exactly that entry without
            // looking up an index later.
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mSelectedClazz = finalClazz;
                        // The header text is only refreshed for users with a class; in every case
                        // the panel closes and a fresh first page is loaded.
                        if (mUser == null || TextUtils.isEmpty(mUser.mClazz) || "0".equals(mUser.mClazz)) {
                        } else {
                            setHeadViewRightText();
                        }
                        close_selectlayout();
                        mContentView.showLoadingView();
                        // Changing the filter restarts paging at page 0 with size 10, discarding
                        // any width that onRefresh set.
                        currPage = 0;
                        pageNum = 10;
                        loadingLayout(PULLDOWN);
                    }
                }
            });
            rb.setText(mCheckedClazzs.get(i).mName);
            radioGroup.addView(rb);
        }
        // The header was disabled in onFragmentResume and is re-enabled only once the options
        // exist.
        headView.setEnabled(true);
    }

    /**
     * Student-only request for subject options, sent with the user's class. A reply that has no
     * subjects takes the error path and builds no panel.
     */
    private void requestSubjects() {
        if (mSubjectsRequest != null) {
            mSubjectsRequest.cancel();
        }
        String userId = String.valueOf(mCallback.getCurrentUser().mId);
        Requests.add(mSubjectsRequest = Requests.getInstance().subjectsRequest(false, mClazz,
                userId, new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray arr = response.optJSONArray("subjects");
                        if (arr == null || arr.length() == 0) {
                            onErrorResponse(null);
                            return;
                        }

                        final int length = arr.length();
                        mSubjects = Lists.newArrayList(length);

                        // The "all" subject uses code -1; the negative code is what initData and
                        // setHeadViewRightText treat as no subject.
                        Subject subject_all = new Subject(-1, "", getResources().getString(R.string.homefragment_type));
                        mSubjects.add(subject_all);
                        try {
                            for (int i = 0; i < length; i++) {
                                JSONObject json = arr.optJSONObject(i);
                                if (json == null) {
                                    continue;
                                }

                                // For a user in stage "1", only subjects whose stage is also "1"
                                // are offered; for any other stage every subject is kept.
                                String stage = json.optString("stage");
                                if (mStage.equals("1")) {
                                    if (mStage.equals(stage)) {
                                        mSubjects.add(new Subject(json));
                                    }
                                } else {
                                    mSubjects.add(new Subject(json));
                                }

                            }
                        } catch (Exception e) {
                            // keep the subjects parsed so far
                        }
                        initSubjectLayout();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mRequest = null;
                        HomeFragment.this
                                .onNetWorkError(error, getActivity(), LoginActivity.class);
                    }
                }));
    }

    /**
     * Same pattern as initClassLayout, over mSubjects; selecting a subject resets paging and
     * reloads page 0.
     */
    private void initSubjectLayout() {
        radioGroup.removeAllViews();

        int size = mSubjects.size();
        selectLayoutHeight(size);

        for (int i=0;i<size;i++){
            LayoutInflater mInflater = LayoutInflater.from(getActivityContext());
            RadioButton rb = (RadioButton) mInflater.inflate(
                    R.layout.item_home_select_radiobutton, radioGroup, false);
            final Subject subject = mSubjects.get(i);
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mSelectedSubject = subject;
                        if (mUser == null || TextUtils.isEmpty(mUser.mClazz) || "0".equals(mUser.mClazz)) {
                        } else {
                            setHeadViewRightText();
                        }
                        close_selectlayout();
                        mContentView.showLoadingView();
                        currPage = 0;
                        pageNum = 10;
                        loadingLayout(PULLDOWN);
                    }
                }
            });
            rb.setText(mSubjects.get(i).mName);
            radioGroup.addView(rb);
        }
        headView.setEnabled(true);
    }

    /**
     * Parent-only request for the children list. It is signed over parentID, timestamp and the
     * fixed key, and uses its own timestamp.
     */
    private void requestChildren() {
        if (mChildrenRequest != null) {
            mChildrenRequest.cancel();
        }
        final long currentTimes = System.currentTimeMillis();
        // Utils.emptyConverter is applied to the id and timestamp before signing, as in getSign.
        Map<String, String> maps = Maps.<String, String> hashMapBuilder()
                .put("parentID", Utils.emptyConverter(String.valueOf(mUser.mId)))
                .put("ts", Utils.emptyConverter(currentTimes + "")).put("key", "APP_KEY_PLACEHOLDER").build();
        String sign = Utils.sign(maps);
        Requests.add(mChildrenRequest = Requests.getInstance().getChildrenRequest(
                String.valueOf(mUser.mId), sign, currentTimes,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                                Children mChildren = Utils.jsonToolGetObject(response.toString(), Children.class);
                                // The synthetic "all" child has an empty id, which initData reads
                                // as all-children mode. Any exception, for example a reply that
                                // does not parse, skips building the options.
                                Children.Children_ childrenall = new Children.Children_();
                                childrenall.userNickName = getResources().getString(R.string.homefragment_type);
                                childrenall.id = "";
                                if (mChildrens != null) {
                                    mChildrens.clear();
                                } else {
                                    mChildrens = new ArrayList<Children.Children_>();
                                }
                                mChildrens.add(childrenall);
                                for (Children.Children_ c : mChildren.children) {
                                    mChildrens.add(c);
                                }
                                initChildrenLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mRequest = null;
                        HomeFragment.this
                                .onNetWorkError(error, getActivity(), LoginActivity.class);

                    }
                }));

    }

    /**
     * Same pattern as initClassLayout, over mChildrens and labelled with each child's nickname;
     * selecting a child resets paging and reloads page 0.
     */
    private void initChildrenLayout() {
        radioGroup.removeAllViews();

        int size = mChildrens.size();
        selectLayoutHeight(size);

        for (int i=0;i<size;i++){
            LayoutInflater mInflater = LayoutInflater.from(getActivityContext());
            RadioButton rb = (RadioButton) mInflater.inflate(
                    R.layout.item_home_select_radiobutton, radioGroup, false);
            final Children.Children_ children = mChildrens.get(i);
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mSelectedChild = children;
                        if (mUser == null || TextUtils.isEmpty(mUser.mClazz) || "0".equals(mUser.mClazz)) {
                        } else {
                            setHeadViewRightText();
                        }
                        close_selectlayout();
                        mContentView.showLoadingView();
                        currPage = 0;
                        pageNum = 10;
                        loadingLayout(PULLDOWN);
                    }
                }
            });
            rb.setText(mChildrens.get(i).userNickName);
            radioGroup.addView(rb);
        }
        headView.setEnabled(true);
    }

    /**
     * Gives the filter panel 50 dp per option for up to six options, then caps it at 300 dp. For
     * example, 4 options give 200 dp and 9 options give 300 dp. The height is written into the
     * existing LayoutParams object.
     */
    public void selectLayoutHeight(int size){
        ViewGroup.LayoutParams lp = home_select_layout.getLayoutParams();
        if (size<7){
            lp.height = Utils.dip2px(getActivityContext(), (float) Math.floor(size*50));
        }else {
            lp.height = Utils.dip2px(getActivityContext(), (float) Math.floor(300));
        }
    }

    /**
     * The create and join buttons both open ClassActivity, with extra-args-from set to 1 for
     * create and 2 for join. A tap on the backdrop closes the filter panel.
     */
    @Override
    public void onClick(View v) {
        if (v == createView || v == mJoinView) {
            Intent intent = new Intent(getActivityContext(), ClassActivity.class);
            if (v == createView) {
                intent.putExtra("extra-args-from", 1);
            } else {
                intent.putExtra("extra-args-from", 2);
            }
            intent.putExtra("extra-args-user", mCallback.getCurrentUser());
            startActivity(intent);
        }else if(v==llLayout){
            close_selectlayout();
        }
    }

    /**
     * Only slides the panel out when it is visible and neither animation is running, so a tap
     * during an animation does nothing.
     */
    private void close_selectlayout(){
        if (home_select_layout.getVisibility() == View.VISIBLE && slideInUnderneathAnim.isEnd && slideOutUnderneathAnim.isEnd ){
            slideOutUnderneathAnim.setDirection(3).animate();
            llLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoad() {
        // Loading more advances one page of the current page size and appends to the items
        // already loaded.
        currPage = currPage + 1;
        loadingLayout(PULLUP);
    }

    /**
     * Pull-down reload. When more than 10 items are already loaded, the page size is widened to
     * that count, so one page-0 request returns as many items as are shown. For example, 23 loaded
     * items give page 0 with size 23; 8 loaded items give size 10.
     */
    @Override
    public void onRefresh() {
        // Reads mUser, which is null until the first onFragmentResume has run.
        if (mUser.mRole==3){
            if ( teacherOriginList!=null&&teacherOriginList.size()> 10 ){
                pageNum = teacherOriginList.size();
            }else {
                pageNum = 10;
            }
        }else {
            if (stuparOriginList!=null&&stuparOriginList.size()>10){
                pageNum = stuparOriginList.size();
            }else {
                pageNum = 10;
            }
        }
        // Page 0 combined with PULLDOWN replaces the lists instead of appending to them.
        currPage = 0;
        loadingLayout(PULLDOWN);
    }

    /**
     * Opens the filter panel and its backdrop only when neither slide animation is running;
     * otherwise it defers to close_selectlayout.
     */
    @Override
    public void onRightViewClick(TextView view) {
        if (slideOutUnderneathAnim.isEnd && slideInUnderneathAnim.isEnd){
            slideInUnderneathAnim.setDirection(3).animate();
            llLayout.setVisibility(View.VISIBLE);
        }else{
            close_selectlayout();
        }
    }

    @Override
    public void onLeftViewClick(TextView headView) {

    }

    /**
     * Opens the tapped homework item. Positions index the grouped lists, so a row is found by its
     * group first and then its position within that group.
     */
    private class listViewOnItemListener implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
            // Saved so the next successful load can scroll back to this position.
            mLeavePos = childPosition;
            Intent intent = new Intent();
            // Resets a stored swap position to 0 in the app's preferences before the detail screen
            // opens.
            getActivity().getSharedPreferences("com.zendeza.cloud", Context.MODE_PRIVATE).edit()
                    .putInt("extra-args-swap-position", 0).apply();
            if (mRole == 3) {
                HomeTrack_Teacher.HomeTrack_Teacher_ homeTrack_teacher_ = teacherlist.get(groupPosition).get(childPosition);
                teacherIntent(homeTrack_teacher_, intent);
            } else {
                HomeTrack_StudentParent.HomeTrack_StudentParent_ mHomeTrack_studentParent_ = (HomeTrack_StudentParent.HomeTrack_StudentParent_) stuparlist.get(groupPosition).get(childPosition);
                studentOrParentIntent(mHomeTrack_studentParent_, intent);
            }

            // Returning false tells ExpandableListView that the click was not consumed.
            return false;
        }
    }

    // exercise type 1: message, 0: multimedia, 103: prepare report, others: paper
    private void studentOrParentIntent(HomeTrack_StudentParent.HomeTrack_StudentParent_ mHomeTrack_studentParent_, Intent intent) {
        // For students and parents, picks the target activity from exercise.type and fills in its
        // extras. Every branch ends by adding the user and the item's userID as the student id.
        int status = mHomeTrack_studentParent_.status;
        // Message homework gets the pen flag and a derived message status from isPenOrNews, along
        // with the user, assignment and exercise ids.
        if (mHomeTrack_studentParent_.exercise.type == 1) {
            isPenOrNews(mHomeTrack_studentParent_, intent);
            intent.putExtra("userID", mHomeTrack_studentParent_.userID);
            intent.putExtra("assignmentID", mHomeTrack_studentParent_.id);
            intent.putExtra("exerciseID", mHomeTrack_studentParent_.exerciseID);
            intent.setClass(getActivityContext(), MessageHomeworkActivity.class);
            intent.putExtra("assignmentID", mHomeTrack_studentParent_.id);
        } else if (mHomeTrack_studentParent_.exercise.type == 0) {
            intent.setClass(getActivityContext(), HomeworkActivity.class);
            intent.putExtra("homework_status", mHomeTrack_studentParent_.status);
            intent.putExtra("assignmentID", mHomeTrack_studentParent_.id);
        } else if (mHomeTrack_studentParent_.exercise.type == 103) {
            // Here the exercise id is sent under the "assignmentID" key, unlike the other
            // branches, which send the item id.
            intent.setClass(getActivityContext(), PrepareReportActivity.class);
            intent.putExtra("assignmentID", mHomeTrack_studentParent_.exerciseID);
            intent.putExtra("homework_status", mHomeTrack_studentParent_.status);
        } else {
            // For paper homework, a parent always gets the correction screen. A student gets it
            // only for status 3, 4 or 5, and otherwise gets the answering screen without a status.
            intent.putExtra("assignmentID", mHomeTrack_studentParent_.id);
            if (mRole == 5) {
                intent.putExtra("studentName", mHomeTrack_studentParent_.studentName);
                intent.setClass(getActivityContext(), PaperCorrectionActivity.class);
                intent.putExtra("exerciseID", mHomeTrack_studentParent_.exerciseID);
                intent.putExtra("homework_status", mHomeTrack_studentParent_.status);
            } else {
                if (status == 3 || status == 5 || status == 4) {
                    intent.setClass(getActivityContext(), PaperCorrectionActivity.class);
                    intent.putExtra("exerciseID", mHomeTrack_studentParent_.exerciseID);
                    intent.putExtra("homework_status", mHomeTrack_studentParent_.status);
                } else {
                    intent.setClass(getActivityContext(), PaperHomeworkActivity.class);
                    intent.putExtra("exerciseID", mHomeTrack_studentParent_.exerciseID);
                }
            }
        }
        // Common extras added after the branch, so every target receives the current user and the
        // student id.
        intent.putExtra("extra-args-user", mUser);
        intent.putExtra("extra-args-student-id", mHomeTrack_studentParent_.userID);
        startActivity(intent);
    }

    /**
     * Copies exercise.usePen into the intent and maps the item status to message_status: 1 or 2
     * give 1, 3 gives 2, 5 gives 3, and any other status gives 0 (for example 4 gives 0).
     */
    private void isPenOrNews(HomeTrack_StudentParent.HomeTrack_StudentParent_ mHomeTrack_studentParent_, Intent intent) {
        if (mHomeTrack_studentParent_.exercise.usePen) {
            intent.putExtra("usePen", true);
        } else {
            intent.putExtra("usePen", false);
        }
        int message_status = 0;
        if (mHomeTrack_studentParent_.status == 1 || mHomeTrack_studentParent_.status == 2) {
            message_status = 1;
        } else if (mHomeTrack_studentParent_.status == 3) {
            message_status = 2;
        } else if (mHomeTrack_studentParent_.status == 5) {
            message_status = 3;
        }
        intent.putExtra("message_status", message_status);
    }

    /**
     * For teachers, picks the target activity from the track's type, passes the whole track as
     * "teacher_track" except for message homework, and always sends the track id as "exerciseID".
     */
    private void teacherIntent(HomeTrack_Teacher.HomeTrack_Teacher_ homeTrack_teacher_, Intent intent) {
        if (homeTrack_teacher_.type == 1) {
            if (homeTrack_teacher_.usePen) {
                intent.putExtra("usePen", true);
            } else {
                intent.putExtra("usePen", false);
            }
            intent.setClass(getActivityContext(), MessageHomeworkActivity.class);
        } else if (homeTrack_teacher_.type == 0) {
            // A multimedia item with no questions and at least one video opens HomeworkActivity;
            // anything else opens the report. For example, 0 questions and 2 videos give
            // HomeworkActivity, while 3 questions give HomeReportActivity.
            if (homeTrack_teacher_.quesCount == 0 && homeTrack_teacher_.videoCount > 0) {
                intent.setClass(getActivityContext(), HomeworkActivity.class);
            } else {
                intent.setClass(getActivityContext(), HomeReportActivity.class);
            }
            intent.putExtra("teacher_track", homeTrack_teacher_);
        } else if (homeTrack_teacher_.type == 103) {
            intent.setClass(getActivityContext(),PrepareReportActivity.class);
            intent.putExtra("teacher_track", homeTrack_teacher_);
            intent.putExtra("isInHomeFragment",true);
        } else {
            intent.setClass(getActivityContext(), PaperCorrectionActivity.class);
            intent.putExtra("teacher_track", homeTrack_teacher_);
        }
        // The extras class loader is set to the one that loaded the user's class, and it is used
        // when the bundled extras are unpacked.
        intent.putExtra("extra-args-user", mUser);
        intent.setExtrasClassLoader(mUser.getClass().getClassLoader());
        intent.putExtra("exerciseID", homeTrack_teacher_.id);
        startActivity(intent);
    }

    /**
     * Shows the selected filter's name on the header's right button, or a generic label per role
     * when nothing is selected or the "all" entry is chosen (empty id, or a negative subject
     * code).
     */
    private void setHeadViewRightText() {
        if (mRole == 5) {
            if (mSelectedChild == null || TextUtils.isEmpty(mSelectedChild.id)) {
                headView.setRightText(R.string.homefragment_tv_child);
            } else {
                headView.setRightText(mSelectedChild.userNickName);
            }
        } else if (mRole == 2) {
            if (mSelectedSubject == null || mSelectedSubject.mCode < 0) {
                headView.setRightText(R.string.homefragment_tv_subject);
            } else {
                headView.setRightText(mSelectedSubject.mName);
            }
        } else if (mRole == 3) {
            if (mSelectedClazz == null || TextUtils.isEmpty(mSelectedClazz.mId)) {
                headView.setRightText(R.string.homefragment_tv_classes);
            } else {
                headView.setRightText(mSelectedClazz.mName);
            }
        }
    }

}
