/*
 * Shows the chapter map for oral arithmetic practice: it reads the saved grade, fetches that
 * grade's chapters from the server, turns them into display beans with pass, progress and lock
 * states, and lays them out as a zig-zag path of images in a RelativeLayout. The host activity
 * must implement Callback, which supplies user credentials and receives chapter and grade-change
 * requests. Each resume refreshes the margins and either sends the user to pick a grade or reloads
 * data. Views must be bound in onViewCreated before any resume, since the margin and rebuild steps
 * use rl_content and mAdapter.
 */
package com.zendeza.cloud.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.PassChapters;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.ui.activity.ChooseClassesActivity;
import com.zendeza.cloud.util.DensityUtils;
import com.zendeza.cloud.util.SPUtils;
import com.zendeza.cloud.util.ScreenUtil;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OralArithmeticFragment extends CloudFragment implements ContentView.ContentListener, View.OnClickListener {
    public static final String TAG = OralArithmeticFragment.class.getSimpleName();

    /**
     * Keys under which the chosen grade id and display name are read from SPUtils; an empty id
     * means no grade has been picked yet.
     */
    public static final String PASS_GRADE_ID = "pass_grade_id";
    public static final String PASS_GRADE_NAME = "pass_grade_name";
    public static final String PASS_CHAPTER_ID = "chapter_id";
    private LinearLayout ll_back;
    private LinearLayout ll_grade;
    private Request mRequest;
    private String mGrade;
    private boolean hasGradeInfo = false;
    private TextView tv_title;
    private TextView tvGrade;
    private ContentView mContentView;
    /**
     * Set in onAttach and used for credentials, chapter selection and grade switching.
     */
    private Callback mCallback;
    public static OralArithmeticFragment newInstance() {
        OralArithmeticFragment fragment = new OralArithmeticFragment();
        return fragment;
    }

    /**
     * Fails fast with IllegalArgumentException if the host activity does not implement Callback,
     * so later calls on mCallback can assume it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the "
                    + TAG + "#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oral_arithmetic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    /**
     * Margins are set before reloading, so the chapter views are built inside an already-sized
     * container.
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        setLayoutMargin();
        resumeFragment();
    }

    private void init(View view){
        tvGrade = (TextView) view.findViewById(R.id.tvGrade);
        mContentView = findView(R.id.content);
        rl_content = findView(R.id.rl_content);
        ll_back = findView(R.id.ll_back);
        ll_grade = findView(R.id.ll_grade);
        ll_back.setOnClickListener(this);
        ll_grade.setOnClickListener(this);
        mContentView.setContentListener(this);
        mAdapter = new ArrayList<ChapterBean>();
    }
    /**
     * Posted to the UI thread because it touches views and may start an activity.
     */
    public void resumeFragment() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGrade= SPUtils.getInstance().getString(PASS_GRADE_ID, "");
                String gradeName = SPUtils.getInstance().getString(PASS_GRADE_NAME, "");

                // Without a saved grade id, ChooseClassesActivity is started with the current user
                // and credentials, and no request is sent; the next resume reads the grade again.
                if (TextUtils.isEmpty(mGrade)){
                    Intent intent = new Intent(getActivity(), ChooseClassesActivity.class);
                    intent.putExtra("extra-args-user", mCallback.getCurrentUser());
                    intent.putExtra("zyt_user_id", mCallback.getZytUserId());
                    intent.putExtra("zyt_token", mCallback.getZytToken());
                    intent.putExtra("zyt_phone", mCallback.getZytMobile());
                    startActivity(intent);
                    hasGradeInfo = false;
                }else {
                    tvGrade.setText(gradeName);
                    loadData();
                }
            }
        });
    }

    public RelativeLayout rl_content;
    /**
     * Horizontal margin for the chapter container: a dp value, 60 on screens with scale below 2.0
     * and 20 otherwise, converted to px and scaled by screenWidth/720. The multiply runs before
     * the integer divide, so on a 1440-wide screen the px value doubles and on 720 it stays
     * unchanged.
     */
    private void setLayoutMargin() {
        int margin=0;
        int screenWidth = ScreenUtil.screenWidth;
        if(ScreenUtil.scale<2.0f){
            margin  =DensityUtils.dp2px(60,ScreenUtil.scale)*screenWidth/720;
        }else{
            margin  =DensityUtils.dp2px(20,ScreenUtil.scale)*screenWidth/720;
        }
        // The cast assumes rl_content sits directly inside a LinearLayout in the inflated layout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_content.getLayoutParams();
        params.setMargins(margin,0,margin,0);
        rl_content.setLayoutParams(params);
    }

    public void back(){
        getActivity().finish();
    }
    public void gradeClick(){
        mCallback.showChooseClassFragment();
    }
    /**
     * Shows the loading view, then asks the server for the chapters of mGrade; mRequest keeps the
     * request so pause or a chapter click can cancel it.
     */
    public void loadData(){
        mContentView.showLoadingView();

        Requests.add(mRequest = Requests.getInstance().getArithmeticData(
                mCallback.getZytUserId(),
                mCallback.getZytToken(),
                mCallback.getZytMobile(),
                mGrade,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mContentView.showContentView();
                        int code = response.optInt("code");
                        // Codes 1 and 2 both carry chapter data; code 2 also shows the server
                        // message for 2000 ms before parsing.
                        if (code == 1 || code == 2) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 2000).show();
                            }
                            // The "chapters" field is a JSON array string parsed into
                            // PassChapters; a null or empty result shows the empty view instead of
                            // building chapter views.
                            Gson gson = new Gson();
                            String chapters = response.optString("chapters");
                            mData = gson.fromJson(chapters, new TypeToken<List<PassChapters>>(){}.getType());
                            if (mData == null || mData.size()<=0) {
                                mContentView.showEmptyView();
                            } else {
                                recombineData(mData);
                                creatView();
                            }
                        } else {
                            // Any other code shows the message for 3500 ms, if there is one, and
                            // then takes the same path as a network failure.
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)){
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Cancels mRequest before showing the error view; this path also runs for
                        // a failing server code with a null error.
                        cancelRequest();
                        mContentView.showErrorView();

                    }
                }
        ));
    }

    /**
     * Only cancels when a request has been sent; safe to call repeatedly, before or after
     * loadData.
     */
    private void cancelRequest() {
        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    /**
     * Returns true so the press is consumed after the activity finishes.
     */
    @Override
    public boolean onFragmentBackPressed() {
        getActivity().finish();
        return true;
    }

    /**
     * Cancels the pending chapter request when the fragment pauses.
     */
    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        cancelRequest();
    }

    @Override
    public void onErrorClick(View view) {

    }

    /**
     * Matches the clicked view by identity against the two header buttons.
     */
    @Override
    public void onClick(View v) {
        if (v==ll_back){
            back();
        }else if (v==ll_grade){
            gradeClick();
        }
    }
    /**
     * Raw chapters from the last successful response, and the beans built from them in the same
     * order; creatView walks mAdapter by index.
     */
    private List<PassChapters> mData;
    private List<ChapterBean> mAdapter;
    // A chapter is locked unless every chapter before it is fully passed
    private void recombineData(List<PassChapters> mDatas){
        // pass carries the result of the previous chapter; once a chapter is unfinished, every
        // later one is locked, because pass is never reset to true on that branch.
        boolean pass = false;
        if (mDatas != null && mDatas.size() > 0) {
            // The list is cleared so a reload replaces the old beans instead of appending to them.
            if (mAdapter!=null && mAdapter.size()>0){
                mAdapter.clear();
            }
            for (int i = 0; i < mDatas.size(); i++) {
                ChapterBean adapter;
                PassChapters data = mDatas.get(i);
                int doneCount = data.getDoneCount();
                int subCount = data.getSubCount();
                // The first chapter is never locked and always uses a left-side image. Passed
                // chapters get a null gateNum, and unfinished ones show "done/sub" progress.
                if (i==0){
                    if (doneCount==subCount){
                        pass=true;
                        adapter=new ChapterBean(data.getId(),data.getScore(),R.drawable.passed_l,mDatas.get(i).getName(),null,false);
                        mAdapter.add(adapter);
                    }else{
                        pass=false;
                        adapter=new ChapterBean(data.getId(),data.getScore(),R.drawable.passing_l,mDatas.get(i).getName(),mDatas.get(i).getDoneCount()+"/"+mDatas.get(i).getSubCount(),false);
                        mAdapter.add(adapter);
                    }
                }else {
                    // Worked example with done/sub of 5/5, 5/5, 2/5, 0/5: index 0 passed_l, index
                    // 1 passed_r, index 2 passing_l with "2/5", index 3 locked with no progress
                    // text.
                    if (!pass){
                        adapter=new ChapterBean(data.getId(),data.getScore(),R.drawable.arithmetic_lock,mDatas.get(i).getName(),null,true);
                        mAdapter.add(adapter);
                    }else {
                        if(doneCount==subCount){
                            pass=true;
                            // Odd indexes sit in the right column and even ones in the left,
                            // matching the side order creatView uses.
                            if(i%2!=0){
                                adapter=new ChapterBean(data.getId(),data.getScore(),R.drawable.passed_r,mDatas.get(i).getName(),null,false);
                                mAdapter.add(adapter);
                            }else{
                                adapter=new ChapterBean(data.getId(),data.getScore(),R.drawable.passed_l,mDatas.get(i).getName(),null,false);
                                mAdapter.add(adapter);
                            }
                        }else{
                            pass=false;
                            if(i%2!=0){
                                adapter=new ChapterBean(data.getId(),data.getScore(),R.drawable.passing_r,mDatas.get(i).getName(),mDatas.get(i).getDoneCount()+"/"+mDatas.get(i).getSubCount(),false);
                                mAdapter.add(adapter);
                            }else{
                                adapter=new ChapterBean(data.getId(),data.getScore(),R.drawable.passing_l,mDatas.get(i).getName(),mDatas.get(i).getDoneCount()+"/"+mDatas.get(i).getSubCount(),false);
                                mAdapter.add(adapter);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Rebuilds all chapter views from mAdapter, alternating left and right. Each call returns the
     * new image's id, which the next item uses as its anchor, so items stack downward in list
     * order.
     */
    private void creatView(){
        // Existing children are removed first so a reload does not draw a second copy of the path.
        rl_content.removeAllViews();
        boolean isLeft=true;
        // The chain starts from id 1, so the first image gets id 2 and later ones 3, 4 and so on.
        // Index 0 goes left, index 1 right, index 2 left.
        int parentId = 1;
        if(mData==null || mData.size()<=0){
            return;
        }
        for (int i = 0; i < mAdapter.size(); i++) {
            if(isLeft){
                parentId =createLeftView(rl_content,parentId,mAdapter.get(i));
            }else{
                parentId=createRightView(rl_content,parentId,mAdapter.get(i));
            }

            if(!isLeft){
                isLeft = true;
            }else {
                isLeft=false;
            }
        }
    }

    /**
     * Display model for one chapter. imageId holds the drawable for its state and side, gateNum is
     * the "done/sub" label or null when no label is shown, and isLock decides size and
     * clickability.
     */
    public static class ChapterBean {
        public String id;
        public int score;
        public int imageId;
        public String name;
        public String gateNum;
        public boolean isLock;

        public ChapterBean(String id, int score, int imageId, String name, String gateNum, boolean isLock) {
            this.id = id;
            this.score = score;
            this.imageId = imageId;
            this.name = name;
            this.gateNum = gateNum;
            this.isLock = isLock;
        }
    }
    /**
     * Adds one left-column chapter and returns its image id for the next item to anchor below. It
     * returns 0 if the container or activity is gone, in which case nothing is added.
     */
    private int createLeftView(RelativeLayout parentlay, int parentId,final ChapterBean data){
        if(parentlay==null ){
            return 0;
        }
        if(getActivity()==null){
            return 0;
        }
        ImageView image = new ImageView(getActivity());
        RelativeLayout.LayoutParams lpimg;
        // Locked images get a fixed 125-unit square through Utils.PX, while other images wrap
        // their drawable.
        if(data.isLock){
            lpimg = new RelativeLayout.LayoutParams(Utils.PX(125f), Utils.PX(125f));
        }else{
            lpimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Placing each image below the previous one, by id, builds the vertical chain; the image
        // id is always parentId + 1.
        lpimg.addRule(RelativeLayout.BELOW, parentId);
        image.setLayoutParams(lpimg);
        image.setImageResource(data.imageId);
        image.setId(parentId + 1);
        parentlay.addView(image);

        if (data.name != null) {
            RelativeLayout.LayoutParams lptext = new RelativeLayout.LayoutParams(Utils.PX(125f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tv = new TextView(getActivity());
            lptext.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // The name label sits below this item's own image, aligned to the left edge and 125
            // units wide like the image column.
            lptext.addRule(RelativeLayout.BELOW, image.getId());
            tv.setLayoutParams(lptext);
            tv.setGravity(Gravity.CENTER);
            Utils.setTextSize(tv, 12);
            int padding = Utils.PX(12f);
            tv.setPadding(0, padding, 0, padding);
            tv.setTextColor(getResources().getColor(R.color.text_blue));
            tv.setText(data.name);
            parentlay.addView(tv);

        }
        if (data.gateNum != null) {
            RelativeLayout.LayoutParams lptextGate = new RelativeLayout.LayoutParams(Utils.PX(125f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tvGate= new TextView(getActivity());
            lptextGate.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // The progress label is anchored below the previous image, not this one, and pushed
            // down by a 45-unit top margin, so it overlaps the upper part of this chapter's image.
            lptextGate.addRule(RelativeLayout.BELOW, parentId);
            int top = Utils.PX(45f);
            lptextGate.setMargins(0,top,0,0);
            tvGate.setLayoutParams(lptextGate);
            tvGate.setGravity(Gravity.CENTER);
            Utils.setTextSize(tvGate, 12);
            tvGate.setTextColor(getResources().getColor(R.color.text_red));
            tvGate.setText(data.gateNum);
            parentlay.addView(tvGate);
        }
        // Only unlocked chapters respond to taps. A tap cancels any pending load before passing
        // the bean to the host.
        if (!data.isLock) {
            image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cancelRequest();
                    if (mCallback!=null){
                        mCallback.setChapter(data);
                    }
                }
            });
        }
        // This id becomes the anchor for the next chapter, whichever side it is on.
        return image.getId();
    }

    /**
     * Mirror of createLeftView: the same sizing, id chaining, labels and click rules, with
     * everything aligned to the right edge instead.
     */
    private int createRightView(RelativeLayout parentlay, int parentId,final ChapterBean data){
        if(parentlay==null ){
            return 0;
        }
        if(getActivity()==null){
            return 0;
        }
        ImageView image = new ImageView(getActivity());
        RelativeLayout.LayoutParams lpimg;
        if(data.isLock){
            lpimg = new RelativeLayout.LayoutParams(Utils.PX(125f), Utils.PX(125f));
        }else{
            lpimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        lpimg.addRule(RelativeLayout.BELOW, parentId);
        // ALIGN_PARENT_RIGHT moves the image to the right column while it still hangs below the
        // previous item.
        lpimg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        image.setLayoutParams(lpimg);
        image.setImageResource(data.imageId);
        image.setId(parentId + 1);
        parentlay.addView(image);

        if (data.name != null) {
            RelativeLayout.LayoutParams lptext = new RelativeLayout.LayoutParams(Utils.PX(125f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tv = new TextView(getActivity());
            lptext.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lptext.addRule(RelativeLayout.BELOW, image.getId());
            tv.setLayoutParams(lptext);
            tv.setGravity(Gravity.CENTER);
            Utils.setTextSize(tv, 12);
            int padding = Utils.PX(12f);
            tv.setPadding(0, padding, 0, padding);
            tv.setTextColor(getResources().getColor(R.color.text_blue));
            tv.setText(data.name);
            parentlay.addView(tv);

        }
        if (data.gateNum != null) {
            RelativeLayout.LayoutParams lptextGate = new RelativeLayout.LayoutParams(Utils.PX(125f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tvGate= new TextView(getActivity());
            lptextGate.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lptextGate.addRule(RelativeLayout.BELOW, parentId);
            int top = Utils.PX(45f);
            lptextGate.setMargins(0,top,0,0);
            tvGate.setLayoutParams(lptextGate);
            tvGate.setGravity(Gravity.CENTER);
            Utils.setTextSize(tvGate, 12);
            tvGate.setTextColor(getResources().getColor(R.color.text_red));
            tvGate.setText(data.gateNum);
            parentlay.addView(tvGate);
        }
        if (!data.isLock) {
            image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cancelRequest();
                    if (mCallback!=null){
                        mCallback.setChapter(data);
                    }
                }
            });
        }
        return image.getId();
    }
    /**
     * Host contract. The first method opens grade selection, setChapter receives a tapped unlocked
     * chapter, and the getters supply the user and credentials for the request and for
     * ChooseClassesActivity.
     */
    public interface Callback {
        void showChooseClassFragment();

        User getCurrentUser();

        void setChapter(ChapterBean chapterBean);
        String getZytUserId();

        String getZytToken();

        String getZytMobile();
    }
}
