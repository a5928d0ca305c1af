/*
 * Shows a paged list of exam papers for the host activity's subject and lets the user narrow it by
 * area, year, grade and type through one drop-down list that slides in under four header toggles.
 * onViewCreated wires the views and a single shared condition adapter, then initData requests the
 * first page and builds the four filter lists. Picking a drop-down item stores it in one of four
 * selected-item fields, resets paging and reloads. requestPapers reads those fields together with
 * currPage and pageNum, so refresh replaces the list while load-more appends the next page. The
 * host activity must implement Callback, which supplies subject, stage, grade and user id and
 * receives the chosen paper.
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
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.PapersEntity;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.PaperFragmentAdapter;
import com.zendeza.cloud.ui.adapters.PaperSelectConditionAdapter;
import com.zendeza.cloud.util.PaperErrUtils;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedLinearLayout;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.SwipeRefreshLayout;
import com.zendeza.cloud.widgets.SlideInUnderneathAnimation;
import com.zendeza.cloud.widgets.SlideOutUnderneathAnimation;
import com.zendeza.common.util.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for the filter toggles, the header buttons, the retry action and both
 * pull-to-refresh and load-more gestures.
 */
public class AssignmentsPaperFragment extends CloudFragment implements View.OnClickListener,
        HeadView.HeadLeftViewClickListener, ContentView.ContentListener,
        SwipeRefreshLayout.OnRefreshListener,
        SwipeRefreshLayout.OnLoadListener  , HeadView.HeadRightViewClickListener {
    public static final String TAG = "AssignmentsPaperFragment";
    private HeadView headView;
    private CheckedLinearLayout mAreaView;
    private CheckedLinearLayout mTypeView;
    private CheckedLinearLayout mGradeView;
    private CheckedLinearLayout mTimeView;
    private ContentView mContentView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private LinearLayout containerLayout;
    private ListView containerListView;
    private CheckedTextView mAreaeTextView;
    private CheckedTextView mGradeTextView;
    private CheckedTextView mTimeTextView;
    private CheckedTextView mTypeTextView;
    /**
     * Id and value given to the leading "all" item of every filter list; requestPapers also sends
     * them as parameters when a filter is unset.
     */
    public static final String FILTER_TYPE_ALL_ID = "0";
    public static final String FILTER_TYPE_ALL_VALUE = "0";

    private PaperSelectConditionAdapter mPaperSelectConditionAdapter;
    private PaperFragmentAdapter mPaperFragmentAdapter;
    private Request mRequestPapers;
    private Request mRequestProvince;
    private Request mRequestType;
    private SlideInUnderneathAnimation slideInUnderneathAnim;
    private SlideOutUnderneathAnimation slideOutUnderneathAnim;

    /**
     * Currently chosen item for each filter. Null means nothing is chosen yet, and requestPapers
     * then falls back to "0" or, for grade, the host's grade.
     */
    private PaperSelectConditionAdapter.CheckableListItem provinceItem;
    private PaperSelectConditionAdapter.CheckableListItem timeItem;
    private PaperSelectConditionAdapter.CheckableListItem gradeItem;
    private PaperSelectConditionAdapter.CheckableListItem typeItem;
    /**
     * Passed to requestPapers: PULLDOWN clears mExamses before adding the page, PULLUP appends to
     * what is already there.
     */
    private final int PULLDOWN = 1;
    private final int PULLUP = 2;
    /**
     * One-based page number sent with each paper request. onLoad increments it; refresh, filter
     * changes and the first load use page 1.
     */
    private long currPage = 1;   //默认加载的页面
    private long pageNum = 15;   //一次加载的数目

    /**
     * Backing lists for the drop-down. Each rebuild puts the "all" item at index 0, which the code
     * later relies on through get(0).
     */
    private List<PaperSelectConditionAdapter.CheckableListItem> areaList = Lists.newArrayList();
    private List<PaperSelectConditionAdapter.CheckableListItem> yearList = Lists.newArrayList();
    private List<PaperSelectConditionAdapter.CheckableListItem> gradeList = Lists.newArrayList();
    private List<PaperSelectConditionAdapter.CheckableListItem> typeList = Lists.newArrayList();
    /**
     * List handed to PaperFragmentAdapter. requestPapers changes it and then calls
     * notifyDataSetChanged, and list clicks read it by position.
     */
    private List<PapersEntity.Exams> mExamses = new ArrayList<PapersEntity.Exams>();
    /**
     * Grade names for the host's current stage, filled by initGrade from string-array resources.
     */
    private String []mGrade;

    /**
     * Contract the host activity must fulfil. It supplies the user, subject, stage and grade
     * context and receives the chosen paper or collection navigation.
     */
    public interface Callback {
        //获取从FragmentActivity中的值变量
        int getGrade();
        int getStage();
        int getSubject();
        void setChooseGrade(int grade);
        long getUserID();
        boolean getIsCollection();
        void setIsReadOnly(boolean isReadOnly);
        void setPaperId(String paperId);

        void setPaperName(String paperName);
        void setIsCollection(boolean isCollection);
        void showCollectionFragment(AssignmentsPaperFragment aCollectionFragment);
        void showPreviewPaper(AssignmentsPaperFragment assignmentsPaperFragment);
    }

    private Callback mCallback;
    public static AssignmentsPaperFragment newInstance() {
        return  new AssignmentsPaperFragment();
    }

    public AssignmentsPaperFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rejects a host that does not implement Callback at attach time, since every request and
        // click goes through mCallback.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the AssignmentsPaperFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assignments_paper, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);
        headView.setRightViewClickListener(this);

        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);
        mContentView.setEmptyView(R.layout.view_paper_empty);
        mSwipeRefreshLayout = findView(R.id.refreshLayout);
        mListView = findView(R.id.paper_list_view);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setOnLoadListener(this);

        mAreaView = findView(R.id.area);
        mAreaView.setOnClickListener(this);
        mTimeView = findView(R.id.time);
        mTimeView.setOnClickListener(this);
        mGradeView = findView(R.id.grade);
        mGradeView.setOnClickListener(this);
        mTypeView = findView(R.id.type);
        mTypeView.setOnClickListener(this);

        mAreaeTextView = findView(R.id.area_tv);
        mTimeTextView = findView(R.id.time_tv);
        mGradeTextView = findView(R.id.grade_tv);
        mTypeTextView = findView(R.id.type_tv);

        containerLayout = findView(R.id.container_layout);
        containerListView = findView(R.id.container_list);
        // A single adapter serves all four filters. onClick swaps in the matching list and a
        // selectFlag of 1 to 4, and itemChecked gets that flag back.
        mPaperSelectConditionAdapter = new PaperSelectConditionAdapter(getActivityContext());
        containerListView.setAdapter(mPaperSelectConditionAdapter);
        containerLayout.setOnClickListener(this);
        // Both animations move containerListView. Their isEnd flags are checked before the panel
        // is opened or closed, so a tap during a slide is ignored.
        slideOutUnderneathAnim = new SlideOutUnderneathAnimation(containerListView);
        slideInUnderneathAnim = new SlideInUnderneathAnimation(containerListView);

        mPaperFragmentAdapter = new PaperFragmentAdapter(getActivityContext(),mExamses);
         mListView.setAdapter(mPaperFragmentAdapter);
         // The clicked position indexes mExamses directly. Title and id are passed to the host
         // before it is asked to show the preview.
         mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 mCallback.setPaperName(mExamses.get(position).title);
                 mCallback.setPaperId(mExamses.get(position).id);
                 mCallback.showPreviewPaper(AssignmentsPaperFragment.this);
             }
         });

        // Runs when the user picks a drop-down item. It hides the panel, stores the item in the
        // field that matches selectFlag, and sets the toggle label to the item name, or back to
        // the default label when the item is null or "all". It then reloads page 1.
        mPaperSelectConditionAdapter.setCheckCallback(new PaperSelectConditionAdapter.PaperSelectConditionCallback() {
            @Override
            public void itemChecked(PaperSelectConditionAdapter.CheckableListItem checkableListItem, int selectFlag) {
                /**
                 1表示选中了地区，2表示选中了年份,3表示选中了年级,4表示选中了类型
                 */
                containerLayout.setVisibility(View.GONE);
                mAreaView.setChecked(false);
                mGradeView.setChecked(false);
                mTimeView.setChecked(false);
                if(selectFlag == 1){
                    provinceItem = checkableListItem;
                    if(checkableListItem != null && !TextUtils.isEmpty(checkableListItem.id)  && !checkableListItem.id.equals(FILTER_TYPE_ALL_ID)){
                        mAreaeTextView.setText(checkableListItem.name);
                    }else {
                        mAreaeTextView.setText(getString(R.string.assignment_paper_location));
                    }
                }else if(selectFlag == 2){
                    timeItem = checkableListItem;
                    if(checkableListItem != null && !TextUtils.isEmpty(checkableListItem.id) && !checkableListItem.id.equals(FILTER_TYPE_ALL_ID) ){
                        mTimeTextView.setText(checkableListItem.name);
                    }else {
                        mTimeTextView.setText(getString(R.string.assignment_paper_time));
                    }
                }else if(selectFlag == 3){
                    gradeItem = checkableListItem;
                    if(checkableListItem != null && !TextUtils.isEmpty(checkableListItem.id)  && !checkableListItem.id.equals(FILTER_TYPE_ALL_ID)){
                        mGradeTextView.setText(checkableListItem.name);
                    }else {
                        mGradeTextView.setText(getString(R.string.assignment_paper_grade));
                    }
                    // A new grade is reported to the host and the type list is fetched again for
                    // it. Type goes back to its default label and to null, so the reload below
                    // sends type "0" until requestType's response sets typeItem to the "all" item.
                    mCallback.setChooseGrade(Integer.parseInt(gradeItem.id));
                    requestType(gradeItem);
                    mTypeTextView.setText(getString(R.string.assignment_paper_type));
                    typeItem = null;
                }else if(selectFlag == 4){
                    typeItem = checkableListItem;
                    if(checkableListItem != null && !TextUtils.isEmpty(checkableListItem.id) && !checkableListItem.id.equals(FILTER_TYPE_ALL_ID)){
                        mTypeTextView.setText(checkableListItem.name);
                    }else {
                        mTypeTextView.setText(getString(R.string.assignment_paper_type));
                    }
                }
                // The literal 1 equals PULLDOWN, so the filtered result replaces the old list
                // instead of being appended to it.
                currPage = 1;
                mContentView.showLoadingView();
                requestPapers(1);
            }
        });
        initData(PULLDOWN);
    }

    /**
     *  下拉刷新,初始化按向下拉刷新的方式请求数据
     */
