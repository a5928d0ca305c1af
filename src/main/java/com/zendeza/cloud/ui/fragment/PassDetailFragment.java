/*
 * Runs a timed oral-arithmetic pass attempt. It fetches the section's questions with the host
 * activity's credentials and loads each one as a signed page in a web view. The page's script
 * reports each answer back through a JavaScript bridge, and a popup keyboard forwards key presses
 * into the page. A countdown timer and the answer flow update the time and progress labels through
 * one shared Handler. After ten answers or the end of the list, the score decides between
 * submitting to the server and reporting failure; a timeout also reports failure, and destroy
 * resets the attempt's state on these paths.
 */
package com.zendeza.cloud.ui.fragment;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.PassQuestion;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.util.DensityUtils;
import com.zendeza.cloud.util.ScreenUtil;
import com.zendeza.cloud.util.TimerCountUtil;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.widgets.PacmanLoadingDialog;
import com.zendeza.common.util.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PassDetailFragment extends CloudFragment implements TimerCountUtil.TimerCallback,
        CloudWebView.WebListener, ContentView.ContentListener, View.OnClickListener {

    public static final String TAG = PassDetailFragment.class.getSimpleName();
    /**
     * Total countdown length in milliseconds (values are divided by 1000 to get seconds), so
     * 180000 gives three minutes.
     */
    public static final int COUNT_TIME = 180000;
    
    /**
     * Fail codes handed to Callback.setFailType so the failure screen can tell a timeout from a
     * low score.
     */
    public static final int PASS_FAIL_CODE_TIMEOUT = 100;
    public static final int PASS_FAIL_CODE_BELOW_MARK = 101;

    /**
     * Message "what" codes handled by mHandler to refresh the time label or the progress bar and
     * label.
     */
    public static final int MESSAGE_UPDATE_TIME = 0;
    public static final int MESSAGE_UPDATE_PROGRESS = 1;
    private Callback mCallback;
    private CloudWebView mWebView;
    public TextView tv_time, tv_progress;
    public ProgressBar mProgressBar;
    /**
     * Last value reported by the timer through onTimerCount, in milliseconds; read by the handler
     * and by the below-mark path.
     */
    private long mCurTime = 0;
    /**
     * Index of the question now shown, which is also the number answered so far; advanced by
     * answerResult and reset to 0 by destroy.
     */
    private int mCurIndex = 0;
    /**
     * Denominator for the progress label, set from the list size once questions load.
     */
    private int mQuestionCount = 0;
    private TimerCountUtil mTimer;
    /**
     * Built lazily by realStartInput; destroy dismisses it and sets it back to null so the next
     * attempt builds a fresh one.
     */
    private PopupWindow mSoftKeyPopWindow;
    private PopupWindow mPromptPopWindow;
    private Request mQuestionRequest;
    private Request mSubmitRequest;
    /**
     * Non-null only while a submit is in flight or after a pause interrupted one, which
     * onFragmentResume uses to decide whether to resubmit.
     */
    private PacmanLoadingDialog mLoadingDlg;
    /**
     * One entry per answer in the order given; scoring happens once it reaches ten entries or the
     * list runs out.
     */
    private List<QuestionInfo> mQuestionInfo = new ArrayList<QuestionInfo>();
    /**
     * Stays null until the question request returns a list; answerResult and createJson read it
     * without checking.
     */
    private List<PassQuestion> mQuestions;
    private String mSecionId;
    private String mChapterId;
    private LinearLayout mLinearLayout;
    private ContentView mContentView;

    /* Constructors */
    public PassDetailFragment() {
        super();
    }

    public static PassDetailFragment newInstance() {
        return new PassDetailFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast on attach, so every later mCallback call can assume a host that implements
        // Callback.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the " + TAG + "#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pass_detail, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // A pause dismisses the dialog and cancels the submit but leaves mLoadingDlg set, so
        // resume resends the result instead of starting over; clearing the field first lets submit
        // store its new dialog.
        if (mLoadingDlg != null) {
            mLoadingDlg = null;
            submit();
        } else {
            resumeFragment();
        }
    }

    /**
     * Runs on resume unless a submission cancelled by a pause is sent again instead. It resets
     * the attempt, reloads the section and questions and, after 600 ms, shows the custom keyboard
     * over the page.
     */
    public void resumeFragment() {
        // Stops the timer and clears counters and answers left from any earlier attempt before the
        // new list arrives.
        destroy();
        receiveData();
        loadQuestions();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                realStartInput();
            }
        }, 600);
    }

    /**
     * Copies the section and chapter ids from the host; getChapter must return non-null, since its
     * id is read directly.
     */
    public void receiveData() {

        mSecionId = mCallback.getSectionId();

        OralArithmeticFragment.ChapterBean chapterBean = mCallback.getChapter();
        mChapterId = chapterBean.id;

    }

    private void init(View view) {

        tv_time = findView(R.id.tv_time);
        tv_progress = findView(R.id.tv_progress);
        mProgressBar = findView(R.id.pb_progressBar);
        mLinearLayout = findView(R.id.ll_back);
        mLinearLayout.setOnClickListener(this);
        // The timer is created once here with COUNT_TIME as its total and this fragment as its
        // listener; loadQuestions starts it and destroy stops it.
        mTimer = new TimerCountUtil(100, COUNT_TIME);
        mTimer.setListener(this);
        //init webview
        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);
        mWebView = (CloudWebView) view.findViewById(R.id.paper_webview);
        // setJavaScriptEnabled returns the web view, which allows the chained listener call.
        mWebView.setJavaScriptEnabled(true).setWebListener(this);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setWebViewClient(new CloudWebView.CloudWebViewClient() {
            @Override
            public void onPageFinished(CloudWebView view, String url, int errorCode, boolean isTimeout) {

            }
        });
        // Only methods marked @JavascriptInterface are visible to the page under this name.
        mWebView.addJavascriptInterface(this, "zytApp");


        // Consumes every key event, so hardware keys never reach the page and each key shows the
        // leave prompt instead.
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, final KeyEvent event) {
                showPromptPopWindow();
                return true;
            }
        });
    }
	
    /**
     * Shows the loading view, then requests the question list for the current section; the
     * response picks the content, empty or error view.
     */
    private void loadQuestions() {
        mContentView.showLoadingView();
        Requests.add(mQuestionRequest = Requests.getInstance().getQuestionData(mCallback.getZytUserId(),
                mCallback.getZytToken(), mCallback.getZytMobile(), mSecionId, new 
                Response.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mContentView.showContentView();
                int code = response.optInt("code");
                // Codes 1 and 2 both count as success; code 2 also carries a message that is shown
                // briefly.
                if (code == 1 || code == 2) {
                    if (code == 2){
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 2000).show();
                    }
                    Gson gson = new Gson();
                    String questions = response.optString("questions");
                    mQuestions = gson.fromJson(questions, new TypeToken<List<PassQuestion>>() {
                    }.getType());
                    // The timer starts only for a non-empty list, so an empty section shows the
                    // empty view with no countdown running.
                    if (mQuestions != null && mQuestions.size() > 0) {
                        mTimer.start();
                        initProgressBar(mQuestions);
                        handleResponse(mQuestions);
                    } else {
                        mContentView.showEmptyView();
                    }
                } else {
                    String msg = response.optString("msg");
                    if ( ! TextUtils.isEmpty( msg ) ) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    // Any other code reuses the error path with a null error, which cancels the
                    // request and shows the error view.
                    onErrorResponse(null);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                cancelQuestionRequest();
                mContentView.showErrorView();
            }
        }));
    }

    private void cancelQuestionRequest(){
        if (mQuestionRequest != null){
            mQuestionRequest.cancel();
        }
    }

    /**
     * The bar's max is the full list size while answering stops at ten; with 15 questions the bar
     * and label stop at 10/15.
     */
    private void initProgressBar(List<PassQuestion> data) {
        if (data != null && data.size() > 0) {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setMax(data.size());
            mProgressBar.setProgress(0);
            mQuestionCount = data.size();
            mHandler.sendEmptyMessage(MESSAGE_UPDATE_PROGRESS);
        }
    }

    /**
     * Only the first question is loaded here; answerResult loads each later one.
     */
    private void handleResponse(List<PassQuestion> data) {
        if (data != null && data.size() > 0) {
            loadQuestion(data.get(0).getTikuId());
        }

    }

    /**
     * Signs uid, qid and token with Utils.sign, using the token and mobile, and puts the same
     * values plus the signature into the page's query string.
     */
    private void loadQuestion(String qid) {
        
        Map<String,String> maps = Maps.<String,String>hashMapBuilder()
                .put("uid", mCallback.getZytUserId())
                .put("qid", qid)
                .put("token", mCallback.getZytToken())
                .build();
        String sign = Utils.sign(maps, mCallback.getZytToken(), mCallback.getZytMobile());
        Requests.getInstance();
        String url = "https://www.homework-app.example/ajax/calculation/detail?qid="
                + qid + "&uid=" + mCallback.getZytUserId() + "&token=" + mCallback.getZytToken()
                + "&sign=" + sign;
        
        // Posted through mHandler so loadUrl runs on the handler's thread, whichever thread called
        // this.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });

    }

    public void back() {
        showPromptPopWindow();
    }

    @Override
    public void onTimerStart() {

    }

    @Override
    public void onTimerResume() {

    }

    @Override
    public void onTimerStop() {

    }

    /**
     * Records the timeout reason and resets the attempt before the failure screen is shown; the
     * screen switch is posted through mHandler.
     */
    @Override
    public void onTimerTimeup() {
        
        mCallback.setFailType(PASS_FAIL_CODE_TIMEOUT);
        destroy();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.showPassFailedFragment();
            }
        });
    }

    @Override
    public void onTimerCount(long curTime) {
        // Stores the value and lets the handler update the label, keeping view access on the
        // handler's thread.
        mCurTime = curTime;
        mHandler.sendEmptyMessage(MESSAGE_UPDATE_TIME);
    }

    @JavascriptInterface
    public void stopInput() {

    }

    @JavascriptInterface
    public void startInput() {

    }

    /**
     * Called by page script after each answer. It records the answer under the current index,
     * advances the index and refreshes progress. With 12 questions the tenth answer makes the list
     * size 10, so scoring starts; with 6 questions scoring starts after the sixth.
     */
    @JavascriptInterface
    public void answerResult(boolean isCorrect) {
        mQuestionInfo.add(new QuestionInfo(mCurIndex, isCorrect));
        ++mCurIndex;
        mHandler.sendEmptyMessage(MESSAGE_UPDATE_PROGRESS);
        if (mQuestionInfo.size() < 10 && mCurIndex < mQuestions.size()) {
            // Waits 500 ms before the next question and checks the index again when the runnable
            // runs, since it can change during the delay.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mCurIndex < mQuestions.size()) {
                        loadQuestion(mQuestions.get(mCurIndex).getTikuId());
                    }
                }
            }, 500);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A score of 60 or more submits the questions to the server; below that the
                    // fail type, score and seconds from the last timer value go to the host before
                    // the failure screen.
                    int score = calculate(mQuestionInfo);
                    if (score >= 60) {
                        submit();
                    } else {
                        mCallback.setFailType(PASS_FAIL_CODE_BELOW_MARK);
                        mCallback.setScore(score);
                        int seconds = (int) (mCurTime / 1000);
                        mCallback.setSeconds(seconds);
                        destroy();
                        mCallback.showPassFailedFragment();
                    }
                }
            }, 500);
        }
    }

    /**
     * Returns the percentage of correct answers, truncated to an int: 6 of 10 gives 60, exactly
     * the pass mark, and 2 of 3 gives 66. An empty or null list gives 0.
     */
    private int calculate(List<QuestionInfo> data) {
        int score = 0;
        if (data != null && data.size() > 0) {
            int total = data.size();
            int count = 0;
            for (int i = 0; i < total; i++) {
                if (data.get(i).isCorrect()) {
                    ++count;
                }
            }
            float result = (float) count / total;
            score = (int) (result * 100);
        }

        return score;
    }

    /**
     * The listener dismisses the local loadingDlg copy, so it always closes the dialog it opened
     * even if mLoadingDlg is replaced or cleared meanwhile.
     */
    private void submit() {
        final PacmanLoadingDialog loadingDlg = new PacmanLoadingDialog(getActivity());
        loadingDlg.show();
        mLoadingDlg = loadingDlg;
        String json = createJson();
        Requests.add(mSubmitRequest = Requests.getInstance().submitPassResult(mCallback.getZytUserId(),
                mCallback.getZytToken(), mCallback.getZytMobile(), mChapterId, mSecionId, json,
                new Response.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingDlg.dismiss();
                mLoadingDlg = null;
                int code = response.optInt("code");
                if (code == 1 || code == 2) {
                    if (code == 2){
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 2000).show();
                    }
                    JSONObject dataObject = null;
                    JSONObject sectionObject = null;
                    int score = 0;
                    int seconds = 0;
                    // Answer seconds and score come from the response's "section" object; if
                    // either is missing, both fall back to 0 and the success screen still shows.
                    try {
                        dataObject = new JSONObject(response.toString());
                        sectionObject = dataObject.getJSONObject("section");
                        seconds = sectionObject.getInt("answerSeconds");
                        score = sectionObject.getInt("score");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mCallback.setScore(score);
                    mCallback.setSeconds(seconds);
                    destroy();
                    mCallback.showPassSuccessfulFragment();
                } else {
                    // Codes other than 1 and 2 show the message and then run the error path, which
                    // only cancels and closes the dialog; the user stays on this page.
                    String msg = response.optString("msg");
                    if ( ! TextUtils.isEmpty( msg ) ) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (mSubmitRequest != null) {
                    mSubmitRequest.cancel();
                }
                loadingDlg.dismiss();
                mLoadingDlg = null;
            }
        }));
    }

    /**
     * Builds {"qids":[...]} from every loaded question id, answered or not: ids a and b give
     * {"qids":["a","b"]}. The substring drops the trailing comma and needs at least one question,
     * which holds because answers only arrive after a non-empty list.
     */
    private String createJson() {
        String front = "{\"qids\":[";
        String back = "]}";
        String queation = "";
        for (int i = 0; i < mQuestions.size(); i++) {
            String tempStr = "\"" + mQuestions.get(i).getTikuId() + "\",";
            queation += tempStr;
        }
        queation = queation.substring(0, queation.length() - 1);
        return front + queation + back;
    }

    /**
     * Builds the keyboard popup once and shows it at the bottom of the window that holds the time
     * label's parent view.
     */
    public void realStartInput() {
        if (null == mSoftKeyPopWindow) {
            LinearLayout popView = (LinearLayout) View.inflate(getApplicationContext(), R.layout.item_keyboard_pop_window, null);
            mSoftKeyPopWindow = new PopupWindow(getApplicationContext());
            mSoftKeyPopWindow.setBackgroundDrawable(new BitmapDrawable());
            mSoftKeyPopWindow.setContentView(popView);
            mSoftKeyPopWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mSoftKeyPopWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            initKeyBoard(popView);
        }

        mSoftKeyPopWindow.showAtLocation((View) tv_time.getParent(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Maps each symbol by index to a view named tv_key0 to tv_key17, so tv_key0 sends "+" and
     * tv_key4 sends "=". The layout must contain all of these ids as well as ll_delete and
     * tv_submit. Symbols that Utils.isNumeric accepts get the white style and the others the gray
     * one.
     */
    private void initKeyBoard(View keyboard) {
        final String[] arrSymbol = {"+", "1", "2", "3", "=", "-", "4", "5", "6", "<", "×", "7", "8", "9", ">", "÷", ".", "0"};
        String key = "tv_key";
        for (int i = 0; i < arrSymbol.length; i++) {
            int id = getResources().getIdentifier(key + i, "id", getActivity().getPackageName());
            TextView view = (TextView) keyboard.findViewById(id);
            final int finalI = i;
            if (Utils.isNumeric(arrSymbol[finalI])) {
                view.setBackgroundResource(R.drawable.selector_pass_softkey_white);
            } else {
                view.setBackgroundResource(R.drawable.selector_pass_softkey_gray);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadSoftKey(arrSymbol[finalI]);
                }
            });
        }

        int id = getResources().getIdentifier("ll_delete", "id", getActivity().getPackageName());
        LinearLayout delete = (LinearLayout) keyboard.findViewById(id);
        delete.setBackgroundResource(R.drawable.selector_pass_softkey_gray);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSoftKey("backspace");
            }
        });
        id = getResources().getIdentifier("tv_submit", "id", getActivity().getPackageName());
        TextView submit = (TextView) keyboard.findViewById(id);
        submit.setBackgroundResource(R.drawable.selector_pass_softkey_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The submit key sends 'ok' to the page's apiKeyPress, which then
                            // reports the answer back through answerResult.
                            mWebView.loadUrl("javascript:apiKeyPress('ok');");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Wraps the key in single quotes inside a javascript: URL that calls the page's apiKeyPress;
     * keys come only from the fixed symbols and "backspace".
     */
    private void loadSoftKey(final String key) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:apiKeyPress('" + key + "');");
            }
        });
    }

    @Override
    public void onErrorClick(View view) {

    }

    @Override
    public void onTimeout(CloudWebView webView) {

    }

    @Override
    public void onError(CloudWebView webView) {

    }

    @Override
    public void onClick(View v) {
        if (v == mLinearLayout) {
            back();
        }
    }

    /**
     * Dims the activity to half alpha on each show and restores it in the dismiss listener. The
     * popup is built once: its width is the screen width less a 41 dp margin on each side, cancel
     * abandons the attempt, and the submit button only closes the prompt so answering goes on.
     */
    @SuppressWarnings("deprecation")
	private void showPromptPopWindow() {
        Utils.setWindowAlpha(getActivity(), 0.5f);
        if (mPromptPopWindow == null) {
            LinearLayout popView = (LinearLayout) View.inflate(getApplicationContext(), R.layout.item_prompt_save_popwin, null);
            mPromptPopWindow = new PopupWindow(getApplicationContext());
            mPromptPopWindow.setBackgroundDrawable(null);
            mPromptPopWindow.setContentView(popView);
            mPromptPopWindow.setWidth( ScreenUtil.screenWidth - DensityUtils.dp2px(41, ScreenUtil.scale  )*2 );
            mPromptPopWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mPromptPopWindow.setOutsideTouchable(true);
            TextView tv_cancel = (TextView) popView.findViewById(R.id.tv_cancel);
            TextView tv_submit = (TextView) popView.findViewById(R.id.tv_submit); 
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPromptPopWindow.dismiss();
                    destroy();
                    mCallback.hidePassDetail();
                }
            });
            tv_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPromptPopWindow.dismiss();
                }
            });
            mPromptPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    Utils.setWindowAlpha(getActivity(), 1f);
                }
            });
        }
        mPromptPopWindow.showAtLocation((View) tv_time.getParent(), Gravity.CENTER, 0, 0);
    }

    /**
     * Dismisses the prompt at once but the keyboard popup only on a later handler pass, then
     * zeroes counters, clears answers and stops the timer. It neither cancels requests nor clears
     * mQuestions.
     */
    private void destroy() {
        if (mPromptPopWindow != null && mPromptPopWindow.isShowing()) {
            mPromptPopWindow.dismiss();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (mSoftKeyPopWindow != null && mSoftKeyPopWindow.isShowing()) {
                        mSoftKeyPopWindow.dismiss();
                        mSoftKeyPopWindow = null;
                    }
                }
            }
        });
        mCurTime = 0;
        mCurIndex = 0;
        mQuestionCount = 0;
        mQuestionInfo.clear();
        mTimer.stop();
    }

    /**
     * Detaches the web view from its parent before destroying it, and closes the prompt if one was
     * built.
     */
    public void destroyWebView() {
        if (mWebView != null) {
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
        }

        if (mPromptPopWindow != null) {
            mPromptPopWindow.dismiss();
        }

    }

    /**
     * Back is always consumed and routed to the leave prompt.
     */
    @Override
    public boolean onFragmentBackPressed() {
        showPromptPopWindow();
        return true;
    }

    /**
     * Cancels both requests and closes the dialog, but keeps mLoadingDlg so onFragmentResume can
     * resend the submission.
     */
    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        if (mQuestionRequest != null){
            mQuestionRequest.cancel();
        }
        if (mSubmitRequest != null){
            mSubmitRequest.cancel();
        }
        if (mLoadingDlg != null) {
            mLoadingDlg.dismiss();
        }
    }

    /**
     * Created with no Looper argument, so it runs on the looper of the thread that constructs the
     * fragment. Bridge and timer callbacks post here to reach the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_UPDATE_TIME:
                    int seconds = (int) (mCurTime / 1000);
                    tv_time.setText(TimerCountUtil.formateMiniteTime(mCurTime));
                    break;
                case MESSAGE_UPDATE_PROGRESS:
                    mProgressBar.setProgress(mCurIndex);
                    // Shows answered over total, e.g. "3/12" after three answers in a
                    // twelve-question list.
                    tv_progress.setText(mCurIndex + "/" + mQuestionCount);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Contract the host activity must implement: it supplies the section, chapter and account
     * values and receives the score, seconds, fail type and navigation calls.
     */
    public interface Callback {
        public OralArithmeticFragment.ChapterBean getChapter();

        public String getSectionId();

        public User getCurrentUser();

        public String getZytMobile();

        public String getZytToken();

        public String getZytUserId();

        public void hidePassDetail();

        public void showPassFailedFragment();

        public void showPassSuccessfulFragment();

        public void setScore(int score);

        public void setSeconds(int seconds);

        public void setFailType(int failCode);
    }

    /**
     * Holds one answer; id is the question's position when it was answered, not its server id.
     */
    public class QuestionInfo {
        private int id;
        private boolean isCorrect;

        public QuestionInfo(int id, boolean isCorrect) {
            this.id = id;
            this.isCorrect = isCorrect;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public boolean isCorrect() {
            return isCorrect;
        }

        public void setIsCorrect(boolean isCorrect) {
            this.isCorrect = isCorrect;
        }
    }


}
