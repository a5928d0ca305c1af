/*
 * Lists the textbook versions for the host's subject as a tree, and records the version the user
 * picks. When onFragmentResume runs, the book tree comes from the host's cache or is fetched for
 * the subject code and then cached through setBookTree. initBookTreeView turns each book into a
 * top-level FileBean and hands the list to StudySectionTreeAdapter. Clicking a node checks it,
 * stores its id and name as the version in the host, clears the stored textbook, and asks the host
 * to show the grade screen.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.BookTree;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.StudySectionTreeAdapter;
import com.zendeza.cloud.util.DensityUtils;
import com.zendeza.cloud.util.ScreenUtil;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.widgets.tree.Node;
import com.zendeza.cloud.widgets.tree.TreeListViewAdapter;
import com.zendeza.cloud.view.tree.bean.FileBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StudySectionTreeFragment extends CloudFragment implements View.OnClickListener,
        HeadView.HeadLeftViewClickListener {

    public static final String TAG = StudySectionTreeFragment.class.getSimpleName();

    /**
     * Public and static so other classes can read it; it stays 0 until init has run, and then
     * holds 45dp converted to pixels for the current screen scale.
     */
    public static int ITEM_HEIGHT;
    /**
     * 头布局
     */
    private HeadView mHeadView;
    /*教材版本数据*/
    private List<FileBean> mSectionDatas = new ArrayList<>();
    /*教材版本列表*/
    private ListView mListViewTree;
    private int mDefaultPosition;
    private StudySectionTreeAdapter mAdapter;
    /*获取教材树请求*/
    private Request mGetVersionRequest;
    /*回调函数*/
    public interface Callback {
        /**
         * Requested after a version node is clicked, once the version id and name are stored and
         * the textbook is cleared.
         */
        public void showStudyGradeFragment(StudySectionTreeFragment fragment);
        /**
         * Requested when the title view is clicked.
         */
        public void showStudyBookVersionFragment(StudySectionTreeFragment fragment);
        public String getSubjectCode();
        /**
         * Previously chosen version id, passed to the adapter so that node can show as checked.
         */
        public String getTextbookVersion();
        /**
         * A non-null tree lets a resume build the list without a network request.
         */
        public BookTree getBookTree();
        /**
         * Filled only after a response has been parsed and the list built.
         */
        public void setBookTree(BookTree bookTree);
        public void setTextbookVersion(String textbookVersion);
        public void setTextbookVersionName(String textbookVersionName);
        public void setTextbookName(String textbookName);
        public void setTextbook(String textbook);
        public void setSectionId(String sectionId);
    }

    /**
     * Assigned in onAttach, before any view callback below runs.
     */
    private Callback mCallback;

    public static StudySectionTreeFragment newInstance() {
        StudySectionTreeFragment fragment = new StudySectionTreeFragment();
        return fragment;
    }

    public StudySectionTreeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host that does not implement Callback makes attaching fail immediately with
        // IllegalArgumentException.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The container activity should implement the " + "" +
                    TAG + "#" + Callback.class.getSimpleName() + ".");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_study_section_tree, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must run first, because initBookTreeView later needs the adapter it creates.
        init(view);
        resumeFragment();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        // A cached tree is reused; otherwise the list fills when the request's response arrives.
        if (mCallback.getBookTree() != null) {
            initBookTreeView(mCallback.getBookTree());
        } else {
            requestBookTree();
        }
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }

    private void init(View view) {
        // Computed on every init, so the value follows the current ScreenUtil.scale.
        ITEM_HEIGHT = DensityUtils.dp2px(45.0F, ScreenUtil.scale);
        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);

        mListViewTree = (ListView) view.findViewById(R.id.lv_tree);
        // If the adapter constructor throws, the stack trace is printed, mAdapter stays null and
        // the list view gets no adapter.
        try {
            mAdapter = new StudySectionTreeAdapter<FileBean>(mListViewTree,
                    getActivity(), mSectionDatas, 0);
            mAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
                @Override
                public void onClick(Node node, int position) {
                    // Unchecks every node and then checks the clicked one, so one version is shown
                    // as chosen.
                    List<Node> mNodes = mAdapter.getNodes();

                    for (Node node1 : mNodes) {
                        node1.setCheck(false);
                    }
                    node.setCheck(true);
                    mAdapter.setTextbookVersion(String.valueOf(node.getId()));
                    mAdapter.notifyDataSetChanged();

                    // The textbook name and id are cleared along with the new version, so the
                    // grade screen starts with no grade chosen from a different version.
                    mCallback.setTextbookVersion(String.valueOf(node.getId()));
                    mCallback.setTextbookVersionName(String.valueOf(node.getName()));
                    mCallback.setTextbookName("");
                    mCallback.setTextbook("");

                    mCallback.showStudyGradeFragment(StudySectionTreeFragment.this);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        mListViewTree.setAdapter(mAdapter);
    }

    /**
     * Each book becomes a FileBean with its id parsed as an int and parent 0, so all books sit at
     * the top level. For example, a book with id "12" and name "Math" becomes FileBean(12, 0,
     * "Math", "", 0). A non-numeric id throws NumberFormatException.
     */
    private void initBookTreeView(BookTree mBookTree) {
        if (mSectionDatas != null) {
            mSectionDatas.clear();
        } else {
            mSectionDatas = new ArrayList<>();
        }
        for (int i = 0; i < mBookTree.books.size(); i++) {
            mSectionDatas.add(new FileBean(Integer.parseInt(mBookTree.books.get(i).id), 0,
                    mBookTree.books.get(i).name, "", 0));
        }
        // The stored version is set before setNode, so the adapter can mark the earlier choice.
        mAdapter.setTextbookVersion(mCallback.getTextbookVersion());
        mAdapter.setNode(mSectionDatas);
    }

    private void requestBookTree() {

        // Cancels any earlier request still pending, so only the latest response fills the tree.
        if (mGetVersionRequest != null) {
            mGetVersionRequest.cancel();
        }

        // The subject code must parse as an int, or this throws before any request is made.
        mGetVersionRequest = Requests.getInstance().getBookTree(
                Integer.parseInt(mCallback.getSubjectCode()),
                new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mGetVersionRequest.cancel();

                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {

                        int code = response.optInt("code");
                        // Codes 1 and 2 both parse the tree; code 2 also shows the server's msg.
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
                                // The list is built before the tree is cached, so an exception
                                // skips setBookTree and the next resume fetches again.
                                initBookTreeView(mBookTree);
                                mCallback.setBookTree(mBookTree);
                            }catch (Exception e){
                                // The toast is shown only while an activity context exists.
                                if(getActivityContext() != null){
                                    String error = getString(R.string.get_textbook_failed);
                                    if(Requests.DEBUG_ENABLED){
                                        error = error + " " + e.getMessage();
                                    }
                                    CloudToast.create(getActivityContext(), error,
                                            3500).show();
                                }
                            }

                        }else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg,3500).show();
                            }
                            // Passing null sends an error with no VolleyError to onNetWorkError.
                            onErrorResponse(null);
                        }
                    }

                });
        Requests.add(mGetVersionRequest);
    }

    /**
     * Called from onViewCreated after init; it does nothing.
     */
    public void resumeFragment() {
    }

    @Override
    public void onClick(View v) {
        // tv_grade does nothing, tv_title opens the book version screen, and ll_back finishes the
        // whole host activity.
        switch (v.getId()) {
            case R.id.tv_grade:
                break;
            case R.id.tv_title:
                mCallback.showStudyBookVersionFragment(StudySectionTreeFragment.this);
                break;
            case R.id.ll_back:
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onLeftViewClick(TextView view) {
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
