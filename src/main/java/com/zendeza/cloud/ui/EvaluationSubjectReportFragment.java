/*
 * Loads the detailed report of the evaluation held by the host activity and lays it out as one
 * page per main subject, in the order of Utils.subjectStrMain, in a ViewPager with a Gallery of
 * subject names. requestEvaluationReportDetail rebuilds mSubjectReportEntities, which both the
 * pager adapter and the inner TextGalleryAdapter read, and picks the starting page. mPosition is
 * the shared current index: a swipe in the pager and a pick in the gallery each push it to the
 * other widget and to the pager adapter. Every resume fetches again behind the loading view, and
 * pause cancels the pending request.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.EvaluationDetailReportEntity;
import com.zendeza.cloud.model.EvaluationEntity;
import com.zendeza.cloud.model.SectionEntity;
import com.zendeza.cloud.model.SubjectReportEntity;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.SubjectReportAdapter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Lists;

import java.util.List;

import org.json.JSONObject;

public class EvaluationSubjectReportFragment extends CloudFragment implements View.OnClickListener, HeadView.HeadLeftViewClickListener,  ViewPager.OnPageChangeListener, AdapterView.OnItemSelectedListener {

    public static final String TAG = "EvaluationSubjectReportFragment";

    private ViewPager mViewPager;
    private Gallery mGallery;
    private SubjectReportAdapter mSubjectReportAdapter;
    private Callback mCallback;
    private List<SubjectReportEntity> mSubjectReportEntities = Lists.newArrayList();

    /**
     * Index of the page to show. A reply sets it to the highest index that matched a section; with
     * no match it keeps its previous value, which starts at 1.
     */
    private int mPosition = 1;
    private TextGalleryAdapter mTextGalleryAdapter;
    /**
     * The pending detail request; it is cancelled before each new one and on pause.
     */
    private Request mRequestReportDetail;
    private ContentView mContentView;

    public static EvaluationSubjectReportFragment newInstance() {
        EvaluationSubjectReportFragment fragment = new EvaluationSubjectReportFragment();
        return fragment;
    }

    private HeadView headView;

    public EvaluationSubjectReportFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unlike the report list, this Callback must come from the activity itself, and any other
        // host fails at attach.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException();
        }
        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evaluation_subject_report, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);
        mContentView = findView(R.id.content);
        mViewPager = findView(R.id.pager);
        mGallery = findView(R.id.gallery);
        // The adapter also gets the callback and the inherited UI handler. The list passed here is
        // rebuilt by each reply and handed over again through initViews.
        mSubjectReportAdapter=new SubjectReportAdapter(getActivityContext(),mSubjectReportEntities,mCallback,mUiHandler);
        mViewPager.setAdapter(mSubjectReportAdapter);
        mViewPager.setOnPageChangeListener(EvaluationSubjectReportFragment.this);
        mGallery.setOnItemSelectedListener(this);
        mTextGalleryAdapter = new TextGalleryAdapter(getActivityContext());
        mGallery.setAdapter(mTextGalleryAdapter);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Every resume reloads the detail behind the loading view.
        mContentView.showLoadingView();
        requestEvaluationReportDetail();
    }


    @Override
    public void onFragmentPause() {

        if (mRequestReportDetail != null) {
            mRequestReportDetail.cancel();
        }
    }

    private void requestEvaluationReportDetail() {
        if (mRequestReportDetail != null) {
            mRequestReportDetail.cancel();
        }

        // The request depends only on the id of the evaluation the activity currently holds.
        mRequestReportDetail = Requests.getInstance().getEvaluationReportDetail(mCallback.getEvaluation().id,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        // Codes 1 and 2 count as success, and code 2 also shows its message. Any
                        // other code shows a non-empty message and then takes the error path.
                        if (code != 1 && code != 2) {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                        } else {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            EvaluationDetailReportEntity mEvaluationDetailReportEntity = Utils.jsonToolGetObject(response.toString(),EvaluationDetailReportEntity.class);
                            // A reply without sections counts as a failure, which shows the error
                            // view with a retry.
                            if (mEvaluationDetailReportEntity == null || mEvaluationDetailReportEntity.sections == null) {
                                onErrorResponse(null);
                                return;
                            }

                            if (mSubjectReportEntities!= null) {
                                mSubjectReportEntities.clear();
                            }
                            // Fill every main subject, replacing it with the reported section's subject when one matches
                            for (int i = 0; i < Utils.subjectStrMain.length; i++ ) {
                                // Each main subject first gets a placeholder that holds only its
                                // name, so the list always has exactly one entry per
                                // subjectStrMain element, in that order.
                                SubjectReportEntity mSubjectReportEntity = new SubjectReportEntity();
                                String subjectName = Utils.subjectStrMain[i];
                                mSubjectReportEntity.setSubjectName(subjectName);
                                mSubjectReportEntities.add(mSubjectReportEntity);
                                // Only sections of type 200 are matched.
                                for(SectionEntity mSectionEntity : mEvaluationDetailReportEntity.sections) {
                                    if (mSectionEntity.type == 200) {
                                        SubjectReportEntity subjectReportEntity = new SubjectReportEntity();
                                        String subjectcode = mSectionEntity.subjectCode;
                                        // Drops the first character of the section's subject code
                                        // and parses the rest as a number to look up its display
                                        // name. If the rest does not parse, subjectname stays null
                                        // and that section matches nothing.
                                        String subject = subjectcode.substring(1);
                                        String subjectname = null;
                                        try {
                                            subjectname = Utils.getSubjectName(Integer.parseInt(subject));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                        // On a match, the placeholder at i is replaced by an entry
                                        // with code, number and name, and mPosition moves to i.
                                        // Because i rises, matches at indices 0 and 3 leave
                                        // mPosition at 3.
                                        if (subjectName.equals(subjectname)){
                                            subjectReportEntity.setSubjectCode(subjectcode);
                                            subjectReportEntity.setSubject(subject);
                                            subjectReportEntity.setSubjectName(subjectname);
                                            mSubjectReportEntities.set(i,subjectReportEntity);
                                            mPosition = i;
                                        }
                                    }
                                }
                            }
                            // The rebuilt list reaches the pager adapter and the gallery first,
                            // and only then are the pager and its adapter moved to mPosition.
                            mSubjectReportAdapter.initViews(mSubjectReportEntities);
                            mTextGalleryAdapter.notifyDataSetChanged();
                            mViewPager.setCurrentItem(mPosition);
                            mSubjectReportAdapter.setPosition(mPosition);
                            mContentView.showContentView();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mRequestReportDetail.cancel();
                        mContentView.showErrorView();
                        // This retry listener is installed only after a failure; a tap shows the
                        // loading view and fetches the same evaluation again.
                        mContentView.setContentListener(new ContentView.ContentListener() {
                            @Override
                            public void onErrorClick(View v) {
                                mContentView.showLoadingView();
                                requestEvaluationReportDetail();
                            }
                        });
                        // Passes the error, null for a rejected code or missing sections, to the
                        // inherited handler together with the login screen class.
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }
                });
        Requests.add(mRequestReportDetail);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onLeftViewClick(TextView leftTextView) {
        // The header's left button acts like the back key.
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Delegates to the inherited activity back handling and returns true, so the press is
        // reported as handled.
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int pageIndex) {
        // A swipe moves the gallery to the same index and tells the pager adapter which page is
        // current.
        mPosition = pageIndex;
        mGallery.setSelection(pageIndex);
        mSubjectReportAdapter.setPosition(mPosition);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A gallery pick enlarges its label, moves the pager to it and updates the adapter,
        // mirroring onPageSelected.
        mPosition = position;
        mTextGalleryAdapter.setSelectItem(position);
        mViewPager.setCurrentItem(position);
        mSubjectReportAdapter.setPosition(mPosition);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Implemented by the host activity. getEvaluation supplies the id for the detail request, and
     * the callback is also handed to SubjectReportAdapter.
     */
    public  interface Callback {
        public EvaluationEntity getEvaluation();
        public User getCurrentUser();
        public void showEvaluationKnowledgeTestFragment(EvaluationSubjectReportFragment fragment);
        public void setSubjectCode(String code);
        public String getCurrentUserId();
        public boolean getIsSaveUserInfo();
    }

    /**
     * Holds the title view of a recycled gallery item in its tag, so getView does not look it up
     * again.
     */
    private final class ViewHolder {
        TextView titleView;
    }

    /**
     * Renders the subject names of mSubjectReportEntities as gallery labels. It reads the outer
     * list directly, so its count follows each rebuild.
     */
    private class TextGalleryAdapter extends BaseAdapter {
        Context context;
        /**
         * Position of the label drawn at the larger size; starts at 0.
         */
        private int selectItem;

        public TextGalleryAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return mSubjectReportEntities.size();
        }

        @Override
        public Object getItem(int i) {
            return mSubjectReportEntities.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public void setSelectItem(int selectItem) {
            // Redraws only when the selection actually changes.
            if (this.selectItem != selectItem) {
                this.selectItem = selectItem;
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context,R.layout.view_textview_title,null);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The selected label uses text size 18 and every other label 13.
            if (selectItem == position) {
                holder.titleView.setTextSize(18);
            } else {
                holder.titleView.setTextSize(13);
            }

            holder.titleView.setText(mSubjectReportEntities.get(position).getSubjectName());

            return convertView;
        }
    }


}
