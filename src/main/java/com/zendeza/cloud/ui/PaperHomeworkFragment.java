/*
 * Shows one section of a paper assignment in a web view above a drawing board fed by a smart pen,
 * and tracks the time spent on each question against a countdown. The host activity, reached
 * through Callback, supplies the assignment, user, question list, section and time budget. The
 * page calls back through the JavaScript bridge registered as "cloudApp". Moves between questions,
 * whether from buttons, swipes or the page, go through onNext or prev and then updatePageInfo,
 * which saves a dirty drawing under an assignment_question_page key and loads the next one. Time
 * is checkpointed into mArrayMap by checkInfoMap and written to storage by saveData before the
 * fragment hands over to another screen.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.stukid.penwrapper.BatteryState;
import com.example.stukid.penwrapper.FrameSize;
import com.example.stukid.penwrapper.PenWrapper;
import com.example.stukid.penwrapper.Point;
import com.example.stukid.penwrapper.WrapperListeners;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.listeners.CloudGestureListener;
import com.zendeza.cloud.util.BitmapListCacheHelper;
import com.zendeza.cloud.util.DateUtils;
import com.zendeza.cloud.util.PictureUtil;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedImageView;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.PenView;
import com.zendeza.cloud.widgets.DrawingBoard;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must implement Callback, which onAttach checks. It must also be a PaperHomeworkActivity
 * and a CloudSwipeActivity, because onViewCreated, onFragmentResume and onFragmentPause cast
 * getActivity() to those types.
 */
