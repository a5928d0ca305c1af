/*
 * Shows a teacher the per-question breakdown of a single-choice question: the question page in a
 * WebView, the correct answer, the analysis, and how many students chose each option. The host
 * activity must implement Callback, which supplies the current user, the question and the total
 * question count used in the title. initData loads a DetailsReport. getDataToDisplay then loads a
 * signed URL for the question page and fills the answer texts. Last, initDetailsOptionLayout
 * groups the students' answers into A–D rows and totals the wrong answers. The loading view stays
 * until the WebView reports full progress.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.DetailsReport;
import com.zendeza.cloud.model.GeneralReport;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HomeTeacherDetailsFragment extends CloudFragment implements View.OnClickListener,HeadView.HeadLeftViewClickListener {

    public static final String TAG = "HomeTeacherDetailsFragment";
    /**
     * This key goes both into the signed parameter map and into the URL query.
     */
    private static final String SERVER_KEY = "YOUR_APP_KEY";
    private Callback mCallback;
    private ContentView mContentView;
    private HeadView mHeadView;
    private LinearLayout mLinearLayout;
    private WebView mWebView;
    private TextView tv_trueAnswer;       //正确答案
    private TextView tv_trueAnalysis;     //解析
    private TextView tv_details_messge;     //答错统计信息
    /**
     * The letters follow the order of the answer buckets built in initDetailsOptionLayout, so
     * index i names bucket i.
     */
    private String options="ABCD";
    private Request mRequest;
    public static HomeTeacherDetailsFragment newInstance() {
        return new HomeTeacherDetailsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement this fragment's Callback; any other activity fails here with
        // IllegalArgumentException.
        if (activity instanceof HomeTeacherDetailsFragment.Callback) {    //  类型转换  把 activity转换成Callback
            mCallback = (HomeTeacherDetailsFragment.Callback) activity;

        } else {
            throw new IllegalArgumentException();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_home_teacher_details, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);   //  设置 HeadView的点击监听

        mContentView = findView(R.id.content);
        mLinearLayout = findView(R.id.details_select_layout);   //  可以加载的Layout
        tv_trueAnswer= findView(R.id.tv_details_trueanswer);  //正确答案
        tv_trueAnalysis= findView(R.id.tv_details_analysis);  //解析
        tv_details_messge= findView(R.id.tv_details_messge);  //答错统计信息
        mWebView=findView(R.id.teacher_details_webview);

        //Wabview Set
        mWebView.getSettings().setJavaScriptEnabled(true); // 设置是否支持javascrpit
        mWebView.getSettings().setDefaultTextEncodingName("utf-8"); // 设置默认字符集
        mWebView.getSettings().setSupportZoom(true); // 设置是否支持缩放
        mWebView.getSettings().setBuiltInZoomControls(true);//native support zoom
        // The settings that follow fit wide pages and large images to the view width, let the user
        // zoom, and use cached content when it is available.
        mWebView.getSettings().setUseWideViewPort(true);//将图片调整到适合webView的大小
        //WebView加载超大图片后适配的宽度居中显示
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        mWebView.setBackgroundColor(Color.TRANSPARENT); // webView背景透明
        mWebView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);

        // Mixed content mode can only be set from API level 21, so older devices keep the default.
        if (Build.VERSION.SDK_INT >= 21) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // The report data may be set earlier, but content only appears once the page is
                // fully loaded, which is the only place this fragment leaves the loading view on
                // success.
                if (newProgress == 100) {   // 网页加载完成以后再显示
                    mContentView.showContentView();
                }
            }
        });


        // The title is formatted from the question's index and the total count that Callback
        // provides.
        mHeadView.setTitle(getResources().getString(R.string.homefragment_teacher_report_cur_all,
                mCallback.getQuestion().index,
                mCallback.getAllCount()));


        initData();
    }

    @Override
    public void onFragmentPause() { //结束volley请求
        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    private void initData() {
        mContentView.showLoadingView();

        // A new load cancels the previous one, so the error view's retry never leaves two requests
        // running.
        if (mRequest != null) {
            mRequest.cancel();
        }

        // The request is stored in mRequest within this same expression, so onFragmentPause can
        // cancel it.
        Requests.add(mRequest = Requests.getInstance().getSingleDetatilsReport(String.valueOf(mCallback.getCurrentUser().mId), mCallback.getQuestion().id,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mContentView.showErrorView();
                        mContentView.setContentListener(new ContentView.ContentListener() {
                            @Override
                            public void onErrorClick(View view) {
                                initData();
                            }
                        });

                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        DetailsReport mReport = Utils.jsonToolGetObject(response.toString(), DetailsReport.class);
                        int code = mReport.code;
                        // Codes 1 and 2 are success; code 2 also shows the server's msg for 2
                        // seconds. Other codes show msg if it is not empty and reuse the error
                        // path with a null error to show the retry view.
                        if (code == 2 || code == 1) {
                            if( code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 2000).show();
                            }
                            getDataToDisplay(mReport);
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
     * 显示数据
     * @param mDetailsReport
     */
    private void getDataToDisplay(DetailsReport mDetailsReport) {
        //加载题目
        long currentTimes = System.currentTimeMillis();
        // The signature covers qid, subject, ts and key. The timestamp is read once into
        // currentTimes, so the signed ts and the one sent in the URL are the same value.
        Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                .put("qid", Utils.emptyConverter(mDetailsReport.detail.id))
                .put("subject", Utils.emptyConverter(mDetailsReport.subjectCode))
                .put("ts", Utils.emptyConverter("" + currentTimes))
                .put("key", SERVER_KEY)
                .build();
        String sign = Utils.sign(maps);
        String url = Requests.getInstance().getServer(false)
                + "/ques/detail/app?qid=" + mDetailsReport.detail.id
                + "&subject=" + mDetailsReport.subjectCode
                + "&ts=" + currentTimes
                + "&key=" + SERVER_KEY +"&sign="+sign;

        // Loading shows the question page. The WebChromeClient above switches to the content view
        // when progress reaches 100.
        mWebView.loadUrl(url);

        //加载答案内容
        tv_trueAnswer.setText(mDetailsReport.detail.answerChar);

        //加载解析内容
        tv_trueAnalysis.setText(mDetailsReport.detail.analysis);

        //加载每个选项答题情况
        initDetailsOptionLayout(mDetailsReport);

    }


    /**
     * 加载每个选项的答题情况
     */
    private void initDetailsOptionLayout (DetailsReport mDetailsReport) {

        // One bucket per option letter, kept in the same order as options.
        List<DetailsReport.Answer> answersA = new ArrayList<>();
        List<DetailsReport.Answer> answersB = new ArrayList<>();
        List<DetailsReport.Answer> answersC = new ArrayList<>();
        List<DetailsReport.Answer> answersD = new ArrayList<>();


        // The total counts every answer, including those that end up in the D bucket, and is the
        // denominator for every percentage below.
        int allnumber = mDetailsReport.answers.size();//多少人做本题目
        int allErrNumCount=0;   //答错的人数
        // Any answer other than "A", "B" or "C" goes to D. If an exception occurs, the loop stops
        // at that entry and the buckets keep what was added so far.
        try {
            for(int i=0;i<mDetailsReport.answers.size();i++){
                String answer = mDetailsReport.answers.get(i).answer;
                if(answer.equals("A")){
                    answersA.add(mDetailsReport.answers.get(i));
                }else if(answer.equals("B")){
                    answersB.add(mDetailsReport.answers.get(i));
                }else if(answer.equals("C")){
                    answersC.add(mDetailsReport.answers.get(i));
                }else{
                    answersD.add(mDetailsReport.answers.get(i));
                }
            }

        }catch (Exception e){

        }

        // 将列表添加到列表对象中，因为后面的数据是一样的。所以使用泛型循环来减少重复代码
        List<List<DetailsReport.Answer>> answerlists = new ArrayList<>();
        answerlists.add(answersA);
        answerlists.add(answersB);
        answerlists.add(answersC);
        answerlists.add(answersD);


        // The rows are cleared first, so a retry or reload does not add a second set of A–D rows.
        mLinearLayout.removeAllViews(); //  移除全部的项目

        try {
            for(int i=0;i<answerlists.size();i++){

                LayoutInflater mInflater = LayoutInflater.from(getActivityContext());
                View view = mInflater.inflate(R.layout.item_details_select_display, null);

                TextView   tv_option = (TextView)view.findViewById(R.id.tv_option);//字母编号
                TextView   details_number_percent = (TextView)view.findViewById(R.id.details_number_percent);//选择人数及百分比
                ScrollView details_display_scrollview = (ScrollView)view.findViewById(R.id.details_display_scrollview);//滚动栏
                TextView details_name = (TextView)view.findViewById(R.id.details_name);//姓名

                //加载答错学生的名字
                String name="";
                List<DetailsReport.Answer> answers = answerlists.get(i);
                // The first answer's correct field decides for the whole bucket. For example,
                // "false" with students Li and Wang builds "Li,Wang,", and the substring cut at
                // the last comma shows "Li,Wang".
                if(answers.size() > 0) {
                    if (answers.get(0).correct.equals("false")) { //错误选项才显示答题人姓名
                        details_display_scrollview.setVisibility(View.VISIBLE);
                        for(int j=0;j<answers.size();j++){
                            name += answers.get(j).studentName+",";
                        }
                        // This counts wrong students. For example, 2 wrong options chosen by 5
                        // students give 5.
                        allErrNumCount += answers.size();  //答错的人数累加

                        details_name.setText(name.substring(0,name.lastIndexOf(",")));
                    }else{
                        details_display_scrollview.setVisibility(View.GONE);
                    }
                }else{
                    details_display_scrollview.setVisibility(View.GONE);
                }

                // This is the bucket's size whether or not the option is wrong. If 3 of 12
                // students chose B, the row shows 3 and displayPercent(3, 12).
                int errCount=answers.size();
                String percent= Utils.displayPercent(errCount,allnumber);

                details_number_percent.setText(getResources().getString(R.string.homefragment_details_number_percent, new Object[]{
                        String.valueOf(errCount),percent}));

                // The row whose letter equals answerChar is drawn in blue as the correct option;
                // the rest use the quaternary text color.
                if(String.valueOf(options.charAt(i)).equals(mDetailsReport.detail.answerChar)){
                    tv_option.setTextColor(getResources().getColor(R.color.text_report_blue));
                    details_number_percent.setTextColor(getResources().getColor(R.color.text_report_blue));
                }else{
                    tv_option.setTextColor(getResources().getColor(R.color.text_quaternary));
                    details_number_percent.setTextColor(getResources().getColor(R.color.text_quaternary));
                }
                tv_option.setText(String.valueOf(options.charAt(i)));
                mLinearLayout.addView(view);
            }
        }catch ( Resources.NotFoundException e){

        }

        // The summary percentage divides the count of wrong students by the number of students.
        String percent= Utils.displayPercent(allErrNumCount,allnumber);
        // The summary shows the correct letter, the number of students in wrong buckets and that
        // number's share of all answers.
        tv_details_messge.setText(getResources().getString(R.string.homefragment_teacher_report_record_text_count, new Object[]{
                mDetailsReport.detail.answerChar, allErrNumCount,percent}));
    }


    @Override
    public boolean onFragmentBackPressed() {
        // Back pops this fragment off the stack at once and returns true to mark the press as
        // handled.
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate();

        return true;
    }



    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }


    @Override
    public void onClick(View v) {

    }


    /**
     * Supplies the user whose ID is sent with the request, the total count shown in the title, and
     * the question whose id and index this fragment uses.
     */
    public interface Callback {

        User getCurrentUser();

        String getAllCount();

        GeneralReport.Questions getQuestion();
    }


}
