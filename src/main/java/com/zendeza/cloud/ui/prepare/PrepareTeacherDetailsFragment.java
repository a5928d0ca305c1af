/*
 * Shows one question's class-wide answer details: a web page for the question, the correct answer
 * and its analysis, and a breakdown of how many students chose each option A to D. The host
 * Callback supplies the question, its position, the total count and the current user. initData
 * fetches the details for that user and question. On code 1 or 2, getDataToDisplay loads a signed
 * question URL into the WebView, sets the answer texts, and builds one row per option through
 * initDetailsOptionLayout. The loading view is left for the content view only when the WebView
 * reports full progress.
 */
package com.zendeza.cloud.ui.prepare;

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
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.ui.LoginActivity;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PrepareTeacherDetailsFragment extends CloudFragment implements View.OnClickListener, HeadView.HeadLeftViewClickListener {
    public final static String TAG = "PrepareTeacherDetailsFragment";
    private ContentView mContentView;
    private Callback mCallback;
    private HeadView mHeadView;
    private WebView mWebView;
    private TextView tv_trueAnalysis;
    private TextView tv_trueAnswer;
    private Request mRequest;
    private LinearLayout mLinearLayout;
    private TextView tv_details_messge;
    /**
     * Index i of the option rows maps to the letter options.charAt(i), so it has to stay in step
     * with the four answer buckets.
     */
    private String options = "ABCD";
    public static PrepareTeacherDetailsFragment newInstance() {
        return new PrepareTeacherDetailsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            // The cast below requires the host to implement Callback; otherwise attach fails right
            // away.
            throw new IllegalArgumentException();
        }
        mCallback = (Callback) activity;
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
        mHeadView.setLeftViewClickListener(this);
        mContentView = findView(R.id.content);
        mLinearLayout = findView(R.id.details_select_layout);
        tv_trueAnswer = findView(R.id.tv_details_trueanswer);
        tv_trueAnalysis = findView(R.id.tv_details_analysis);
        tv_details_messge = findView(R.id.tv_details_messge);
        mWebView = findView(R.id.teacher_details_webview);
        // JavaScript, zoom, a wide viewport and a transparent background set up the question page
        // to render inside this layout; cached copies are used before the network.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 设置编码格式
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setSupportZoom(true);//启用支持缩放模式

        mWebView.getSettings().setBuiltInZoomControls(true); // 允许缩放，设置缩放按钮是否显示
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
        mWebView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the page load HTTP images, but no HTTP scripts, even when the page itself is
            // served over HTTPS. The API only exists from Lollipop onward.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Content is revealed only when the page reaches progress 100, so a page that never
        // finishes leaves the loading view showing.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    mContentView.showContentView();
                }
            }
        });
        // The title is formatted with the question's index and the host's total count, which is
        // passed as a String.
        mHeadView.setTitle(getResources().getString(R.string.homefragment_teacher_report_cur_all, mCallback.getQuestion().index, mCallback.getAllCount()));
        initData();
    }

    @Override
    public void onFragmentPause() {
        // Only the details request is tracked, so that is all pause cancels.
        if (mRequest != null) {
            mRequest.cancel();
        }

    }

    private void initData() {
        mContentView.showLoadingView();
        if (mRequest != null) {
            mRequest.cancel();
        }
        // The user's numeric mId is sent as a string along with the question id from the host.
        Requests.add(mRequest = Requests.getInstance().getSingleDetatilsReport(String.valueOf(mCallback.getCurrentUser().mId), mCallback.getQuestion().id, new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mContentView.showErrorView();
                // Every failure installs a retry that reruns initData.
                mContentView.setContentListener(new ContentView.ContentListener() {
                    @Override
                    public void onErrorClick(View v) {
                        initData();
                    }
                });
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
              DetailsReport mDetailsReport = Utils.jsonToolGetObject(response.toString(), DetailsReport.class);
              int code = mDetailsReport.code;
              // Any code other than 1 or 2 shows the server's msg if present and then takes the
              // error view path with a null error.
              if (code != 2 && code != 1) {
                    final String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                } else {
                  // Code 2 still renders the details, after a short 2000 ms toast of the server's
                  // msg.
                  if (code == 2) {
                    final String msg = response.optString("msg");
                    CloudToast.create(getActivityContext(), msg, 2000).show();
                  }
                  getDataToDisplay(mDetailsReport);

                }
            }
        }));
    }

    private void getDataToDisplay(DetailsReport mDetailsReport) {
        long currentTimes = System.currentTimeMillis();
        // The signature covers qid, subject, ts and key, and the URL below repeats the same four
        // values plus the sign. The current-millis ts gives each load a different URL.
        Map<String, String> maps = Maps.<String, String>hashMapBuilder().put("qid", Utils.emptyConverter(mDetailsReport.detail.id))
                .put("subject", Utils.emptyConverter(mDetailsReport.subjectCode))
                .put("ts", Utils.emptyConverter("" + currentTimes))
                .put("key", "YOUR_SIGN_KEY").build();
        String sign = Utils.sign(maps);
        String url = Requests.getInstance().getServer(false) + "/ques/detail/app?qid=" + mDetailsReport.detail.id + "&subject=" + mDetailsReport.subjectCode + "&ts=" + currentTimes + "&key=YOUR_SIGN_KEY&sign=" + sign;
        mWebView.loadUrl(url);
        // The answer letter and analysis text are shown as delivered, with no null conversion.
        tv_trueAnswer.setText(mDetailsReport.detail.answerChar);
        tv_trueAnalysis.setText(mDetailsReport.detail.analysis);
        initDetailsOptionLayout(mDetailsReport);
    }

    /**
     * Sorts the answers into buckets A, B, C and D, then inflates one row per bucket with its
     * count, its share of all answers, and, for wrong options, the student names. It also writes a
     * summary of how many students were wrong overall.
     */
    private void initDetailsOptionLayout(DetailsReport mDetailsReport) {
        List<DetailsReport.Answer> answersA = new ArrayList<>();
        List<DetailsReport.Answer> answersB = new ArrayList<>();
        List<DetailsReport.Answer> answersC = new ArrayList<>();
        List<DetailsReport.Answer> answersD = new ArrayList<>();
        // The denominator for every percentage is the total number of answers, including any that
        // did not fit a bucket.
        int allnumber = mDetailsReport.answers.size();
        int allErrNumCount = 0;
        List<List<DetailsReport.Answer>> answerlists = new ArrayList<>();
        try {
            for (int i = 0; i < mDetailsReport.answers.size(); i++) {
                String answer = mDetailsReport.answers.get(i).answer;
                // Exact matches on "A", "B" and "C" get their own buckets; every other value,
                // including lowercase or blank, falls into D.
                if (answer.equals("A")) {
                    answersA.add(mDetailsReport.answers.get(i));
                } else if (answer.equals("B")) {
                    answersB.add(mDetailsReport.answers.get(i));
                } else if (answer.equals("C")) {
                    answersC.add(mDetailsReport.answers.get(i));
                } else {
                    answersD.add(mDetailsReport.answers.get(i));
                }
            }
        } catch (Exception e) {
        }
        answerlists.add(answersA);
        answerlists.add(answersB);
        answerlists.add(answersC);
        answerlists.add(answersD);
        //动态载入选择题选项；
        mLinearLayout.removeAllViews();
        try {
            for (int i = 0; i < answerlists.size(); i++) {
                LayoutInflater mInflater = LayoutInflater.from(getActivityContext());
                View view = mInflater.inflate(R.layout.item_details_select_display, null);
                TextView tv_option = (TextView) view.findViewById(R.id.tv_option);
                TextView details_number_percent = (TextView) view.findViewById(R.id.details_number_percent);
                ScrollView details_display_scrollview = (ScrollView) view.findViewById(R.id.details_display_scrollview);
                TextView details_name = (TextView) view.findViewById(R.id.details_name);
                String name = "";
                List<DetailsReport.Answer> answers = answerlists.get(i);
                if (answers.size() > 0) {
                    // Correctness is read only from the bucket's first answer and applied to the
                    // whole bucket.
                    if (answers.get(0).correct.equals("false")) {
                        details_display_scrollview.setVisibility(View.VISIBLE);
                        for (int j = 0; j < answers.size(); j++) {
                            name += answers.get(j).studentName + ",";
                        }
                        // This counts the students who chose a wrong option. The summary below
                        // uses it as the numerator over all answers.
                        allErrNumCount += answers.size();
                        // Names are joined with a trailing comma that is cut at the last comma;
                        // for example "Li,Wang," becomes "Li,Wang".
                        details_name.setText(name.substring(0, name.lastIndexOf(",")));
                    } else {
                        details_display_scrollview.setVisibility(View.GONE);
                    }
                } else
                    details_display_scrollview.setVisibility(View.GONE);
                // This is how many students picked this option, whether it is right or wrong. For
                // example, 3 of 12 answers gives displayPercent(3, 12).
                int errCount = answerlists.get(i).size();
                String percent = Utils.displayPercent(errCount, allnumber);
                details_number_percent.setText(getResources().getString(R.string.homefragment_details_number_percent, String.valueOf(errCount), percent));
                // The row whose letter equals the correct answerChar is drawn in blue, and the
                // others are grey.
                if (String.valueOf(options.charAt(i)).equals(mDetailsReport.detail.answerChar)) {
                    tv_option.setTextColor(getResources().getColor(R.color.text_report_blue));
                    details_number_percent.setTextColor(getResources().getColor(R.color.text_report_blue));
                } else {
                    tv_option.setTextColor(getResources().getColor(R.color.text_quaternary));
                    details_number_percent.setTextColor(getResources().getColor(R.color.text_quaternary));
                }
                tv_option.setText(String.valueOf(options.charAt(i)));
                mLinearLayout.addView(view);
            }
        } catch (android.content.res.Resources.NotFoundException e) {
        }
        // For example, 12 answers with A correct and B=3, C=2, D=0 gives a wrong count of 5, so
        // displayPercent(5, 12).
        String percent = Utils.displayPercent(allErrNumCount, allnumber);
        tv_details_messge.setText(getResources().getString(R.string.homefragment_teacher_report_record_text_count, mDetailsReport.detail.answerChar, allErrNumCount, percent));
    }

    @Override
    public boolean onFragmentBackPressed(){
        // Pops this fragment off the support back stack right away and marks the press as handled.
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate();
        return true;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onLeftViewClick(TextView zytLeftView) {
        // The header's back button behaves the same as the system back key.
        onFragmentBackPressed();
    }

    /**
     * The host supplies the question being shown, the user whose ID goes into the request, and the
     * total question count for the title.
     */
    public interface Callback {
        PrepareReport.Questions getQuestion();

        User getCurrentUser();

        String getAllCount();
    }
}