public class PaperHomeworkFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener,
        CloudWebView.WebListener, View.OnClickListener {

    public static final String TAG = "PaperHomeworkFragment";

    /**
     * Contract with the host activity. The question ids, jump index, section list and time budget
     * all live on the host. This fragment reads them and asks the host to move between sections.
     * reloadPageInfo reads the current question from getSectionInfo().idList at getJumpIndex().
     */
    public interface Callback {
        String getAssignmentId();

        String getCurrentUserId();

        String getQids();

        int getJumpIndex();

        void setJumpIndex(int index);

        List<String> getQuestionIdList();

        List<PaperHomeworkPreviewFragment.SectionInfo> getSectionInfoList();

        PaperHomeworkPreviewFragment.SectionInfo getSectionInfo();

        void setNextSectionInfo();

        void setPreSectionInfo();

        boolean isLastSection();

        void showHomeworkItemFragment(PaperHomeworkFragment fragment);

        void showPaperHomeworkPreviewFragment(PaperHomeworkFragment fragment);

        void setIsResume(boolean isResume);

        /**
         * The countdown subtracts one from left time minus cost time every second, so both values
         * are counted in seconds.
         */
        long getLeftTime();

        long getCostTime();

        void setCostTime(long costTime);

        /**
         * Turned off and on again by the web view's touch listener around horizontal drags.
         */
        void setGestureEnable(boolean enable);
    }

    private CloudDialog mCloudDialog;

    /**
     * Only the toggle button flips this flag. modifyStatus forces it closed for GRANDE and VENTI
     * and leaves it unchanged for TALL.
     */
    private boolean isDrawAreaOpen;
    /**
     * Layout modes chosen by modifyStatus from the page height. TALL fits in the top third of the
     * content area, GRANDE fits above the toggle strip, and VENTI is taller than that.
     */
    public static final int STATUS_TALL = 1;
    public static final int STATUS_GRANDE = 2;
    public static final int STATUS_VENTI = 3;
    private int mStatus;
    private RelativeLayout mContainerView;
    private HeadView mHeadView;
    private CloudWebView mWebView;
    /**
     * Both values are in dp and are converted with Utils.dip2px before they are used.
     */
    public static final int HEAD_VIEW_HEIGHT = 60;
    public static final int TOGGLE_VIEW_HEIGHT = 30;
    /**
     * A value of 0 means the page has not been measured yet. onPageFinished sets it only while it
     * is 0, and setWebViewHeight only while it is 0 or less.
     */
    private int mOriginalWebViewHeight;
    /**
     * Display height minus the status bar and the head view, set in onFragmentResume before any
     * page load can call modifyStatus.
     */
    private int mContentHeight;
    private FrameSize mFrameSize;
    private View mAreaView;
    private LinearLayout mBtnContainer;
    private ImageView mToggleView;
    private TextView mTipsView;
    private TextView mPreView;
    private TextView mNextView;
    private ImageView mPagePre;
    private ImageView mPageNext;
    private TextView mPageInfo;
    private CheckedImageView mEraserView;
    private CheckedImageView mPenView;
    private DrawingBoard mDrawingBoard;
    private PenView mPenIconView;
    private PenWrapper mPenWrapper;

    /**
     * mCurrentPage is 0-based. mTotalPages is at least 1 after updateTotalPage, onNext or prev,
     * and the add-page branch in onClick raises it by one.
     */
    private int mTotalPages = 1;
    private int mCurrentPage = 0;

    private BitmapListCacheHelper mCacheHelper;

    /**
     * Built once when the class loads, from the server that Requests returns at that moment.
     */
    public static final String BASE_URL = Requests.getInstance().getServer(false) + "/app/page/exam/do?";

    /**
     * mTimeCount holds the remaining seconds and CountTimeTask decrements it. mCurrentTime holds
     * its value at the last checkpoint, so mCurrentTime - mTimeCount is the number of seconds
     * spent since then.
     */
    private long mCurrentTime = 0;
    private String mCurrentQuestionId;

    private GestureDetector mGestureDetector;

    /**
     * Registered with the host in onFragmentResume and removed in onFragmentPause, so swipes reach
     * mGestureDetector only while the fragment is resumed.
     */
    CloudSwipeActivity.FragmentTouchListener mFragmentTouchListener = new CloudSwipeActivity.FragmentTouchListener() {
        @Override
        public void onTouch(MotionEvent ev) {
            mGestureDetector.onTouchEvent(ev);
        }
    };

    private long mTimeCount;

    /**
     * Per-question info keyed by question id. onViewCreated replaces it with the map stored for
     * the assignment.
     */
    private ArrayMap<String, PaperHomeworkInfo> mArrayMap;

    private WrapperListeners.OnPointChangeListener mOnPointChangeListener = new WrapperListeners.OnPointChangeListener() {
        @Override
        public void change(Point point) {
            // The toast is raised for every point that reports a LOW battery state, not once per
            // session.
            if (point.battery == BatteryState.LOW) {
                CloudToast.create(getActivityContext(), getString(R.string.smart_pen_battery_low), 2000).show();
            }
            int x;
            int y;
            // Pen coordinates are scaled to the drawing board's window size. The same x, y and
            // isRoute values then drive both the cursor icon and the stroke on the board.
            x = point.getSceneX(mDrawingBoard.getWindowWidth());
            y = point.getSceneY(mDrawingBoard.getWindowHeight());

            mPenIconView.bitmapX = x;
            mPenIconView.bitmapY = y;
            mPenIconView.isRoute = point.isRoute;
            mPenIconView.invalidate();
            mDrawingBoard.draw(x, y, point.isRoute);
        }
    };

    private CloudWebView.CloudWebViewClient mCloudWebViewClient = new CloudWebView.CloudWebViewClient() {
        @Override
        public void onPageFinished(CloudWebView view, String url, int progress, boolean timeout) {
            // The work is posted to mUiHandler because it touches views. Nothing happens if no
            // handler exists.
            if (mUiHandler != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On the first load only, this measures the rendered web view, picks a
                        // layout mode and places the board.
                        if (mOriginalWebViewHeight == 0) {
                            mOriginalWebViewHeight = mWebView.getHeight();
                            modifyStatus();
                            computeLayout();
                        }
                        // Every load restarts the countdown from the remaining budget. For
                        // example, left 3600 and cost 600 gives 3000 seconds. Cost at or above
                        // left gives 0, which the first tick turns into the expired dialog.
                        if (timerTask != null) {
                            timerTask.cancel();
                            timerTask = null;
                        }
                        mTimeCount = mCallback.getLeftTime() > mCallback.getCostTime() ? (mCallback.getLeftTime
                                () - mCallback.getCostTime()) : 0;
                        // Moving the checkpoint to the new start keeps time from before this load
                        // from being booked twice.
                        mCurrentTime = mTimeCount;
                        timer = new Timer();
                        timerTask = new CountTimeTask();
                        // The first tick comes after one second and the following ticks come every
                        // second.
                        timer.schedule(timerTask, 1000, 1000);
                        mWebView.loadUrl("javascript:setEditable(false);");
                    }
                });
            }
        }
    };

    /**
     * timerTask is non-null only while a countdown runs. onFragmentPause and the expiry path use
     * that to decide whether to book time and cancel.
     */
    Timer timer;
    CountTimeTask timerTask;


    private Callback mCallback;

    public static PaperHomeworkFragment newInstance() {
        return new PaperHomeworkFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast with IllegalArgumentException, so mCallback is non-null for the rest of the
        // lifecycle.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the PaperHomeworkFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paper_homework, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sets the keep-screen-on flag on the activity's window, so the display stays awake while
        // writing.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onViewCreated(view, savedInstanceState);
        mPenWrapper = PenWrapper.getInstance(CloudApplication.getInstance().getApplicationContext());
        mContainerView = findView(R.id.container);
        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);
        mHeadView.getRightTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_count_down, 0, 0, 0);
        mHeadView.getRightTextView().setCompoundDrawablePadding(10);
        // The initial countdown text shows left minus cost, floored at 0, before the first page
        // load starts the timer.
        mHeadView.getRightTextView().setText(DateUtils.getCountDownTime((int) (mCallback.getLeftTime() > mCallback
                .getCostTime() ? (mCallback.getLeftTime() - mCallback.getCostTime()) : 0)));

        mWebView = findView(R.id.web_view);
        mWebView.setJavaScriptEnabled(true)
                .setDefaultTextEncodingName("UTF-8")
                .setWebListener(this)
                .setSupportZoom(false)
                .setWebViewClient(mCloudWebViewClient);
        // Methods marked @JavascriptInterface are reachable from the page under this name. WebView
        // calls them on its own bridge thread, so each one posts its work to mUiHandler.
        mWebView.addJavascriptInterface(this, "cloudApp");//js交互
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the web view may load mixed http and https content in
            // compatibility mode.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Once a horizontal drag inside the web view passes the touch slop, the host's swipe
        // gesture is switched off for the rest of that touch. Up or cancel switches it back on.
        // Returning false leaves every event to the web view.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            private float mDownX;
            private boolean enable;

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mDownX = ev.getX();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float dx = ev.getX() - mDownX;
                        if (!enable && Math.abs(dx) > ViewConfiguration.get(getActivityContext())
                                .getScaledTouchSlop()) {
                            mCallback.setGestureEnable(false);
                            // This guard sends setGestureEnable(false) only once per gesture.
                            enable = true;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        mCallback.setGestureEnable(true);
                        enable = false;
                        break;
                    }
                }
                return false;
            }
        });

        // The board area is inflated without a parent. computeLayout adds it to mContainerView the
        // first time it runs.
        mAreaView = LayoutInflater.from(getActivityContext()).inflate(R.layout.view_homework_board, null);
        mBtnContainer = (LinearLayout) mAreaView.findViewById(R.id.btn_container);
        FrameLayout previewArea = (FrameLayout) mAreaView.findViewById(R.id.preview_area);
        mToggleView = (ImageView) mAreaView.findViewById(R.id.toggle);
        mTipsView = (TextView) mAreaView.findViewById(R.id.tips);
        mPreView = (TextView) mAreaView.findViewById(R.id.title_pre);
        mNextView = (TextView) mAreaView.findViewById(R.id.title_next);
        mPagePre = (ImageView) mAreaView.findViewById(R.id.pre);
        mPageNext = (ImageView) mAreaView.findViewById(R.id.next);
        mPageInfo = (TextView) mAreaView.findViewById(R.id.pages);
        mEraserView = (CheckedImageView) mAreaView.findViewById(R.id.eraser);
        mPenView = (CheckedImageView) mAreaView.findViewById(R.id.pen);
        mDrawingBoard = (DrawingBoard) mAreaView.findViewById(R.id.drawing_view);
        mDrawingBoard.setMode(1);
        mPenIconView = new PenView(getActivityContext());
        previewArea.addView(mPenIconView);
        mPenView.setChecked(true);
        mEraserView.setOnClickListener(this);
        mPenView.setOnClickListener(this);
        mToggleView.setOnClickListener(this);
        mPagePre.setOnClickListener(this);
        mPageNext.setOnClickListener(this);
        mPreView.setOnClickListener(this);
        mNextView.setOnClickListener(this);

        //缓存1/8的内存空间
        mCacheHelper = new BitmapListCacheHelper(Utils.getMaxMemoryCacheSize(getActivityContext()) / 8);

        // Swipe left goes to the previous question and swipe right goes to the next one, by the
        // same paths as the buttons. Both also move the page through its prev() or next() script.
        mGestureDetector = new GestureDetector(getActivityContext(), new CloudGestureListener() {
            @Override
            public void onSwipeLeft() {
                prev(false);
            }

            @Override
            public void onSwipeRight() {
                next();
            }
        });
        ((PaperHomeworkActivity) getActivity()).setChangeSectionCallback(new PaperHomeworkActivity.ChangeSectionCallback() {

            // Flags from the host mean the following. 1 saves and shows the preview, 2 saves and
            // shows the homework item screen, and 4 reloads the current question from the section
            // info. Any other value does nothing. onPrev and onNext treat each flag the same way.
            @Override
            public void onPrev(int flag) {
                if (flag == 2) {
                    saveData();
                    mCallback.showHomeworkItemFragment(PaperHomeworkFragment.this);
                } else if (flag == 4) {
                    reloadPageInfo();
                } else if (flag == 1) {
                    saveData();
                    mCallback.showPaperHomeworkPreviewFragment(PaperHomeworkFragment.this);
                }
            }

            @Override
            public void onNext(int flag) {
                if (flag == 1) {
                    saveData();
                    mCallback.showPaperHomeworkPreviewFragment(PaperHomeworkFragment.this);
                } else if (flag == 4) {
                    reloadPageInfo();
                } else if (flag == 2) {
                    saveData();
                    mCallback.showHomeworkItemFragment(PaperHomeworkFragment.this);
                }
            }
        });

        if (mArrayMap != null) {
            mArrayMap.clear();
        } else {
            mArrayMap = new ArrayMap<>();
        }

        // Loads the per-question times that saveData stored for this assignment. Later checkpoints
        // add to these values.
        mArrayMap = Utils.readPaperHomeworkInfoMap(mCallback.getAssignmentId());
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        // The pen is listened to only between resume and pause.
        mPenWrapper.startListenPointChange(mOnPointChangeListener);
        ((CloudSwipeActivity) getActivity()).registerFragmentTouchListener(mFragmentTouchListener);

        // For example, a 72px status bar plus a 60dp head at density 3 (180px) on a 1920px display
        // leaves 1668px of content height.
        int topHeight = Utils.getStatusBarHeight(getActivityContext()) + Utils.dip2px
                (getActivityContext(), HEAD_VIEW_HEIGHT);
        int displayHeight = Utils.getDisplayHeight(getActivityContext());
        mContentHeight = displayHeight - topHeight;

        mFrameSize = getFrameSize();
        mDrawingBoard.setSize(mFrameSize.windowWidth, mFrameSize.windowHeight);

        // The jump index must be valid for the question list, or get throws
        // IndexOutOfBoundsException. The call resets the board to page 0 and books time against
        // that id.
        refreshBoardAndPage(mCallback.getQuestionIdList().get(mCallback.getJumpIndex()));
        mDrawingBoard.setBitmap(mCacheHelper.get(generateKey(mCurrentQuestionId, mCurrentPage), Utils.getPaperHomeworkCacheDir(), null));

        updateTotalPage();

        // Loading the page later triggers onPageFinished, which starts the countdown.
        reloadUrl();
    }

    private void updateTotalPage() {
        // The page count is the number of saved pictures for assignment_question, raised to at
        // least 1. The label shows page 1 because callers have just reset mCurrentPage to 0.
        int totalPage = PictureUtil.getSameQuestionPicCount(mCallback.getAssignmentId() + "_" + mCurrentQuestionId);
        if (totalPage <= 1) {
            totalPage = 1;
        }
        mTotalPages = totalPage;
        mPageInfo.setText(getString(R.string.smart_pen_pages, 1, mTotalPages));
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        mPenWrapper.stopListenPointChange();
        ((CloudSwipeActivity) getActivity()).unRegisterFragmentTouchListener(mFragmentTouchListener);
        // Pausing records the time spent so far and stops the countdown. It restarts on the next page load.
        if (timerTask != null) {
            checkInfoMap(mCurrentQuestionId);
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        // The back path saves a dirty drawing, books time and persists every info entry before
        // handing over to the preview. It returns true to mark the back press as handled.
        checkCurrentBitmap();
        checkInfoMap(mCurrentQuestionId);
        saveData();
        mCallback.showPaperHomeworkPreviewFragment(PaperHomeworkFragment.this);
        return true;
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    public void onTimeout(CloudWebView webView) {
        //超时
    }

    @Override
    public void onError(CloudWebView webView) {
        //网络错误

    }

    /**
     * 设置webview高度
     *
     * @param height
     */
    @JavascriptInterface
    public void setWebViewHeight(final int height) {
        // Only the first reported height is used, and only if onPageFinished has not measured one
        // already.
        if (mOriginalWebViewHeight <= 0) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOriginalWebViewHeight = height;
                    modifyStatus();
                    computeLayout();
                }
            });
        }
    }

    /**
     * 跳转到指定题目
     *
     * @param id
     */
    @JavascriptInterface
    public void goToQuestion(final String id) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // A call for the current id does nothing. The current drawing is saved first, and
                // the jump stops if either id is missing from the list.
                if (!id.equals(mCurrentQuestionId)) {
                    checkCurrentBitmap();
                    List<String> questionIdList = mCallback.getQuestionIdList();
                    int index = questionIdList.indexOf(mCurrentQuestionId);
                    int selectIndex = questionIdList.indexOf(id);
                    if (index == -1 || selectIndex == -1) {
                        return;
                    }
                    // Whatever the target, only one step is taken from the current question. If
                    // the current question has saved pictures, the step is made directly. If it
                    // has none, a forward move asks for confirmation and a backward move does not.
                    // sync is true because the page has already moved, so its next() or prev()
                    // script is not run again.
                    int totalPage = PictureUtil.getSameQuestionPicCount(mCallback.getAssignmentId() + "_" + mCurrentQuestionId);
                    if (totalPage > 0) {
                        //有填写内容
                        if (selectIndex > index) {
                            onNext(true);
                        } else {
                            prev(true);
                        }
                    } else {
                        if (selectIndex > index) {
                            showJumpDialog(true);
                        } else {
                            prev(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * 存储每个小题花费的时间
     *
     * @param id
     * @param seconds
     */
    @JavascriptInterface
    public void setSeconds(final String id, final int seconds) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The first reported id becomes the current question if none is set yet. The
                // seconds replace, rather than add to, any stored cost time for that id.
                if (TextUtils.isEmpty(mCurrentQuestionId)) {
                    mCurrentQuestionId = id;
                }
                PaperHomeworkInfo paperHomeworkInfo = mArrayMap.get(id);
                if (paperHomeworkInfo == null) {
                    paperHomeworkInfo = new PaperHomeworkInfo();
                    paperHomeworkInfo.id = id;
                }
                paperHomeworkInfo.costTime = String.valueOf(seconds);

                mArrayMap.put(id, paperHomeworkInfo);
            }
        });
    }

    /**
     * 返回
     */
    @JavascriptInterface
    public void goBack() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                onFragmentBackPressed();
            }
        });
    }

    /**
     * 上一个section
     */
    @JavascriptInterface
    public void prevSection(boolean isFinish) {
        // isFinish is not read. The host moves to the previous section and the page is reloaded at
        // the host's jump index.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.setPreSectionInfo();
                reloadUrl();
            }
        });
    }

    /**
     * 下一个section
     *
     * @param isFinish
     */
    @JavascriptInterface
    public void nextSection(boolean isFinish) {
        // isFinish is not read. The host moves to the next section and the page is reloaded at the
        // host's jump index.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.setNextSectionInfo();
                reloadUrl();
            }
        });
    }

    /**
     * Only a board marked dirty is written. The key ties the bitmap to the current question and
     * page, so this must run before either of them changes.
     */
    private void checkCurrentBitmap() {
        if (mDrawingBoard.isDirty()) {
            mCacheHelper.put(generateKey(mCurrentQuestionId, mCurrentPage), mDrawingBoard.getBitmap(), Utils.getPaperHomeworkCacheDir());
        }
    }

    /**
     * Joins the assignment id, question id and 0-based page with underscores, so the third page of
     * question Q7 ends in "_Q7_2".
     */
    private String generateKey(String id, int page) {
        return mCallback.getAssignmentId() + "_" + id + "_" + page;
    }

    private void reloadUrl() {
        // The URL carries the assignment, user, question ids and jump index, and the request
        // carries the application's headers.
        mWebView.loadUrl(Utils.generateUrl(BASE_URL, mCallback.getAssignmentId(), mCallback
                .getCurrentUserId(), mCallback.getQids(), true, true, mCallback.getJumpIndex()), ((CloudApplication)
                CloudApplication.getInstance()).getHeaders());
    }

    /**
     * 获取场景尺寸和中间的绘制区域尺寸
     */
    private FrameSize getFrameSize() {
        FrameSize frameSize = new FrameSize();
        frameSize.sceneWidth = mPenWrapper.getSceneWidth();
        frameSize.sceneHeight = mPenWrapper.getSceneHeight();
        frameSize.frameWidth = Utils.getDisplayWidth(getActivityContext());
        // The height keeps the pen scene's aspect ratio at full display width. For example, a
        // 1080px width with a scene four units wide and three high gives 810. Callers then read
        // windowWidth and windowHeight, which this method does not set directly.
        frameSize.frameHeight = frameSize.frameWidth * frameSize.sceneHeight / frameSize.sceneWidth;
        frameSize.initWindowSize();
        return frameSize;
    }

    private void modifyStatus() {
        // Example with 1668px of content and a 30dp toggle strip (90px at density 3). Heights up
        // to 556 are TALL, 557 to 1578 are GRANDE, and anything taller is VENTI.
        if (mOriginalWebViewHeight <= mContentHeight / 3) {
            mStatus = STATUS_TALL;
        } else if (mOriginalWebViewHeight > mContentHeight / 3 && mOriginalWebViewHeight <= mContentHeight
                - Utils.dip2px(getActivityContext(), TOGGLE_VIEW_HEIGHT)) {
            mStatus = STATUS_GRANDE;
            isDrawAreaOpen = false;
        } else {
            mStatus = STATUS_VENTI;
            isDrawAreaOpen = false;
        }
    }

    /**
     * The board area is always sized to the frame window. TALL shows the web view at its natural
     * height with the board below and hides the toggle. GRANDE puts the board below and, when
     * open, shrinks the web view to a third of the content. VENTI open does the same. VENTI closed
     * gives the web view the content height minus the toggle strip and pushes the board down by a
     * top margin to that point.
     */
    private void computeLayout() {
        RelativeLayout.LayoutParams areaParams = new RelativeLayout.LayoutParams(mFrameSize.windowWidth, mFrameSize.windowHeight);
        RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
        switch (mStatus) {
            case STATUS_TALL:
                mToggleView.setVisibility(View.GONE);
                webViewParams.height = mOriginalWebViewHeight;
                areaParams.addRule(RelativeLayout.BELOW, R.id.web_view);
                break;
            case STATUS_GRANDE:
                areaParams.addRule(RelativeLayout.BELOW, R.id.web_view);
                if (isDrawAreaOpen) {
                    webViewParams.height = mContentHeight / 3;
                } else {
                    webViewParams.height = mOriginalWebViewHeight;
                }
                break;
            case STATUS_VENTI:
                if (isDrawAreaOpen) {
                    webViewParams.height = mContentHeight / 3;
                    areaParams.addRule(RelativeLayout.BELOW, R.id.web_view);
                } else {
                    int toggleTopMargin = mContentHeight - Utils.dip2px(getActivityContext(), TOGGLE_VIEW_HEIGHT);
                    areaParams.setMargins(0, toggleTopMargin, 0, 0);
                    webViewParams.height = toggleTopMargin;
                }
                break;
        }
        mAreaView.setLayoutParams(areaParams);
        mWebView.setLayoutParams(webViewParams);
        // The area is added only once. Later calls change only its layout params.
        if (mAreaView.getParent() == null) {
            mContainerView.addView(mAreaView);
        }
        mContainerView.requestLayout();
    }

    @Override
    public void onClick(View v) {
        if (v == mToggleView) {
            // The icon and tip text show the state the area is switched into.
            if (isDrawAreaOpen) {
                mToggleView.setImageResource(R.drawable.ic_toggle_open);
                mTipsView.setText(getString(R.string.paper_homework_tips_close));
            } else {
                mToggleView.setImageResource(R.drawable.ic_toggle_close);
                mTipsView.setText(getString(R.string.smart_pen_drawing_area_tips));
            }
            isDrawAreaOpen = !isDrawAreaOpen;
            computeLayout();

        } else if (v == mEraserView) {
            changeBtnChecked(v);
            mPenIconView.setIsEraser(true);
            // The eraser paints white at 9dp width. The pen switches back to black at 2px.
            mDrawingBoard.setPenColor(Color.WHITE);
            mDrawingBoard.setPenWidth(Utils.dip2px(getActivityContext(), 9));
        } else if (v == mPenView) {
            changeBtnChecked(v);
            mPenIconView.setIsEraser(false);
            mDrawingBoard.setPenColor(Color.BLACK);
            mDrawingBoard.setPenWidth(2);
        } else if (v == mPagePre) {
            // On page 0 only a toast is shown. Otherwise a dirty board is saved and the previous
            // cached page is loaded before the index drops.
            if (mCurrentPage == 0) {
                CloudToast.create(getActivityContext(), getString(R.string.homework_current_is_the_first_page), 2000).show();
            } else {
                if (mDrawingBoard.isDirty()) {
                    mCacheHelper.put(generateKey(mCurrentQuestionId, mCurrentPage), mDrawingBoard.getBitmap(), Utils.getPaperHomeworkCacheDir());
                }
                mDrawingBoard.setBitmap(mCacheHelper.get(generateKey(mCurrentQuestionId, mCurrentPage - 1), Utils.getPaperHomeworkCacheDir(), null));
                mCurrentPage--;
                refreshPagesTextAndIcon();

            }
        } else if (v == mPageNext) {
            // A blank board stays in place with a toast. Otherwise a dirty board is saved, and a
            // blank page is added when the saved picture count does not go past the current page.
            // For example, with 2 pictures at page index 1, 2 <= 2 opens blank page 3 and sets
            // mTotalPages to 3. At index 0 the cached second page is loaded instead.
            if (!mDrawingBoard.isNotEmpty()) {
                CloudToast.create(getActivityContext(), getString(R.string.homework_current_is_a_new_page), 2000).show();
            } else {
                int totalPages = PictureUtil.getSameQuestionPicCount(mCallback.getAssignmentId() + "_" + mCurrentQuestionId);
                if (mDrawingBoard.isDirty()) {
                    mCacheHelper.put(generateKey(mCurrentQuestionId, mCurrentPage), mDrawingBoard.getBitmap(), Utils.getPaperHomeworkCacheDir());
                }
                if (totalPages <= mCurrentPage + 1) {
                    mDrawingBoard.setBitmap(null);
                    mTotalPages++;
                } else {
                    mDrawingBoard.setBitmap(mCacheHelper.get(generateKey(mCurrentQuestionId, mCurrentPage + 1), Utils.getPaperHomeworkCacheDir(), null));
                }
                mCurrentPage++;
                refreshPagesTextAndIcon();
            }
        } else if (v == mPreView) {
            prev(false);
        } else if (v == mNextView) {
            next();

        }
    }

    /**
     * If the current page has no cached bitmap and the question has no saved pictures, moving on
     * needs confirmation through the dialog. Otherwise the fragment moves straight on and runs the
     * page's next() script.
     */
    private void next() {
        checkCurrentBitmap();

        Bitmap bitmap = mCacheHelper.get(generateKey(mCurrentQuestionId, mCurrentPage), Utils.getPaperHomeworkCacheDir(), null);
        if (bitmap == null) {
            int totalPage = PictureUtil.getSameQuestionPicCount(mCallback.getAssignmentId() + "_" + mCurrentQuestionId);
            if (totalPage > 0) {
                //有填写内容
                onNext(false);
            } else {
                showJumpDialog(false);
            }
        } else {
            onNext(false);
        }
    }

    /**
     * At the last question, the drawing is saved, the board resets to page 0 of the same question,
     * and the host is asked to advance the section. If the host then reports the last section, the
     * assignment id is added to the "PaperHomeworkFromLast" string set in preferences.
     */
    private void onNext(boolean sync) {
        List<String> idList = mCallback.getQuestionIdList();
        int index = idList.indexOf(mCurrentQuestionId);
        if (index == -1) return;
        if (index == idList.size() - 1) {
            //最后一题
            updatePageInfo(mCurrentQuestionId);
            mCallback.setNextSectionInfo();
            if (mCallback.isLastSection()) {
                Set<String> isFromLstSet = getPreferences().getStringSet("PaperHomeworkFromLast", null);
                if (isFromLstSet == null) {
                    isFromLstSet = new HashSet<>();
                }
                isFromLstSet.add(mCallback.getAssignmentId());
                getPreferences().edit().putStringSet("PaperHomeworkFromLast", isFromLstSet).apply();
            }
        } else {
            // When sync is true the page has already moved, so its script is skipped.
            if (!sync) {
                mWebView.loadUrl("javascript:next()");
            }
            String sid = idList.get(index + 1);
            // The next question's page count is taken from its saved pictures, with a minimum of
            // 1, before its board is loaded.
            int totalPage = PictureUtil.getSameQuestionPicCount(mCallback.getAssignmentId() + "_" + sid);
            if (totalPage <= 1) {
                totalPage = 1;
            }
            mTotalPages = totalPage;
            updatePageInfo(sid);
        }
    }

    /**
     * Mirrors onNext. At the first question it resets the board to page 0 and asks the host for
     * the previous section. Otherwise it steps back one question and runs the page's prev() script
     * unless sync is set.
     */
    private void prev(boolean sync) {
        List<String> idList = mCallback.getQuestionIdList();
        int index = idList.indexOf(mCurrentQuestionId);
        if (index == -1) return;
        if (index == 0) {
            updatePageInfo(mCurrentQuestionId);
            mCallback.setPreSectionInfo();
        } else {
            if (!sync) {
                mWebView.loadUrl("javascript:prev()");
            }
            String sid = idList.get(index - 1);
            int totalPage = PictureUtil.getSameQuestionPicCount(mCallback.getAssignmentId() + "_" + sid);
            if (totalPage <= 1) {
                totalPage = 1;
            }
            mTotalPages = totalPage;
            updatePageInfo(sid);
        }
    }

    private void refreshPagesTextAndIcon() {
        mDrawingBoard.invalidate();
        // On the last page the next-page button shows the add-page background. The label is
        // 1-based, so page index 1 of 3 reads as 2 of 3.
        if (mCurrentPage + 1 != mTotalPages) {
            mPageNext.setBackgroundResource(R.drawable.bg_next_page);
        } else {
            mPageNext.setBackgroundResource(R.drawable.bg_add_page);
        }

        mPageInfo.setText(getString(R.string.smart_pen_pages, (mCurrentPage + 1), mTotalPages));
    }

    /**
     * Every child of the button container must be a CheckedImageView, or the cast throws
     * ClassCastException. Only the clicked child stays checked.
     */
    private void changeBtnChecked(View v) {
        if (mBtnContainer != null) {
            for (int i = 0; i < mBtnContainer.getChildCount(); i++) {
                CheckedImageView childAt = (CheckedImageView) mBtnContainer.getChildAt(i);
                childAt.setChecked(v == childAt);
            }
        }
    }

    private void updatePageInfo(String id) {
        // The save must come before refreshBoardAndPage changes mCurrentQuestionId, because the
        // cache key is built from it.
        checkCurrentBitmap();
        refreshBoardAndPage(id);
    }

    /**
     * Always resets to page 0. The time checkpoint runs after the id changes, so the interval
     * since the last checkpoint is booked under id. The next button reads done on the last
     * question of the last section. The previous button turns gray on the first question of the
     * first section.
     */
    private void refreshBoardAndPage(String id) {
        mCurrentQuestionId = id;
        mCurrentPage = 0;

        checkInfoMap(mCurrentQuestionId);

        Bitmap bitmap = mCacheHelper.get(generateKey(id, mCurrentPage), Utils.getPaperHomeworkCacheDir(), null);
        if (bitmap == null) {
            mDrawingBoard.setBitmap(null);
        } else {
            mDrawingBoard.setBitmap(bitmap);
        }

        if (mCallback.getQuestionIdList().indexOf(id) == mCallback.getQuestionIdList().size() - 1 &&
                mCallback.getSectionInfoList().indexOf(mCallback.getSectionInfo()) == mCallback.getSectionInfoList().size() - 1) {
            mNextView.setText(R.string.done);
            mNextView.setBackgroundResource(R.drawable.bg_btn_round_green_middle);
        } else {
            mNextView.setText(R.string.homework_next);
            mNextView.setBackgroundResource(R.drawable.bg_btn_round_blue_middle);
        }

        if (mCallback.getQuestionIdList().indexOf(id) == 0 &&
                mCallback.getSectionInfoList().indexOf(mCallback.getSectionInfo()) == 0) {
            mPreView.setBackgroundResource(R.drawable.bg_btn_round_gray_middle);
        } else {
            mPreView.setBackgroundResource(R.drawable.bg_btn_round_blue_middle);
        }
        refreshPagesTextAndIcon();
    }

    private void checkInfoMap(String id) {
        // Example: with the checkpoint at 3000 and 2955 remaining, 45 seconds are added. A new
        // entry gets "45", and an existing "30" becomes "75". The checkpoint then moves to 2955. A
        // stored costTime that is not integer text makes Integer.parseInt throw
        // NumberFormatException.
        long elapsed = mCurrentTime - mTimeCount;
        PaperHomeworkInfo info = mArrayMap.get(id);
        if (info == null) {
            info = new PaperHomeworkInfo();
            info.id = id;
            info.costTime = String.valueOf(mCurrentTime - mTimeCount);
            mCurrentTime = mTimeCount;//mTimeCount 当前id界面显示的时间，可能不是0
            mArrayMap.put(id, info);
        } else {
            int previousCostTime = Integer.parseInt(info.costTime);
            info.costTime = String.valueOf(mCurrentTime - mTimeCount + previousCostTime);
            mCurrentTime = mTimeCount;//mTimeCount 当前id界面显示的时间，可能不是0
            int index = mArrayMap.indexOfKey(id);
            mArrayMap.setValueAt(index, info);
        }
        // The interval is taken before the checkpoint reset and added to the callback's cost time.
        mCallback.setCostTime(elapsed + mCallback.getCostTime());
    }

    private void reloadPageInfo() {
        // Rebuilds the screen from the host's current section and jump index. It handles flag 4
        // from the host.
        mCurrentQuestionId = mCallback.getSectionInfo().idList.get(mCallback.getJumpIndex());
        refreshBoardAndPage(mCurrentQuestionId);
        updateTotalPage();
        reloadUrl();
    }

    private void saveData() {
        // Each entry is saved separately under the assignment id.
        for (Map.Entry<String, PaperHomeworkInfo> entry : mArrayMap.entrySet()) {
            Utils.savePaperHomeworkInfo(mCallback.getAssignmentId(), entry.getValue());
        }
    }

    private void showJumpDialog(final boolean needBack) {
        // Only one jump dialog is shown at a time. OK moves one question forward, passing needBack
        // as sync. Cancel with needBack runs the page's prev() so the page returns to the question
        // the fragment still shows.
        if (mCloudDialog != null) {
            mCloudDialog.dismiss();
            mCloudDialog = null;
        }

        mCloudDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL,
                getString(R.string.paper_homework_jump_dialog_title), null,
                null, new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                onNext(needBack);
            }

            @Override
            public void negativeClicked() {
                if (needBack) {
                    mWebView.loadUrl("javascript:prev()");
                }
            }
        });
        mCloudDialog.show();

    }

    /**
     * Time-up dialog with a single confirm button. Confirming runs the back path, which saves and
     * shows the preview. The negative handler does nothing.
     */
    private void showDialogForExpired() {
        CloudDialog dialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON,
                getString(R.string.paper_force_submit), null, getString(R.string.sure), new CloudDialog
                .OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                PaperHomeworkFragment.this.onFragmentBackPressed();
            }

            @Override
            public void negativeClicked() {

            }
        });
        dialog.show();
    }

    /**
     * Per-question record saved per assignment, with costTime held as decimal text in seconds.
     * toString emits id, costTime, item and picUrl as JSON and leaves out useType.
     */
    public static class PaperHomeworkInfo implements Serializable {
        public String id;
        public String costTime;
        public int item;
        public String picUrl;

        public int useType;

        @Override
        public String toString() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", id);
                obj.put("costTime", costTime);
                obj.put("item", item);
                obj.put("picUrl", picUrl);
            } catch (JSONException e) {
                // On JSONException the stack trace is printed, and the returned JSON holds only
                // the fields put before the failure.
                e.printStackTrace();
            }
            return obj.toString();
        }
    }


    /**
     * Runs on the Timer's own thread. The decrement happens there, and view updates are posted to
     * the UI handler.
     */
    class CountTimeTask extends TimerTask {

        @Override
        public void run() {
            mTimeCount--;
            if (mUiHandler != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // At zero or below, the task stops, the checkpoint is zeroed and the
                        // host's cost is set to the full left time. The zero countdown is shown in
                        // red and the time-up dialog opens.
                        if (mTimeCount <= 0) {
                            if (timerTask != null) {
                                mCurrentTime = 0;
                                timerTask.cancel();
                                timerTask = null;
                            }
                            mCallback.setCostTime(mCallback.getLeftTime());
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
}
