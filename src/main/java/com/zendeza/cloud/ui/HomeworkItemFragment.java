/*
 * Shows one homework exercise page in a WebView and lets the page's scripts call back into the app
 * through the cloudApp bridge; the host activity supplies the ids, the question list and the
 * screen changes through Callback. loadData builds the page URL from the callback values and shows
 * the loading view until the WebView listeners replace it with content or error. When the host
 * reports "PaperHomeworkActivity", each finished page load starts a one-second countdown from left
 * time minus cost time and shows it in the head view. The elapsed ticks are handed to setCostTime
 * when the page reloads, the time runs out or the view is destroyed.
 */
package com.zendeza.cloud.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.example.stukid.penwrapper.PenWrapper;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.DateUtils;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeworkItemFragment extends CloudFragment implements ContentView.ContentListener,
        CloudWebView.WebListener, HeadView.HeadLeftViewClickListener {

    /**
     * Serves as both the countdown period, giving one tick per second, and the pause after a
     * finished paper submit before MainActivity is opened.
     */
    public static final long SUBMIT_DELAY_TIME = 1000L;

    public static final String TAG = "HomeworkItemFragment";

    /**
     * Built once when the class loads, from the server address that Requests returns;
     * Utils.generateUrl appends the query values to it.
     */
    public static final String BASE_URL = Requests.getInstance().getServer(false) + "/app/page/exercise/do?";

    private Callback mCallback;
    private ContentView mContentView;
    private HeadView mHeadView;
    private CloudWebView mWebView;

    /**
     * Seconds counted by the current CountTimeTask; it is set back to 0 each time it is passed to
     * setCostTime.
     */
    private long mCostTime = 0;
    /**
     * Remaining seconds, started at getLeftTime minus getCostTime (floored at 0) and decremented
     * on the timer thread once per tick.
     */
    private long mTimeCount;
    private Timer timer;
    private CountTimeTask timerTask;
    private CloudDialog mCloudPushDialog;
    /**
     * Question ids cached by loadData for a paper host; goToQuestion uses their positions to
     * number the title.
     */
    private List<String> quesList;

    public static HomeworkItemFragment newInstance() {
        return new HomeworkItemFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        // Every later method dereferences mCallback without a null check, so a host that does not
        // implement Callback is rejected here with an exception.
        super.onAttach(activity);
        // activity必须实现回调方法
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException();
        }
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_homework_item, container, false);
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);
        mHeadView = findView(R.id.head_view);
        // ==== web view
        mWebView = findView(R.id.web_view);
        // The bridge methods below depend on JavaScript being on, and the page uses the UTF-8
        // default encoding.
        mWebView.setJavaScriptEnabled(true).setWebListener(this)
                .setSupportZoom(false).setDefaultTextEncodingName("UTF-8");
        // ==== set mixed content mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode exists from API 21, so the guard keeps older devices from calling
            // it.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mWebView.setWebViewClient(new CloudWebView.CloudWebViewClient() {
            @Override
            public void onPageFinished(CloudWebView view, String url, int progress, boolean timeout) {
                super.onPageFinished(view, url, progress, timeout);
                if (timeout) {
                    mContentView.showErrorView();
                } else {
                    mContentView.showContentView();

                    // Only a paper host gets the countdown; for other hosts a finished load just
                    // shows the content and locks editing.
                    if (mCallback.attachWho().equals("PaperHomeworkActivity")) {
                        // A page finish can happen many times (jumps, refreshes, retries), so the
                        // previous timer is dropped and the ticks counted so far are handed over
                        // before a fresh count starts.
                        if (timer != null) {
                            timer.cancel();
                        }
                        timer = new Timer();
                        if (timerTask != null) {
                            mCallback.setCostTime(mCostTime);
                            mCostTime = 0;
                            timerTask.cancel();
                            timerTask = null;
                        }

                        // For example, left time 600 and cost time 120 give 480 ticks; left 100
                        // and cost 150 give 0, so the first tick already reports expiry.
                        mTimeCount = mCallback.getLeftTime() > mCallback.getCostTime() ? mCallback.getLeftTime() - mCallback.getCostTime() : 0;
                        timerTask = new CountTimeTask();
                        // The first tick comes one second after scheduling and then one arrives
                        // every second.
                        timer.schedule(timerTask, SUBMIT_DELAY_TIME, SUBMIT_DELAY_TIME);
                    }
                    // Runs after every successful load, so the page is always shown with editing
                    // turned off.
                    mWebView.loadUrl("javascript:setEditable(false);");
                }
            }
        });
        // ==== js
        mWebView.addJavascriptInterface(this, "cloudApp");
        if (mCallback.attachWho().equals("PaperHomeworkActivity")) {
            ((PaperHomeworkActivity) getActivity()).setChangeSectionCallback(new PaperHomeworkActivity.ChangeSectionCallback() {
                @Override
                public void onPrev(int flag) {
                    jump(flag);
                }

                @Override
                public void onNext(int flag) {

                    jump(flag);
                }
            });
            mHeadView.setVisibility(View.VISIBLE);
            mHeadView.setLeftViewClickListener(this);
            mHeadView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_count_down, 0, 0, 0);
            mHeadView.getRightTextView().setCompoundDrawablePadding(10);

            // Shows the starting remaining time before the first page load finishes, using the
            // same floor at 0 as the countdown.
            mHeadView.getRightTextView().setText(DateUtils.getCountDownTime((int) (mCallback.getLeftTime() > mCallback.getCostTime() ?
                    mCallback.getLeftTime() - mCallback.getCostTime() : 0)));
        }

        if (mWebView != null) {
            mWebView.setFocusableInTouchMode(true);
            mWebView.requestFocus();
            //键盘监听事件
            mWebView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacting only to ACTION_UP handles one press once. onFragmentBackPressed
                    // always returns true, so the || never reaches onActivityBackPressed.
                    return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                            && (onFragmentBackPressed() || onActivityBackPressed());
                }
            });
        }
        loadData();
    }

    /**
     * 处理笔尖上下题的跳转   1 预览页选择题目    3 空白纸变实体纸  4 刷新当前页
     *
     * @param flag
     */
    private void jump(int flag) {
        if (flag == 1) {//当前纸张预览
            mCallback.showPaperHomeworkPreviewFragment(this);
        } else if (flag == 4) {//刷新当前页
            loadData();
        } else if (flag == 3) {//变实体
            int type = mCallback.getUseType();
            if (type == 0) {//空白纸
                mCallback.showPaperHomeworkSelectToolsFragment(this);
            } else if (type == 1) {//实体纸

                // A physical sheet needs the pen, so an unconnected pen sends the user to the
                // connection screen first.
                PenWrapper mPenWrapper = PenWrapper.getInstance(CloudApplication.getInstance());

                if (mPenWrapper.isConnected()) {//已连接
                    mCallback.showPaperHomeworkFragment(this);
                } else {//未连接
                    mCallback.showPenConnectionFragment(this);
                }

            } else if (type == 2) {//拍照
                mCallback.showPaperHomeworkPhotoFragment(this);
            }
        }
    }

    private void loadData() {
        // The page-finish, timeout and error handlers are what later swap this loading view for
        // content or an error.
        mContentView.showLoadingView();
        if (mCallback.attachWho().equals("PaperHomeworkActivity")) {
            // The paper host passes true as the first flag to generateUrl; the other host passes
            // false, and everything else is the same.
            mWebView.loadUrl(Utils.generateUrl(BASE_URL, mCallback.getAssignmentId(), mCallback.getCurrentUserId(), mCallback.getQids(), true, false, mCallback.getJumpIndex()),
                    ((CloudApplication) CloudApplication.getInstance()).getHeaders());

            quesList = mCallback.getQuestionIdList();
            if (quesList != null && quesList.size() != 0) {
                // The jump index is zero-based, so index 2 in a list of 10 shows as question 3 of
                // 10.
                mHeadView.setTitle(getString(R.string.paper_question_num_tip, mCallback.getJumpIndex() + 1, quesList.size()));
            } else {
                mHeadView.setTitle("");
            }
        } else {
            mWebView.loadUrl(Utils.generateUrl(BASE_URL, mCallback.getAssignmentId(), mCallback.getCurrentUserId(), mCallback.getQids(), false, false, mCallback.getJumpIndex()),
                    ((CloudApplication) CloudApplication.getInstance()).getHeaders());
        }
    }

    @JavascriptInterface
    public void goBack() {
        // Bridge calls arrive on a WebView thread, not the main thread, so each one posts its work
        // to mUiHandler before touching views or callbacks.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                onFragmentBackPressed();
            }
        });
    }

    @JavascriptInterface
    public void prevSection(boolean isFinish) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback.attachWho().equals("PaperHomeworkActivity")) {
                    mCallback.setPreSectionInfo();
                } else {
                    onFragmentBackPressed();
                }
            }
        });
    }

    @JavascriptInterface
    public void nextSection(boolean isFinish) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback.attachWho().equals("PaperHomeworkActivity")) {
                    mCallback.setNextSectionInfo();
                } else if (mCallback.attachWho().equals("HomeworkActivity")) {
                }
            }
        });
    }

    @JavascriptInterface
    public void finish(final boolean isFinish) {
        // Unlike the other bridge methods, the host check here runs on the calling thread and only
        // the UI work is posted.
        if (mCallback.attachWho().equals("PaperHomeworkActivity")) {
            if (isFinish) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                        // Any earlier push dialog is cancelled first so that only one is on
                        // screen.
                        mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, null, null, null);
                        mCloudPushDialog.show();
                    }
                });
                // One second after the push dialog appears, it is dismissed and MainActivity is
                // started.
                mUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                        Intent intent = new Intent(getActivityContext(), MainActivity.class);
                        startActivity(intent);
                    }
                }, SUBMIT_DELAY_TIME);
            } else {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSuccessDialog(isFinish);
                    }
                });
            }
        } else if (mCallback.attachWho().equals("HomeworkActivity")) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showSuccessDialog(isFinish);
                }
            });
        }
    }

    @JavascriptInterface
    public void goToQuestion(final String questionId) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback.attachWho().equals("PaperHomeworkActivity") && quesList != null && !(quesList.size() == 0)) {
                    int index = quesList.indexOf(questionId);
                    if (index >= 0) {
                        mHeadView.setTitle(getString(R.string.paper_question_num_tip, (index + 1), quesList.size()));
                    }
                } else {
                    mHeadView.setTitle("");
                }
            }
        });
    }

    @Override
    public boolean onFragmentBackPressed() {
        if (mCallback.attachWho().equals("PaperHomeworkActivity")) {
            mCallback.showPaperHomeworkPreviewFragment(this);
        } else {
            mCallback.showPaperHomeworkFragment(this);
        }
        return true;
    }

    @Override
    public void onErrorClick(View view) {
        // The retry button on the error view reloads the same URL built from the current callback
        // values.
        loadData();
    }

    @Override
    public void onTimeout(CloudWebView webView) {
        // Loading is stopped first so a late page finish does not replace the error view.
        mWebView.stopLoading();
        mContentView.showErrorView();
    }

    @Override
    public void onError(CloudWebView webView) {
        mContentView.showErrorView();
    }

    /**
     * With isFinish true the dialog shows the submit-success text and its button opens
     * MainActivity; with false it shows the not-done text and its button calls the page's redo()
     * function.
     */
    private void showSuccessDialog(final boolean isFinish) {
        CloudDialog successDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON,
                getString(isFinish ? R.string.homework_submit_success : R.string.homework_not_done),
                null, getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                if (isFinish) {
                    Intent intent = new Intent(getActivityContext(), MainActivity.class);
                    startActivity(intent);
                } else {
                    mWebView.loadUrl("javascript:redo()");
                }
            }

            @Override
            public void negativeClicked() {
            }
        });
        successDialog.show();
    }


    @Override
    public void onLeftViewClick(TextView textView) {
        onFragmentBackPressed();
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }

    @Override
    public void onDestroyView() {
        // The ticks counted so far are handed to the callback and both the task and the timer are
        // cancelled, so no further ticks post updates to a destroyed view.
        super.onDestroyView();
        if (timerTask != null) {
            mCallback.setCostTime(mCostTime);
            mCostTime = 0;
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    /**
     * The counters change on the Timer thread, and the expiry check and head view update run on
     * the main thread through mUiHandler. When the count reaches 0 the task hands over its cost
     * time, cancels itself, shows 00 in red and opens the expiry dialog. For example, a start of 3
     * expires on the third tick.
     */
    class CountTimeTask extends TimerTask {
        @Override
        public void run() {
            mTimeCount--;
            mCostTime++;
            if (mUiHandler != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mTimeCount <= 0) {
                            if (timerTask != null) {
                                mCallback.setCostTime(mCostTime);
                                mCostTime = 0;
                                timerTask.cancel();
                                timerTask = null;
                            }
                            mHeadView.getRightTextView().setText(DateUtils.getCountDownTime(0));
                            mHeadView.getRightTextView().setTextColor(getResources().getColor(R.color.text_red));
                            showDialogForExpired();
                        } else {
                            mHeadView.getRightTextView().setText(DateUtils.getCountDownTime((int) mTimeCount));
                        }
                    }
                });
            }
        }
    }

    /**
     * Shown only to a paper host; confirming it leaves through onFragmentBackPressed, which opens
     * the preview screen.
     */
    private void showDialogForExpired() {
        if (mCallback.attachWho().equals("PaperHomeworkActivity")) {
            CloudDialog successDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON,
                    getString(R.string.paper_force_submit),
                    null, getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
                @Override
                public void positiveClicked() {
                    onFragmentBackPressed();
                }

                @Override
                public void negativeClicked() {
                }
            });
            successDialog.show();
        }
    }

    /**
     * Contract the host activity must meet; onAttach enforces it. Most methods supply the page
     * parameters, and the show methods switch screens, receiving this fragment as the caller.
     */
    public interface Callback {
        /**
         * getLeftTime and getCostTime are always combined as their difference floored at 0,
         * counted in one-second ticks.
         */
        long getLeftTime();

        long getCostTime();

        /**
         * Receives mCostTime, the ticks the current task counted since the previous handoff.
         */
        void setCostTime(long costTime);

        /**
         * 获取向哪个activity里面发送消息
         */
        String attachWho();

        /**
         * 作业id
         */
        String getAssignmentId();

        /**
         * User id.
         *
         * @return user id
         */
        String getCurrentUserId();

        /**
         * 题目id
         */
        String getQids();

        /**
         * 上一节点
         */
        void setPreSectionInfo();

        /**
         * 下一节点
         */
        void setNextSectionInfo();

        void showPaperHomeworkPreviewFragment(HomeworkItemFragment fragment);

        void showPaperHomeworkFragment(HomeworkItemFragment fragment);

        void showPaperHomeworkSelectToolsFragment(HomeworkItemFragment fragment);

        void showPenConnectionFragment(HomeworkItemFragment fragment);

        void showPaperHomeworkPhotoFragment(HomeworkItemFragment fragment);

        /**
         * 公式纸类型
         * 空白纸 0
         * 实体纸 1
         * 拍照 2
         */
        int getUseType();

        /**
         * 题目id数组
         */
        List<String> getQuestionIdList();

        /**
         * Zero-based position, used both in the page URL and, plus one, in the title.
         */
        int getJumpIndex();

        void setJumpIndex(int i);

    }

}
