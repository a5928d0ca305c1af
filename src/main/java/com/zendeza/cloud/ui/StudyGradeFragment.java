/*
 * Shows the grades of the currently chosen textbook version as a list and hands the user's pick
 * back to the host activity. When onFragmentResume runs, it uses the book tree cached by the host,
 * or fetches the tree for the host's subject code and caches it through setBookTree.
 * initBookTreeView finds the book whose id matches the host's textbook version, puts that book's
 * name in the material label and copies its grades into the list. Tapping a grade checks it,
 * stores its id and name in the host and asks the host for the chapter selection screen. The
 * modify link clears the stored textbook and returns to the version tree.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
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
import com.zendeza.cloud.model.BookTree;
import com.zendeza.cloud.model.Grade;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.ClassesAdapter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Lists;

import java.util.List;

import org.json.JSONObject;

public class StudyGradeFragment extends CloudFragment implements View.OnClickListener,
        HeadView.HeadLeftViewClickListener {

    /**
     * Used in the onAttach error message to name the interface the host activity is missing.
     */
    public static final String TAG = StudyGradeFragment.class.getSimpleName();

    /*版本材料名称*/
    private TextView mMaterialNameView;
    /*修改*/
    private TextView mModifyView;
    /**
     * 头布局
     */
    private HeadView mHeadView;
    /*年级列表*/
    private ListView mListView;
    /*年级list*/
    private List<Grade> mGrades = Lists.newArrayList();
    /*年级list填充适配器*/
    private ClassesAdapter mAdapter;
    /*获取教材树请求*/
    private Request mGetVersionRequest;
    /*回调函数*/
    public interface Callback {
        /**
         * Requested by both branches of onClick, after the modify branch has cleared the stored
         * textbook.
         */
        public void showStudySectionTreeFragment(StudyGradeFragment fragment);
        /**
         * Requested after a grade row is tapped, once its id and name are already stored in the
         * host.
         */
        public void showSelfStudySelectChapterFragment(StudyGradeFragment fragment);
        public void showStudyCardFragment(StudyGradeFragment fragment);
        public String getSubjectCode();
        /**
         * Id of the chosen version; initBookTreeView calls equals on it, so it must not be null
         * once a tree is shown.
         */
        public String getTextbookVersion();
        /**
         * Id of the grade chosen earlier, passed to the adapter so that row can show as selected.
         */
        public String getTextbook();
        public String getSectionId();
        /**
         * Read on each resume; a non-null tree lets the fragment build the list without a network
         * request.
         */
        public BookTree getBookTree();
        /**
         * Filled only after a response has been parsed and shown, so a failed parse leaves the
         * cache empty and the next resume asks again.
         */
        public void setBookTree(BookTree bookTree);
        public void setTextbook(String textbook);
        public void setTextbookName(String textbookName);
    }

    /**
     * Assigned in onAttach, before any view callback below runs.
     */
    private Callback mCallback;

    /**
     * Takes no arguments, because every value the screen needs is read from the host through
     * Callback.
     */
    public static StudyGradeFragment newInstance() {
        StudyGradeFragment fragment = new StudyGradeFragment();
        return fragment;
    }

    public StudyGradeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host that does not implement Callback makes attaching fail at once with
        // IllegalArgumentException, instead of failing later on a null callback.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The container activity should implement the " + "" +
                    TAG + "#" + Callback.class.getSimpleName() + ".");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_study_grade, container, false);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);
        //版本材料名称
        mMaterialNameView = (TextView) view.findViewById(R.id.tv_material);
        //修改按钮
        mModifyView = (TextView) view.findViewById(R.id.tv_modify);
        mModifyView.setOnClickListener(this);

        mListView = findView(R.id.list_view);

        // The adapter gets the same list object that initBookTreeView later clears and refills
        // before calling setGrades.
        mAdapter = new ClassesAdapter(getActivity(), mGrades);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unchecks every grade in mGrades, then checks the tapped row of the adapter's
                // data, so one grade is shown as chosen.
                if(mCallback != null) {
                    for (Grade grade : mGrades) {
                        grade.setCheck(false);
                    }
                    mAdapter.mData.get(position).setCheck(true);
                    mAdapter.setSelectTextBook(mAdapter.mData.get(position).getId());
                    mAdapter.notifyDataSetChanged();
                    // Name and id go to the host before the navigation call, so the chapter screen
                    // can read them when it appears.
                    mCallback.setTextbookName(mAdapter.mData.get(position).getName());
                    mCallback.setTextbook(mAdapter.mData.get(position).getId());
                    mCallback.showSelfStudySelectChapterFragment(StudyGradeFragment.this);
                }
            }
        });
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // A cached tree is reused; otherwise a request is sent and the list is filled when its
        // response arrives.
        if (mCallback.getBookTree() != null) {
            initBookTreeView(mCallback.getBookTree());
        } else {
            requestBookTree();
        }
    }

    /**
     * Copies the grades of one book into mGrades. For example, with books "3" and "5" and a stored
     * version "5", only book 5's grades are copied, and the break stops at that first match. If no
     * book matches, the list ends empty and the material label keeps its old text.
     */
    private void initBookTreeView(BookTree mBookTree) {
        String textbookversionId = mCallback.getTextbookVersion();

        if (mGrades != null) {
            // Clearing instead of replacing keeps the list object that was handed to
            // ClassesAdapter's constructor.
            mGrades.clear();
        } else {
            mGrades = Lists.newArrayList();
        }

        for (int i = 0; i < mBookTree.books.size(); i++) {
            if(!textbookversionId.equals(mBookTree.books.get(i).id)) {
                continue;
            }
            mMaterialNameView.setText(mBookTree.books.get(i).name);
            for (int j = 0; j < mBookTree.books.get(i).grades.size(); j++) {
                // Each grade keeps the tree's ID, Name and Seq and starts unchecked; the stored
                // textbook id passed below marks the earlier choice.
                Grade grade = new Grade(mBookTree.books.get(i).grades.get(j).ID,
                        mBookTree.books.get(i).grades.get(j).Name, mBookTree.books.get(i).grades.get(j).Seq,
                        false);
                mGrades.add(grade);
            }
            break;
        }

        mAdapter.setSelectTextBook(mCallback.getTextbook());
        mAdapter.setGrades(mGrades);
    }

    /**
     * Cancels any earlier request still pending, so only the latest response fills the list. The
     * subject code must be a decimal integer string, or parseInt throws before any request is
     * made.
     */
    private void requestBookTree() {

        if (mGetVersionRequest != null) {
            mGetVersionRequest.cancel();
        }

        mGetVersionRequest = Requests.getInstance().getBookTree(
                Integer.parseInt(mCallback.getSubjectCode()),
                new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Also reached with a null error from the response branch below, when the
                        // code is neither 1 nor 2.
                        mGetVersionRequest.cancel();

                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {

                        int code = response.optInt("code");
                        // Codes 1 and 2 both parse and show the tree; code 2 also shows the
                        // server's msg first.
                        if (code == 1 || code == 2) {
                            if(code == 2){
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg,
                                        3500).show();
                            }
                            BookTree mBookTree;
                            try{
                                mBookTree = Utils.jsonToolGetObject(response.toString(),
                                        BookTree.class);
                                // The view is built before the tree is cached, so an exception in
                                // either parsing or building skips setBookTree.
                                initBookTreeView(mBookTree);
                                mCallback.setBookTree(mBookTree);
                            }catch (Exception e){
                                // The toast is skipped when there is no activity context, for
                                // example if the response arrives after the fragment has left its
                                // activity.
                                if(getActivityContext() != null){
                                    String error = getString(R.string.get_textbook_failed);
                                    // With debug enabled, the exception message is appended to the
                                    // localized failure text.
                                    if(Requests.DEBUG_ENABLED){
                                        error = error + " " + e.getMessage();
                                    }
                                    CloudToast.create(getActivityContext(), error,
                                            3500).show();
                                }
                            }

                        }else {
                            String msg = response.optString("msg");
                            // An empty msg shows no toast, but the error path still runs.
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg,
                                        3500).show();
                            }
                            onErrorResponse(null);
                        }
                    }

                });
        // The request only goes out once it has been added to the shared queue.
        Requests.add(mGetVersionRequest);
    }
    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }

    @Override
    public void onClick(View v) {
       // Both branches go back to the version tree. The modify branch first clears the textbook
       // name and id, so no grade stays chosen.
       int id=v.getId();
        if (id==R.id.ll_back) {
            mCallback.showStudySectionTreeFragment(this);
        }else if (id==R.id.tv_modify) {
            mCallback.setTextbookName("");
            mCallback.setTextbook("");
            mCallback.showStudySectionTreeFragment(this);
       }else if (mModifyView==v){
            mCallback.setTextbookName("");
            mCallback.setTextbook("");
            mCallback.showStudySectionTreeFragment(this);
       }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onLeftViewClick(TextView view) {
        // The header's left button takes the same path as a back press.
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Hands the back press to the base class's activity back handling and reports it as
        // handled.
        super.onActivityBackPressed();
        return true;
    }
}