private void initData(int pullFlag) {
        mContentView.showLoadingView();
        requestPapers(pullFlag);
        requestProvince();
        initGrade();
        initYearDate();
        requestType(gradeItem);
}

    // 试题筛选列表获取
    private void requestPapers(final int pullFlag) {
        // Every parameter starts as "0" and is overridden only when the matching selected item has
        // a non-empty field.
        String areaValue = FILTER_TYPE_ALL_VALUE; //地区参数
        String gradeId = FILTER_TYPE_ALL_ID;      //年级参数
        String applicationId = FILTER_TYPE_ALL_ID; //适用年限参数
        String questionTypeId = FILTER_TYPE_ALL_ID;  //类型参数


        // Only one paper request is kept in flight. Cancelling the previous one stops an older
        // page or an older filter set from landing after the new one.
        if(mRequestPapers != null){
            mRequestPapers.cancel();
        }

        // Area is the only filter sent by its value field, which requestProvince fills from the
        // province "code". The other three filters send the item id.
        if (provinceItem != null) {
            if (!TextUtils.isEmpty(provinceItem.value)) {
                areaValue = provinceItem.value;
            }
        } else {
            areaValue = FILTER_TYPE_ALL_ID;
        }

        if (gradeItem != null) {
            if (!TextUtils.isEmpty(gradeItem.id)) {
                gradeId = gradeItem.id;
            }
        } else {
            // Unlike the other filters, an unset grade does not mean "all". It sends the host's
            // current grade.
            gradeId = String.valueOf(mCallback.getGrade());
        }

        if (timeItem != null) {
            if (!TextUtils.isEmpty(timeItem.id)) {
                applicationId = timeItem.id;
            }
        } else {
            applicationId = FILTER_TYPE_ALL_ID;
        }

        if (typeItem != null) {
            if (!TextUtils.isEmpty(typeItem.id)) {
                questionTypeId = typeItem.id;
            }
        } else {
            questionTypeId = FILTER_TYPE_ALL_ID;
        }
        String uid = String.valueOf(mCallback.getUserID());
        // The request is stored in mRequestPapers before it is queued, so a later call,
        // onErrorResponse or onFragmentPause can cancel it.
        Requests.add(mRequestPapers = Requests.getInstance().getPapers(uid,String.valueOf(mCallback.getSubject())
                , gradeId, areaValue, applicationId, questionTypeId,currPage ,pageNum,new Response.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Codes 1 and 2 both count as success. Code 2 also shows the server message as a
                // toast for 3500 ms.
                int code = response.optInt("code");
                if (code == 1 || code == 2) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    PapersEntity papersEntity = Utils.jsonToolGetObject(response.toString(), PapersEntity.class);
                    // With a non-empty page, a refresh clears the list first. Each exam whose id
                    // PaperErrUtils.isNeedDel flags is skipped, and the rest are added in server
                    // order.
                    if (papersEntity != null && papersEntity.exams != null && papersEntity.exams.size() > 0) {
                        if (pullFlag == PULLDOWN) {
                            mExamses.clear();
                        }
                        boolean isNeedDel = false;
                        for (PapersEntity.Exams exams : papersEntity.exams) {
                            isNeedDel = PaperErrUtils.isNeedDel(exams.id);
                            if (!isNeedDel) {
                                mExamses.add(exams);
                            }
                        }
                        // A non-empty page sets the footer back to the loading text, so the list
                        // can ask for more.
                        mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_loading));
                    } else {
                        if (pullFlag == PULLDOWN) {
                            mExamses.clear();
                        }else {
                            mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_no_more));
                        }
                    }
                    mPaperFragmentAdapter.notifyDataSetChanged();
                    // The empty view is chosen from the whole list after merging, not from this
                    // page alone, so an empty load-more page still shows content.
                    if(mExamses.size() == 0){
                        mContentView.showEmptyView();
                    }else {
                        mContentView.showContentView();
                    }
                } else {
                    // Any other code shows the server message if there is one, then goes through
                    // onErrorResponse(null), which shows the error view.
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                }
                // Runs after either code branch of onResponse and clears both the refresh and
                // load-more indicators.
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setLoading(false);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Cancels its own request, switches to the error view and passes the error, the
                // activity and LoginActivity to onNetWorkError.
                if (mRequestPapers != null) {
                    mRequestPapers.cancel();
                }
                mContentView.showErrorView();
                onNetWorkError(error,getActivity(),LoginActivity.class);
            }
        }));
    }

    //根据选中的年级获取类型
    private void requestType(PaperSelectConditionAdapter.CheckableListItem gradeId) {
        if(mRequestType != null){
            mRequestType.cancel();
        }
        String gradeStr = null;
        if(gradeId != null) {
            if(!TextUtils.isEmpty(gradeId.id) && !gradeId.id.equals(FILTER_TYPE_ALL_ID)){
                gradeStr = gradeId.id;
            }else {
                gradeStr = String.valueOf(mCallback.getGrade());
            }

        }else {
            gradeStr = String.valueOf(mCallback.getGrade());
        }
        Requests.add(mRequestType = Requests.getInstance().getPaperType(String.valueOf(mCallback.getSubject()),gradeStr,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        if (code == 1 || code == 2) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            // Rebuilds the type list with "all" first. Each entry's "code" becomes
                            // the item id, and the value stays empty.
                            if(typeList != null)
                                typeList.clear();
                            else
                                typeList = new ArrayList<PaperSelectConditionAdapter.CheckableListItem>();
                            PaperSelectConditionAdapter.CheckableListItem itemall = new PaperSelectConditionAdapter.CheckableListItem(FILTER_TYPE_ALL_ID, getResources().getString(R.string.assignment_paper_all),FILTER_TYPE_ALL_VALUE);
                            typeList.add(itemall);
                            JSONArray types = response.optJSONArray("types");
                            for (int i=0;i<types.length();i++){
                                JSONObject object = types.optJSONObject(i);
                                String id = object.optString("code");
                                String name = object.optString("name");
                                PaperSelectConditionAdapter.CheckableListItem item = new PaperSelectConditionAdapter.CheckableListItem(id,name,"");
                                typeList.add(item);
                            }
                            // Each successful type load resets the type filter to "all". The check
                            // mark is set on the shared adapter, whichever list it is showing at
                            // the time.
                            typeItem = itemall;
                            mPaperSelectConditionAdapter.setCheckedItemId(typeList.get(0).id);
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mRequestType != null) {
                            mRequestType.cancel();
                        }
                        onNetWorkError(error,getActivity(),LoginActivity.class);
                    }
                }));
    }

    /*
     *处理年份列表的获取
     */
    private void initYearDate() {
        if(yearList != null){
            yearList.clear();
        }else {
            yearList = new ArrayList<PaperSelectConditionAdapter.CheckableListItem> ();
        }
        int year = Calendar.getInstance().get(Calendar.YEAR);
        PaperSelectConditionAdapter.CheckableListItem itemall = new PaperSelectConditionAdapter.CheckableListItem(FILTER_TYPE_ALL_ID, getResources().getString(R.string.assignment_paper_all),FILTER_TYPE_ALL_VALUE);
        yearList.add(itemall);
        if(Utils.isOldSubject(String.valueOf(mCallback.getSubject()))){
            for (int i=year;(i>(year-5)) && (i<=year);i--){
               PaperSelectConditionAdapter.CheckableListItem item = new PaperSelectConditionAdapter.CheckableListItem(String.valueOf(i), String.valueOf(i)+"年","");
               yearList.add(item);
            }
            // Reads the last year added by the loop, which is Y-4, and subtracts one to get the id
            // of the "others" item.
            PaperSelectConditionAdapter.CheckableListItem itemother = new PaperSelectConditionAdapter.CheckableListItem(String.valueOf(Integer.valueOf(yearList.get(yearList.size() - 1).id) -1), getResources().getString(R.string.others),"");
            yearList.add(itemother);

        }else {
            for (int i=year;i>2008;i--){
               PaperSelectConditionAdapter.CheckableListItem item = new PaperSelectConditionAdapter.CheckableListItem(String.valueOf(i), String.valueOf(i)+"年","");
               yearList.add(item);
            }
        }
        // Resets the year filter to "all", so requestPapers sends applicationId "0".
        timeItem = itemall;
        mPaperSelectConditionAdapter.setCheckedItemId(yearList.get(0).id);
    }

    /*
     *处理年级列表的获取
     */
    private void initGrade() {
        int defaultGrad = 0;
        int stage = mCallback.getStage();
        if (stage == 1) {
            mGrade = getActivityContext().getResources().getStringArray(R.array.primary_grade_second);
            defaultGrad = mCallback.getGrade();
        } else if (stage == 2) {
            if (Utils.isOldSubject(String.valueOf(mCallback.getSubject()))) {
                mGrade = getActivityContext().getResources().getStringArray(R.array.junior_grade);
            } else {
                mGrade = getActivityContext().getResources().getStringArray(R.array.junior_grade_new);
            }
            defaultGrad = mCallback.getGrade() - getActivityContext().getResources().getStringArray(R.array.primary_grade_second).length;
        } else if (stage == 3) {
            mGrade = getActivityContext().getResources().getStringArray(R.array.senior_grade);
            defaultGrad = mCallback.getGrade() - getActivityContext().getResources().getStringArray(R.array.primary_grade_second).length
                    - getActivityContext().getResources().getStringArray(R.array.junior_grade).length;
        }

        if(gradeList != null){
            gradeList.clear();
        }else {
            gradeList = new ArrayList<PaperSelectConditionAdapter.CheckableListItem> ();
        }
        PaperSelectConditionAdapter.CheckableListItem itemall = new PaperSelectConditionAdapter.CheckableListItem(FILTER_TYPE_ALL_ID, getResources().getString(R.string.assignment_paper_all),FILTER_TYPE_ALL_VALUE);
        gradeList.add(itemall);
        for (int i=0;i<mGrade.length;i++){
            String id = "";
            String name = mGrade[i];
            // An item's id is the one-based position of its name in Utils.gradeStrSecond. When no
            // name matches, the id stays empty.
            for (int j = 0; j < Utils.gradeStrSecond.length; j++) {
                if (name.equals(Utils.gradeStrSecond[j])) {
                    id = String.valueOf(j+1);
                    break;
                }
            }
            PaperSelectConditionAdapter.CheckableListItem item = new PaperSelectConditionAdapter.CheckableListItem(id, name,"");
            gradeList.add(item);
        }
        // A computed index outside gradeList falls back to 0, the "all" item.
        if(defaultGrad < 0 || defaultGrad >= gradeList.size()){
            defaultGrad = 0;
        }
        gradeItem = gradeList.get(defaultGrad);
        // The grade label shows the default grade name at once, while the other labels keep their
        // placeholder text until the user picks something.
        mGradeTextView.setText(gradeItem.name);
        mPaperSelectConditionAdapter.setCheckedItemId(gradeItem.id);
    }

    /*
     * 向服务器请求可用的地区列表
     */
    private void requestProvince() {
        if(mRequestProvince != null){
            mRequestProvince.cancel();
        }
        Requests.add(mRequestProvince = Requests.getInstance().getProvinces(false, new Response.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == 1 || code == 2) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    JSONArray datas = response.optJSONArray("data");
                    if(areaList != null){
                        areaList.clear();
                    }else {
                        areaList = new ArrayList<PaperSelectConditionAdapter.CheckableListItem> ();
                    }
                    // Any exception inside this block, for example a missing data array, is
                    // caught. Items added before it remain, and provinceItem then keeps its
                    // previous value.
                    try {
                        PaperSelectConditionAdapter.CheckableListItem itemall = new PaperSelectConditionAdapter.CheckableListItem(FILTER_TYPE_ALL_ID, getResources().getString(R.string.assignment_paper_all),FILTER_TYPE_ALL_VALUE);
                        areaList.add(itemall);
                        for (int i=0;i<datas.length();i++){
                            JSONObject data = datas.getJSONObject(i);
                            String id = data.optString("id");
                            String name = data.optString("name");
                            String value = data.optString("code");
                            PaperSelectConditionAdapter.CheckableListItem item = new PaperSelectConditionAdapter.CheckableListItem(id, name,value);
                            areaList.add(item);
                        }
                        provinceItem = itemall;
                    }catch (Exception e){
                    }
                    // Marks the "all" item as checked on the shared adapter, whichever list it is
                    // showing at the time.
                    mPaperSelectConditionAdapter.setCheckedItemId(areaList.get(0).id);
                } else {
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (mRequestProvince != null) {
                    mRequestProvince.cancel();
                }
                onNetWorkError(error,getActivity(),LoginActivity.class);
            }
        }));
    }

    @Override
    public void onErrorClick(View view) {
        mContentView.showLoadingView();
        initData(PULLDOWN);
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    public void onRightViewClick(TextView view) {
        mCallback.setIsCollection(true);
        mCallback.setIsReadOnly(false);
        mCallback.showCollectionFragment(AssignmentsPaperFragment.this);
    }

    @Override
    public void onClick(View v) {
        // A tap on the panel backdrop closes the panel and unchecks every toggle, but only when
        // the panel is visible and neither animation is running.
        if(v == containerLayout){
            if(containerLayout.getVisibility() == View.VISIBLE && slideInUnderneathAnim.isEnd && slideOutUnderneathAnim.isEnd) {
                slideOutUnderneathAnim.setDirection(3).animate();
                containerLayout.setVisibility(View.GONE);
                mTimeView.setChecked(false);
                mGradeView.setChecked(false);
                mTypeView.setChecked(false);
                mAreaView.setChecked(false);
            }
        }else if(v == mAreaView){
            mTimeView.setChecked(false);
            mGradeView.setChecked(false);
            mTypeView.setChecked(false);
            mPaperSelectConditionAdapter.setItemList(areaList,1);
            if(provinceItem != null) {
                mPaperSelectConditionAdapter.setCheckedItemId(provinceItem.id);
            }
            selectLayoutHeight(areaList.size());
            displayContainerLayout(v);
        }else if(v == mTimeView){
            mAreaView.setChecked(false);
            mGradeView.setChecked(false);
            mTypeView.setChecked(false);
            mPaperSelectConditionAdapter.setItemList(yearList,2);
            if(timeItem != null){
                mPaperSelectConditionAdapter.setCheckedItemId(timeItem.id);
            }
            selectLayoutHeight(yearList.size());
            displayContainerLayout(v);

        }else if(v == mGradeView){
            mTimeView.setChecked(false);
            mAreaView.setChecked(false);
            mTypeView.setChecked(false);
            mPaperSelectConditionAdapter.setItemList(gradeList,3);
            if(gradeItem != null)
                mPaperSelectConditionAdapter.setCheckedItemId(gradeItem.id);
            selectLayoutHeight(gradeList.size());
            displayContainerLayout(v);

        }else if(v == mTypeView){
            mTimeView.setChecked(false);
            mGradeView.setChecked(false);
            mAreaView.setChecked(false);
            mPaperSelectConditionAdapter.setItemList(typeList,4);
            if(typeItem != null){
                mPaperSelectConditionAdapter.setCheckedItemId(typeItem.id);
            }
            selectLayoutHeight(typeList.size());
            displayContainerLayout(v);
        }
    }

    /**
     * The list gets 48 dp per item, up to six items. Seven or more are capped at 336 dp, which is
     * seven rows, and the rest scroll. For example, 4 items give 192 dp.
     */
    public  void selectLayoutHeight(int size){
        ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) containerListView.getLayoutParams();
        if(size < 7){
            lp.height = Utils.dip2px(getActivityContext(),(float)Math.floor(size*48));
        }else {
            lp.height = Utils.dip2px(getActivityContext(), (float) Math.floor(336));
        }
    }

    /**
     * Any open panel is hidden first, then the toggle's checked state flips. Tapping the same
     * toggle twice therefore closes the panel. It reopens with a slide-in only when the toggle is
     * now checked and no animation is running; otherwise the toggle flips without showing the
     * panel.
     */
    private void displayContainerLayout(View v){
        if(containerLayout.getVisibility() == View.VISIBLE) {
            containerLayout.setVisibility(View.GONE);
        }

        CheckedLinearLayout view = (CheckedLinearLayout) v;
        view.setChecked(!view.isChecked());
        if (view.isChecked() && slideOutUnderneathAnim.isEnd && slideInUnderneathAnim.isEnd) {
            containerLayout.setVisibility(View.VISIBLE);
            slideInUnderneathAnim.setDirection(3).animate();
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }
    @Override
    public void onFragmentPause() {
        super.onStop();
        mCallback.setIsCollection(false);
        if(mRequestPapers != null)
            mRequestPapers.cancel();
        if(mRequestProvince != null)
            mRequestProvince.cancel();
        if(mRequestType != null)
            mRequestType.cancel();
    }
    @Override
    public void onLoad() {
        currPage++;
        requestPapers(PULLUP);
    }
    @Override
    public void onRefresh() {
        currPage = 1;
        requestPapers(PULLDOWN);
    }
}
