/*
 * Lets a teacher pick a subject and one or more classes of a single grade before setting up an
 * assignment. loadData requests the teacher's classes and subjects, fills a grade-keyed
 * SparseArray of sorted classes, and shows one list row per grade, each with a grid of class
 * chips. Chip clicks update two parallel selection lists and the locked grade row. The confirm
 * button in the footer passes the grade, the comma-joined class numbers and reset textbook values
 * to the host's Callback, then asks it to show the next fragment. Pausing cancels a running load
 * and resuming restarts it.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.BookTree;
import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.model.Subject;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Lists;
import com.zendeza.common.util.SparseArrays;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssignmentsChooseFragment extends CloudFragment implements View.OnClickListener, HeadView.HeadLeftViewClickListener, ContentView.ContentListener {
    public static final String TAG = "AssignmentsChooseFragment";
    /**
     * Response codes accepted as success, where code 2 also shows the server message; the same
     * values tag class chips with and without students.
     */
    public static final int NO_STUDENT_TAG = 2;
    public static final int HAS_STUDENT_TAG = 1;
    /**
     * Maps each grade to that grade's classes; it is rebuilt by every load and read in key order
     * by ClassesAdapter.
     */
    private SparseArray<ArrayList<Clazz>> mClazzSparseArray = SparseArrays.newSparseArray();
    private List<Subject> mSubjectsList = Lists.newArrayList();
    /**
     * Display names of the checked classes, kept in step with mCheckedClazzs, which holds the same
     * classes as objects.
     */
    private List<String> mCheckedClassList = Lists.newArrayList();
    private List<Clazz> mCheckedClazzs = Lists.newArrayList();
    private ContentView mContentView;
    private Request mGetClassesRequest;
    private boolean mLoading;
    /**
     * Set when pausing cancelled a load, so onResume starts that load again once.
     */
    private boolean mReloadOnResume;
    private LinearLayout mRootView;
    private ListView mClassesView;
    private LinearLayout mFooterView;
    private GridView mSubjectsView;

    private TextView mConfirmView;
    private Callback mCallback;
    /**
     * Row position in mClazzSparseArray of the grade row whose classes are checked, or -1 when
     * nothing is checked; it holds a row position, not a grade value.
     */
    private int lastChooseGrade = -1;

    public static AssignmentsChooseFragment newInstance() {
        return new AssignmentsChooseFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The fragment reads the teacher ID from this activity and reports every choice to it, so
        // any other host fails at attach time.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the " +
                    "AssignmentsChooseFragment#Callback.");
        }

        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assignments_choose, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRootView = findView(R.id.root);

        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);

        mClassesView = findView(R.id.classes);
        // Inflated without a parent so it can later go either under the list or into the root
        // layout.
        mFooterView = (LinearLayout) LayoutInflater.from(getActivityContext()).inflate(R.layout.view_class_choose_footer, null);

        loadData();
    }

    private void loadData() {
        // Cancelling first keeps a late reply from an earlier load from filling the freshly
        // cleared data.
        if (mGetClassesRequest != null)
            mGetClassesRequest.cancel();

        mSubjectsList.clear();
        mClazzSparseArray.clear();
        mLoading = true;
        mContentView.showLoadingView();
        Requests.add(mGetClassesRequest = Requests.getInstance().getUserClasses(3, mCallback.getTeacherID(), new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mLoading = false;
                mGetClassesRequest.cancel();
                mContentView.showErrorView();
                // Also reached with a null error from onResponse when the response code is not
                // accepted.
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                mLoading = false;
                int tag = response.optInt("code");
                if (tag == HAS_STUDENT_TAG || tag == NO_STUDENT_TAG) {
                    if (tag == NO_STUDENT_TAG) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }

                    JSONArray subjects = response.optJSONArray("subjects");
                    // A missing subjects array or a bad entry ends parsing quietly, keeping the
                    // subjects read so far.
                    try {
                        for (int i = 0; i < subjects.length(); i++) {
                            Subject subject = new Subject(subjects.optJSONObject(i));
                            mSubjectsList.add(subject);
                        }
                    } catch (Exception e) {
                    }

                    // A single subject is chosen directly with no picker, several subjects show
                    // the subject grid, and none leaves the subject unset here.
                    if(mSubjectsList.size()==1){
                        mCallback.setChooseSubject(mSubjectsList.get(0).mCode);
                    }else if(mSubjectsList.size()>1){
                        mSubjectsView = findView(R.id.subjects);
                        mSubjectsView.setVisibility(View.VISIBLE);
                        findView(R.id.line_subject).setVisibility(View.VISIBLE);
                        findView(R.id.choose_subjects).setVisibility(View.VISIBLE);
                        initSubjectsView();
                    }

                    JSONArray classes = response.optJSONArray("classes");
                    for (int i = 0; i < classes.length(); i++) {
                        Clazz clazz = new Clazz(classes.optJSONObject(i));

                        // Classes with status 1 are left out of the list.
                        if (clazz.mStatus != 1) {
                            ArrayList<Clazz> tempClazzs = mClazzSparseArray.get(clazz.mGrade);
                            if (tempClazzs == null) {
                                tempClazzs = Lists.newArrayList();
                                mClazzSparseArray.put(clazz.mGrade, tempClazzs);
                            }

                            tempClazzs.add(clazz);
                        }
                    }

                    // Each grade's classes are sorted by Utils.sortClazz before the adapter reads
                    // them.
                    for (int i = 0; i < mClazzSparseArray.size(); i++) {
                        int key = mClazzSparseArray.keyAt(i);
                        ArrayList<Clazz> tempClazzs = mClazzSparseArray.get(key);
                        Utils.sortClazz(tempClazzs);
                    }

                    if (mFooterView != null) {

                        // With fewer than two subjects, the confirm footer scrolls as the last
                        // list item; otherwise it is added as the root's last child, below the
                        // list.
                        if(mSubjectsList.size()<2){
                            mClassesView.addFooterView(mFooterView);
                        }else {
                            mRootView.addView(mFooterView, mRootView.getChildCount());
                        }

                        ClassesAdapter adapter = new ClassesAdapter();
                        mClassesView.setAdapter(adapter);
                        mConfirmView = (TextView) mFooterView.findViewById(R.id.confirm);
                        mConfirmView.setOnClickListener(AssignmentsChooseFragment.this);
                        mContentView.showContentView();
                    }

                } else {
                    String msg = response.optString("msg");
                    if(!TextUtils.isEmpty(msg)){
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }

                    // Any other code shows the server message if there is one and then takes the
                    // error path, where the error view offers a retry.
                    onErrorResponse(null);
                }
            }
        }));
    }

    /**
     * Fills the subject grid with names in response order, preselects the first and reports its
     * code, so a subject is set even if the teacher never taps.
     */
    private void initSubjectsView(){
        List<String> subjectNameList = Lists.newArrayList();
        for(Subject subject : mSubjectsList){
            subjectNameList.add(subject.mName);
        }
        final ArrayAdapter adapter = new ArrayAdapter<String>(getActivityContext(), R.layout.view_grid_item_class_create, subjectNameList);
        mSubjectsView.setAdapter(adapter);
        mSubjectsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view instanceof CheckedTextView) {
                    CheckedTextView v = (CheckedTextView) view;
                    v.setChecked(!v.isChecked());

                    // Each tap reports the tapped subject's code; the position matches
                    // mSubjectsList because the adapter was built from it in the same order.
                    mCallback.setChooseSubject(mSubjectsList.get(position).mCode);

                    adapter.notifyDataSetChanged();
                }

            }
        });
        mSubjectsView.setItemChecked(0, true);
        mCallback.setChooseSubject(mSubjectsList.get(0).mCode);
    }

    @Override
    public void onClick(View v) {
        if (v == mConfirmView) {
            // Confirming needs at least one checked class; otherwise a tip is shown and nothing is
            // sent.
            if (mCheckedClassList.size() == 0 || mCheckedClazzs.size() == 0) {
                CloudToast.create(getActivityContext(), getString(R.string.assignment_choose_noclass_tips), 3500).show();
                return;
            }

            // Resets the host's book tree and textbook sequence before the new class choice is
            // passed on.
            mCallback.setBookTree(null);
            mCallback.setTextBookSeq(-1);
            // All checked classes lie in one grade row, so the first one's grade stands for the
            // whole choice.
            mCallback.setChooseGrade(mCheckedClazzs.get(0).mGrade);
            String classesStr = "";
            // Class numbers are joined with commas and no trailing comma: numbers 3 and 5 give
            // "3,5", and a single 7 gives "7".
            for (int i = 0; i < mCheckedClazzs.size(); i++) {
                Clazz c = mCheckedClazzs.get(i);
                if (i < mCheckedClazzs.size() - 1) {
                    classesStr += c.mClassNumber + ",";
                } else {
                    classesStr += c.mClassNumber;
                }
            }
            mCallback.setChooseClasses(classesStr);
            mCallback.showStyleFragment(this);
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
    public void onFragmentPause() {
        // The request is cancelled either way, but a reload is marked only when it was still
        // loading, so a finished load is not repeated.
        if (mGetClassesRequest != null) {
            if (mLoading) {
                mReloadOnResume = true;
            }
            mGetClassesRequest.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mReloadOnResume) {
            mReloadOnResume = false;
            loadData();
        }
    }

    @Override
    public void onErrorClick(View view) {
        // The error view's retry runs a full reload.
        loadData();
    }

    /**
     * Shows one row per grade, in the ascending key order that SparseArray keeps.
     */
    private class ClassesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mClazzSparseArray.size();
        }

        @Override
        public Object getItem(int position) {
            return mClazzSparseArray.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(getActivityContext()).inflate(R.layout.item_classes_choose, parent, false);
                vh.textView = (TextView) convertView.findViewById(R.id.text_view);
                vh.gridView = (GridView) convertView.findViewById(R.id.classes_item);
                convertView.setTag(R.id.default_tag, vh);
            } else {
                vh = (ViewHolder) convertView.getTag(R.id.default_tag);
            }

            int gradeTag = mClazzSparseArray.keyAt(position);
            vh.textView.setText(Utils.getGrade(gradeTag));

            ArrayList<Clazz> classes = mClazzSparseArray.valueAt(position);

            // The grid is tagged with its row position so chip clicks can tell which grade row
            // they belong to.
            vh.gridView.setTag(R.id.grade_tag, position);
            // A new ItemAdapter is made on every bind, because a recycled row may now show another
            // grade.
            ItemAdapter adapter = new ItemAdapter(classes);
            vh.gridView.setAdapter(adapter);

            return convertView;
        }
    }

    private class ItemAdapter extends BaseAdapter {
        private List<Clazz> clazzs;

        public ItemAdapter(List<Clazz> clazzs) {
            this.clazzs = clazzs;
        }

        @Override
        public int getCount() {
            return clazzs.size();
        }

        @Override
        public Object getItem(int position) {
            return clazzs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Context context = parent.getContext();

            final GridViewHolder vh;
            if (convertView == null) {
                vh = new GridViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.view_grid_item_class_create, parent, false);
                vh.checkedTextView = (CheckedTextView) convertView.findViewById(R.id.text_view);
                // The layout's own background and text colours are saved once per view, so a
                // recycled chip can be restored after it was greyed for a class with no students.
                vh.background = vh.checkedTextView.getBackground();
                vh.textColors = vh.checkedTextView.getTextColors();
                convertView.setTag(R.id.default_tag, vh);
            } else {
                vh = (GridViewHolder) convertView.getTag(R.id.default_tag);
            }

            final Clazz clazz = clazzs.get(position);

            String name = clazz.mName;
            int studentSize = clazz.mStudentSize;

            name = removeStageInClassName(name);
            vh.checkedTextView.setText(name);

            // The checked state comes from mCheckedClazzs rather than from the recycled view, so
            // scrolling keeps selections right.
            if (mCheckedClazzs.contains(clazz)) {
                vh.checkedTextView.setChecked(true);
            } else {
                vh.checkedTextView.setChecked(false);
            }

            // Classes with no students are greyed, tagged NO_STUDENT_TAG, and only open the invite
            // dialog when tapped.
            if(studentSize == 0){
                vh.checkedTextView.setBackgroundResource(R.drawable.bg_round_tertiary);
                vh.checkedTextView.setTextColor(getResources().getColor(R.color.divider_color));
                vh.checkedTextView.setTag(NO_STUDENT_TAG);

                vh.checkedTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInviteDialog();
                    }
                });
            }else{
                // A recycled chip gets back its saved look and the HAS_STUDENT_TAG tag.
                vh.checkedTextView.setBackgroundDrawable(vh.background);
                vh.checkedTextView.setTextColor(vh.textColors);
                vh.checkedTextView.setTag(HAS_STUDENT_TAG);
                vh.checkedTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v instanceof CheckedTextView) {

                            // only classes of the same grade may be chosen together
                            int positionTag = (Integer) ((GridView) v.getParent()).getTag(R.id.grade_tag);
                            // While any class is checked, a tap in another grade row is refused;
                            // when lastChooseGrade is -1, the first tap may pick any row.
                            if (positionTag != lastChooseGrade && lastChooseGrade != -1) {
                                CloudToast.create(getActivityContext(), getString(R.string.please_choose_the_same_grade), 3500).show();
                                return;
                            }

                            CheckedTextView view = (CheckedTextView) v;
                            // Falls back to HAS_STUDENT_TAG when the chip has no Integer tag, so
                            // only an explicit NO_STUDENT_TAG opens the invite dialog.
                            int tag = HAS_STUDENT_TAG;
                            Object obj = view.getTag();
                            if(obj instanceof Integer){
                                tag = (int)obj;
                            }

                            if(tag == NO_STUDENT_TAG){
                                showInviteDialog();
                                return;
                            }

                            view.setChecked(!view.isChecked());

                            // Selection is keyed by the displayed name: a class whose name is
                            // already listed is not added again, and unchecking removes both the
                            // name and the object.
                            String text = view.getText().toString();
                            if (view.isChecked()) {
                                if (!mCheckedClassList.contains(text)){
                                    mCheckedClassList.add(text);
                                    mCheckedClazzs.add(clazz);
                                }

                                lastChooseGrade = positionTag;
                            } else {
                                if (mCheckedClassList.contains(text)){
                                    mCheckedClassList.remove(text);
                                    mCheckedClazzs.remove(clazz);
                                }
                                // Unchecking the last class releases the grade lock so another row
                                // can be chosen.
                                if (mCheckedClassList.size() == 0) {
                                    lastChooseGrade = -1;
                                }
                            }
                        }
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Only tells the teacher that the class has no students; both button handlers do nothing.
     */
    private void showInviteDialog(){
        CloudDialog dialog = new CloudDialog(this.getActivityContext(), CloudDialog.ButtonStyle.TITLE, getString(R.string.assignment_no_student), null, null, new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
            }

            @Override
            public void negativeClicked() {
            }
        });
        dialog.show();
    }

    /**
     * Strips a leading four-digit number followed by 级, so "1234级1班" shows as "1班"; an empty or
     * null name goes to Utils.emptyConverter instead.
     */
    public String removeStageInClassName(String name) {
        if (!TextUtils.isEmpty(name)) {
            String regEx = "^[0-9]{4}级";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(name);
            if (matcher != null) {
                return matcher.replaceAll("");
            }
        }

        return Utils.emptyConverter(name);
    }



    /**
     * Implemented by the host activity, which supplies the teacher ID, receives the subject,
     * grade, classes and textbook resets, and shows the next fragment.
     */
    public interface Callback {
        public String getTeacherID();

        public String getSchoolName();

        public String getUserNickName();

        public void showStyleFragment(AssignmentsChooseFragment fragment);

        public void showTextbookFragment(AssignmentsChooseFragment fragment);

        public void setChooseClasses(String classes);

        public void setChooseGrade(int grade);

        public void setChooseSubject(int subjectId);

        public void setBookTree(BookTree bookTree);

        public void setTextBookSeq(int seq);
    }

    /**
     * Holds a chip plus the look it was inflated with, for restoring it after greying.
     */
    static class GridViewHolder {
        private CheckedTextView checkedTextView;
        private Drawable background;
        private ColorStateList textColors;
    }

    static class ViewHolder {
        private TextView textView;
        private GridView gridView;
    }
}
