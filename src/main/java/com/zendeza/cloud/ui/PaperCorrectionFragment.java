/*
 * Runs the screen where a paper's questions are shown in a web page above a handwriting area. A
 * user in correcting mode (role 3 with status 3) can doodle on each answer image and set its
 * score; others see the stored doodle and score. The page in the web view reports each question
 * change through the "cloudApp" JavaScript bridge, and getQueCard then saves the open question's
 * score and doodle bitmap, switches mCurrQuesId and paints the next question's cached bitmap and
 * score. On each resume a LoadPicTask fills mList and mMap with one CorrectionInfo per question
 * and loads answer images into the shared BitmapListCacheHelper under keys from generateKey. The
 * host activity must implement Callback, which supplies the ids, user, status and question items.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.PaperCorrectionInfo;
import com.zendeza.cloud.model.StudentsPaperReportEntity;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.QuestionGridAdapter;
import com.zendeza.cloud.util.BitmapListCacheHelper;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudScoreChooseDialog;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.handwriting.CommentView;
import com.zendeza.cloud.view.handwriting.HandwritingLayout;
import com.zendeza.cloud.view.handwriting.ScoreView;
import com.zendeza.cloud.view.handwriting.ToggleView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 试卷批改
 */
public class PaperCorrectionFragment extends CloudFragment implements CloudWebView.WebListener, View.OnClickListener, ToggleView.OnToggleClickListener, BitmapListCacheHelper.CacheCallback {
    public static final String TAG = PaperCorrectionFragment.class.getSimpleName();
    /**
     * Built once when the class loads, from the server address Requests returns, and used as the
     * prefix of every page URL in loadUrl.
     */
    public static final String BASE_URL = Requests.getInstance().getServer(false) + "/app/page/exam/do?";
    public static final int BOTTOM_VIEW_HEIGHT = 47;  //底部View高度
    private HandwritingLayout mHandwritingLayout;
    private CloudWebView mWebView;
    /**
     * Display height minus status bar height, set by calculateContentHeight, and the base from
     * which computeLayout sizes the web view.
     */
    private int mContentHeight = 0;  //content高度
    private boolean isCommenting;  //是否正在点评
    /**
     * When true, the handwriting area shares the screen with the web view. When false, the web
     * view takes all the height except the toggle bar.
     */
    private boolean isDrawAreaOpen;  //点评区域开

    private ToggleView mToggleView;
    private View mCorrectWrongLayout;
    private View mUpDownLayout;
    private View mBottomView;
    private View mUpView;
    private View mDownView;
    private TextView mCommentView;
    private TextView mRevocationView;  //撤销
    private TextView mRestoreView;  //恢复
    private View mCorrectView;  //√
    private View mWrongView;  //×
    private ScoreView mScoreView;
    private CloudDialog mCloudDialog;
    private Callback mCallback;
    /**
     * CorrectionInfo per question id, filled by LoadPicTask and read for the current question
     * whenever its score or bitmap is saved or shown.
     */
    private HashMap<String, CorrectionInfo> mMap = new HashMap<String, CorrectionInfo>();
    private BitmapListCacheHelper mCacheHelper;
    /**
     * Set the first time getQueCard reports a question that is not web-view-only, so the floating
     * tip is checked only once per fragment instance.
     */
    private boolean firstTimeMeetSubjective;
    private CommentView mHandWritingView;
    private DisplayImageOptions mOptions;
    /**
     * Stays null until LoadPicTask runs, and is null outside correcting mode until the task builds
     * it from the grid items. onFragmentBackPressed saves it only when it is non-null.
     */
    private List<CorrectionInfo> mList;
    private LoadPicTask mLoadPicTask;
    private CloudScoreChooseDialog mScoreChooseDialog;
    private int mFullScore;  //满分
    /**
     * Id of the question on screen. It is kept in step with the host through mCallback.setQid on
     * every swipe.
     */
    private String mCurrQuesId;
    private HashMap<String, QuestionGridAdapter.QuestionGridItem> mSubjectiveMap;
    private View mFloatingLayer;

    public static PaperCorrectionFragment newInstance() {
        return new PaperCorrectionFragment();
    }

    /**
     * Fails fast with IllegalArgumentException when the host activity does not implement Callback,
     * because nearly every later method reads ids and state through mCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callback) {
            this.mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The container activity should implement the PaperCorrectionFragment#Callback.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Images are subsampled by powers of two and decoded as RGB_565 (two bytes per pixel) to
        // save memory. They are cached on disk, and the application's headers are handed to the
        // downloader as extra data.
        this.mOptions = new DisplayImageOptions.Builder().cloneFrom(DisplayImageOptions.createSimple()).
                imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).showImageOnLoading(R.drawable.ic_cache_img_default_large).cacheOnDisk(true).
                extraForDownloader(((CloudApplication) CloudApplication.getInstance()).getHeaders()).build();
        // The bitmap cache gets one eighth of the size Utils.getMaxMemoryCacheSize reports for
        // this context.
        this.mCacheHelper = new BitmapListCacheHelper(Utils.getMaxMemoryCacheSize(getActivityContext()) / 8);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paper_homework_correction, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mHandwritingLayout = findView(R.id.hand_writting_layout);
        // Starts with the web view alone; getQueCard later decides per question whether the
        // handwriting area is shown.
        this.mHandwritingLayout.onlyShowWebView(true);
        this.mFloatingLayer = findView(R.id.floating_layer);
        // The tip overlay stays hidden for any user id already stored in this preference set.
        // Otherwise a tap on it dismisses it and records the id (see onClick).
        Set<String> set = getPreferences().getStringSet("paper_floating_layer_tip_uid_set", null);
        if (set != null && set.contains(mCallback.getCurrentUserId()))
            mFloatingLayer.setVisibility(View.GONE);
        else
            mFloatingLayer.setOnClickListener(this);
        this.mWebView = this.mHandwritingLayout.getScrollableWebView();
        this.mWebView.setJavaScriptEnabled(true).setDefaultTextEncodingName("UTF-8").setWebListener(this)
                .setSupportZoom(false).setWebViewClient(mCloudWebViewClient);
        // Exposes goBack, getQueCard and examEdgePage to the page's scripts under the name
        // "cloudApp".
        this.mWebView.addJavascriptInterface(this, "cloudApp");

        // MIXED_CONTENT_COMPATIBILITY_MODE only exists from API 21 on, and it lets an https page
        // load http images and media, not http scripts.
        if (Build.VERSION.SDK_INT >= 21) {
            this.mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        this.mBottomView = findView(R.id.vs);
        // The comment, undo and redo buttons are looked up and wired only in correcting mode (role
        // 3, status 3). In other modes these fields stay null.
        if (mCallback.getCurrentUser().mRole == 3 && mCallback.getStatus() == 3) {
            mBottomView.setVisibility(View.VISIBLE);
            this.mCommentView = (TextView) mBottomView.findViewById(R.id.comment);
            this.mRevocationView = (TextView) mBottomView.findViewById(R.id.revocation);
            this.mRestoreView = (TextView) mBottomView.findViewById(R.id.restore);
            this.mCommentView.setOnClickListener(this);
            this.mRevocationView.setOnClickListener(this);
            this.mRestoreView.setOnClickListener(this);
        }
        // The bar is hidden here in every mode. onToggleClick or getQueCard shows it once a
        // question that needs the handwriting area is open.
        mBottomView.setVisibility(View.GONE);

        this.mUpDownLayout = findView(R.id.up_down_layout);
        this.mUpView = findView(R.id.comment_up);
        this.mDownView = findView(R.id.comment_down);
        this.mUpView.setOnClickListener(this);
        this.mDownView.setOnClickListener(this);

        mCorrectWrongLayout = findView(R.id.correct_wrong_layout);
        this.mCorrectView = findView(R.id.correct);
        this.mWrongView = findView(R.id.wrong);
        this.mCorrectView.setOnClickListener(this);
        this.mWrongView.setOnClickListener(this);

        this.mToggleView = this.mHandwritingLayout.getToggleView();
        this.mHandWritingView = this.mHandwritingLayout.getCommentView();
        this.mScoreView = this.mHandwritingLayout.getScoreView();
        this.mToggleView.setOnToggleClickListener(this);
        if (mCallback.getCurrentUser().mRole == 3 && mCallback.getStatus() == 3) {
            // In correcting mode the doodle view reports how many strokes can be undone and
            // redone, and the undo and redo buttons are enabled only while those counts are
            // non-zero.
            mHandWritingView.setHandWritingCallback(new CommentView.HandWritingCallback() {
                @Override
                public void onPathChanged(int drawPathLength, int abolishPathLength) {
                    updateRevocationDisplay(drawPathLength != 0);
                    updateRestoreDisplay(abolishPathLength != 0);
                }
            });
            mHandWritingView.setMode(CommentView.WritingMode.DOODLE);
        } else {
            mHandWritingView.setMode(CommentView.WritingMode.NONE);
        }

        // Starts on the question the host has selected; the subjective map is only stored here.
        this.mCurrQuesId = mCallback.getQid();
        this.mSubjectiveMap = mCallback.getSubjectiveMap();
        // Drawing stays off until the comment button turns it on, so touches on the area do not
        // leave strokes while scoring.
        mHandWritingView.setEnableWriting(false);

        //modify static status
        modifyStatus();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // AsyncTask instances run only once, so a new task is created on every resume and the one
        // from the last pause is dropped.
        this.mLoadPicTask = new LoadPicTask();
        this.mLoadPicTask.execute();
        loadUrl();
        ImageLoader.getInstance().resume();
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        if (this.mLoadPicTask != null) {
            this.mLoadPicTask.cancel(true);
            this.mLoadPicTask = null;
        }
        // Pauses the shared Universal Image Loader while the fragment is off screen.
        // onFragmentResume resumes it.
        ImageLoader.getInstance().pause();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Only in status 3, and only after LoadPicTask has produced the list, the open question is
        // saved first so its score and doodle are in mList before the list is handed to the host
        // and written in the background.
        if (mCallback.getStatus() == 3 && mList != null) {
            saveAndClear();
            mCallback.setCorrectionInfoList(new PaperCorrectionInfo(mCallback.getExerciseId(), mCallback.getStuId(), mList));
            new SaveListTask().execute(mCallback.getExerciseId(), mCallback.getStuId(), mList);
        }
        // Always returns true, so the back press is consumed and the host swaps to the style
        // fragment whether or not anything was saved.
        this.mCallback.showPaperCorrectionStyleFragment(this);
        return true;
    }

    @Override
    public void onTimeout(CloudWebView view) {

    }

    @Override
    public void onError(CloudWebView view) {
        // A load error simply reloads the same URL; a timeout does nothing.
        loadUrl();
    }

    /**
     * Cache key for one question of one student in one exercise, for example "e1_s2_q3" for
     * exercise e1, student s2 and question q3. LoadPicTask also uses it, plus ".jpg", as a file
     * name in the cache directory.
     */
    private String generateKey(String qid) {
        return this.mCallback.getExerciseId() + "_" + this.mCallback.getStuId() + "_" + qid;
    }

    private void loadUrl() {
        String aid;
        // A role 3 user opens the page with the id from the student's done info; any other user
        // opens it with the assignment id.
        if (mCallback.getCurrentUser().mRole == 3)
            aid = mCallback.getStudentDoneInfo().id;
        else
            aid = mCallback.getAssignmentId();
        String url = Utils.generatePaperUrl(BASE_URL, this.mCallback.getCurrentUserId(), this.mCallback.getQid(),
                aid, this.mCallback.getExamId(), true);
        this.mWebView.loadUrl(url, ((CloudApplication) CloudApplication.getInstance()).getHeaders());
    }

    /**
     * Example: a 1920 px display with a 75 px status bar gives a content height of 1845.
     */
    private void calculateContentHeight() {
        int topHeight = Utils.getStatusBarHeight(getActivityContext());
        int dh = Utils.getDisplayHeight(getActivityContext());
        this.mContentHeight = dh - topHeight;
    }

    /**
     * Writes the score view and doodle back into the current question's CorrectionInfo and clears
     * the doodle view, so it must run before mCurrQuesId changes. It does nothing when the
     * question has no entry in mMap.
     */
    private void saveAndClear() {
        CorrectionInfo info = this.mMap.get(mCurrQuesId);
        if (info == null) return;
        // The score view uses -1 for full marks, so -1 is turned back into the question's points.
        // For example, with 10 points a view score of -1 stores 10, and a view score of 6 stores
        // 6.
        int score = mScoreView.getScore();
        if (score == -1)
            score = info.point;
        info.score = score;
        Bitmap bitmap = mHandWritingView.getBitmap();
        if (bitmap != null) {
            this.mCacheHelper.put(generateKey(info.qid), bitmap, Utils.getPaperCorrectionCacheDir());
        }
        // Once a question is marked corrected it stays so. Otherwise it becomes corrected when the
        // score view reports more than -2, the starting score LoadPicTask gives an unscored
        // answer.
        if (!info.isCorrected)
            info.isCorrected = (mScoreView.getScore() > -2) ? true : false;
        mHandWritingView.empty();
    }

    /**
     * Loads the current question into the handwriting area: its full score for the score dialog,
     * its cached bitmap, and its score. The undo and redo buttons are reset because the stroke
     * history starts fresh.
     */
    private void refreshDoodleViewAndBottom() {
        CorrectionInfo info = this.mMap.get(mCurrQuesId);
        if (info == null) return;
        mFullScore = info.point;
        Bitmap bitmap = this.mCacheHelper.get(generateKey(info.qid), Utils.getPaperCorrectionCacheDir(), this);
        mHandWritingView.setImageBitmap(bitmap);
        // A score equal to the full points is shown as -1, the score view's full-marks value. A
        // question worth 5 points with score 5 shows -1, and with score 3 it shows 3.
        if (info.score == info.point)
            mScoreView.setScore(-1);
        else
            mScoreView.setScore(info.score);
        updateRestoreDisplay(false);
        updateRevocationDisplay(false);
    }

    /**
     * Moves to question qid. When editable, the old question is saved first and the new one is
     * loaded through refreshDoodleViewAndBottom. Otherwise the doodle view is just cleared and the
     * stored bitmap and score are shown without saving.
     */
    private void swipe2Right(String qid, boolean editable) {
        if (editable) {
            saveAndClear();
            mCurrQuesId = qid;
            mCallback.setQid(qid);
            if (mCallback.getCurrentUser().mRole == 3 && mCallback.getStatus() == 3)
                refreshDoodleViewAndBottom();
        } else {
            // When read-only, nothing is saved back; the view is emptied so the previous
            // question's strokes do not carry over.
            this.mHandWritingView.empty();
            mCurrQuesId = qid;
            mCallback.setQid(qid);
            CorrectionInfo info = this.mMap.get(mCurrQuesId);
            if (info != null) {
                Bitmap bitmap = this.mCacheHelper.get(generateKey(info.qid), Utils.getPaperCorrectionCacheDir(), this);
                this.mHandWritingView.setImageBitmap(bitmap);
                if (info.score == info.point)
                    mScoreView.setScore(-1);
                else
                    mScoreView.setScore(info.score);
            }
        }
    }

    /**
     * Same steps as swipe2Right. getQueCard picks it when the page reports isNext equal to 1.
     */
    private void swipe2Left(String qid, boolean editable) {
        if (editable) {
            saveAndClear();
            mCurrQuesId = qid;
            mCallback.setQid(qid);
            if (mCallback.getCurrentUser().mRole == 3 && mCallback.getStatus() == 3)
                refreshDoodleViewAndBottom();
        } else {
            mHandWritingView.empty();
            mCurrQuesId = qid;
            mCallback.setQid(qid);
            CorrectionInfo info = this.mMap.get(mCurrQuesId);
            if (info != null) {
                Bitmap bitmap = this.mCacheHelper.get(generateKey(info.qid), Utils.getPaperCorrectionCacheDir(), this);
                this.mHandWritingView.setImageBitmap(bitmap);
                if (info.score == info.point)
                    mScoreView.setScore(-1);
                else
                    mScoreView.setScore(info.score);
            }
        }
    }

    private void modifyStatus() {
        // The area is open for a role 3 user in any status, and for anyone else except in status
        // 3.
        this.isDrawAreaOpen = mCallback.getCurrentUser().mRole == 3 || mCallback.getStatus() != 3;
    }

    /**
     * Does nothing while commenting, because the web view and toggle are then hidden. Example with
     * a content height of 1800: an open area gives the web view 900, and a closed one with a 60 px
     * toggle gives it 1740.
     */
    private void computeLayout() {
        RelativeLayout.LayoutParams wlp = (RelativeLayout.LayoutParams) this.mWebView.getLayoutParams();
        if (!isCommenting) {
            if (this.isDrawAreaOpen) {
                wlp.height = this.mContentHeight / 2;
            } else {
                wlp.height = this.mContentHeight - this.mToggleView.getMeasuredHeight();
            }
            this.mWebView.setLayoutParams(wlp);
            this.mToggleView.changeState(this.isDrawAreaOpen);
        }
    }

    @Override
    public void onClick(View v) {
        // The tick button gives full marks by setting the score view to -1. The cross button opens
        // the score dialog capped at the current question's points.
        if (v == this.mCorrectView) {
            if (this.mScoreView != null)
                this.mScoreView.setScore(-1);
        } else if (v == this.mWrongView) {
            // Nothing happens when the current question has no CorrectionInfo, since the dialog
            // needs its points as the upper bound.
            CorrectionInfo info = this.mMap.get(mCurrQuesId);
            if (info == null) return;
            mFullScore = info.point;
            showScoreChooseDialog();
        } else if (v == this.mCommentView) {
            // The comment button switches between scoring, with the web view visible, and
            // commenting, where the doodle view takes the screen, writing is enabled and the
            // button reads "done".
            this.mHandWritingView.setEnableWriting(mHandWritingView.isWritingable() ? false : true);
            this.isCommenting = !isCommenting;
            this.mCommentView.setText(isCommenting ? R.string.done : R.string.paper_correction_comment);
            this.mWebView.setVisibility(isCommenting ? View.GONE : View.VISIBLE);
            this.mToggleView.setVisibility(isCommenting ? View.GONE : View.VISIBLE);
            // The up and down scroll buttons appear only while commenting and only when
            // canImgShowCompletely() returns true.
            this.mUpDownLayout.setVisibility(isCommenting && mHandWritingView.canImgShowCompletely() ? View.VISIBLE : View.GONE);
            if (!isCommenting) {
                this.mCorrectWrongLayout.setVisibility(isDrawAreaOpen ? View.VISIBLE : View.GONE);
                updateRestoreDisplay(false);
                updateRevocationDisplay(false);
            } else {
                this.mCorrectWrongLayout.setVisibility(View.GONE);
            }
            // Scrolls the handwriting layout back to the top and re-sizes the web view.
            // computeLayout changes nothing while commenting, so the size is restored only when
            // leaving that mode.
            this.mHandwritingLayout.scrollToTop();
            computeLayout();
        } else if (v == this.mRevocationView) {
            if (mHandWritingView != null) {
                mHandWritingView.back();
            }
        } else if (v == this.mRestoreView) {
            if (mHandWritingView != null) {
                mHandWritingView.forward();
            }
        } else if (v == mUpView) {
            mHandwritingLayout.scroll(true);
        } else if (v == mDownView) {
            mHandwritingLayout.scroll(false);
        } else if (v == mFloatingLayer) {
            mFloatingLayer.setVisibility(View.GONE);
            mFloatingLayer.setOnClickListener(null);
            // The user id is added to the stored set so the tip stays hidden for this user in
            // later sessions; a missing set starts empty.
            Set<String> set = getPreferences().getStringSet("paper_floating_layer_tip_uid_set", null);
            if (set == null)
                set = new HashSet<String>();
            set.add(mCallback.getCurrentUserId());
            getPreferences().edit().putStringSet("paper_floating_layer_tip_uid_set", set).apply();
        }
    }

    private CloudWebView.CloudWebViewClient mCloudWebViewClient = new CloudWebView.CloudWebViewClient() {
        @Override
        public void onPageFinished(CloudWebView view, String url, int progress, boolean onlyUseWebviewSelf) {
        }
    };

    /**
     * Any dialog still held from an earlier tap is cancelled before a new one is built, so only
     * one is open.
     */
    private void showScoreChooseDialog() {
        if (this.mScoreChooseDialog != null)
            this.mScoreChooseDialog.cancel();

        this.mScoreChooseDialog = new CloudScoreChooseDialog(getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL, 0, mFullScore, 1, 0, 0, new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                int score = mScoreChooseDialog.getScore();
                // Picking the full score is stored in the score view as -1, the same as the tick
                // button. For example, choosing 10 of 10 sets -1, and choosing 7 sets 7.
                if (score == mFullScore)
                    mScoreView.setScore(-1);
                else
                    mScoreView.setScore(score);
            }

            @Override
            public void negativeClicked() {
            }
        });
        this.mScoreChooseDialog.show();
    }

    private void updateRevocationDisplay(boolean revocationEnable) {
        // Returns early when the fragment is not attached, because getResources() needs an
        // attached fragment; both the enabled state and the text color follow the flag.
        if (!isAdded()) return;
        this.mRevocationView.setEnabled(revocationEnable);
        this.mRevocationView.setTextColor(getResources().getColor(revocationEnable ? R.color.correct_text_color : R.color.text_light_gray));
    }

    private void updateRestoreDisplay(boolean restoreEnable) {
        if (!isAdded()) return;
        this.mRestoreView.setEnabled(restoreEnable);
        this.mRestoreView.setTextColor(getResources().getColor(restoreEnable ? R.color.correct_text_color : R.color.text_light_gray));
    }

    @Override
    public void onToggleClick() {
        // The bottom bar and the tick and cross bar are shown only in correcting mode with the
        // area open; the web view is then re-sized to match.
        this.isDrawAreaOpen = !isDrawAreaOpen;
        boolean showBottom = mCallback.getCurrentUser().mRole == 3 && mCallback.getStatus() == 3 && isDrawAreaOpen;
        this.mCorrectWrongLayout.setVisibility(showBottom ? View.VISIBLE : View.GONE);
        this.mBottomView.setVisibility(showBottom ? View.VISIBLE : View.GONE);
        computeLayout();
    }

    @JavascriptInterface
    public void goBack() {
        // JavaScript bridge methods are called on a WebView background thread, so the work is
        // posted to the UI handler before it touches views.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                onFragmentBackPressed();
            }
        });
    }

    @JavascriptInterface
    public void getQueCard(final String obj) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    // The page sends a JSON string with qid, sectionCode and isNext; missing
                    // fields read as an empty string or 0 through the opt getters.
                    json = new JSONObject(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String qid = json.optString("qid");
                int type = json.optInt("sectionCode");
                int action = json.optInt("isNext");
                // Questions with sectionCode 1 or 3 are shown in the web view alone, with no
                // handwriting area or scoring bars.
                boolean showWebViewOnly = (type == 1 || type == 3);

                // The first question that uses the handwriting area shows the tip overlay, unless
                // this user id has already dismissed it.
                if (!firstTimeMeetSubjective && !showWebViewOnly) {
                    firstTimeMeetSubjective = true;
                    Set<String> set = getPreferences().getStringSet("paper_floating_layer_tip_uid_set", null);
                    if (set != null && set.contains(mCallback.getCurrentUserId()))
                        mFloatingLayer.setVisibility(View.GONE);
                    else
                        mFloatingLayer.setVisibility(View.VISIBLE);
                }
                // Each reported question resets the area state: open for questions that use
                // handwriting, closed for web-view-only ones, overriding any earlier toggle.
                isDrawAreaOpen = !showWebViewOnly;
                boolean isCorrecting = mCallback.getCurrentUser().mRole == 3 && mCallback.getStatus() == 3;
                boolean showBottom = isCorrecting && isDrawAreaOpen;
                mHandwritingLayout.onlyShowWebView(showWebViewOnly);
                if (showWebViewOnly) {
                    mBottomView.setVisibility(View.GONE);
                    mCorrectWrongLayout.setVisibility(View.GONE);
                } else {
                    mBottomView.setVisibility(showBottom ? View.VISIBLE : View.GONE);
                    // The tick and cross bar is shown only when the comment button still reads
                    // "comment", that is, when the user is not in commenting mode.
                    mCorrectWrongLayout.setVisibility(showBottom && mCommentView.getText().toString().equals(getString(R.string.paper_correction_comment)) ? View.VISIBLE : View.GONE);
                }
                // isNext 1 goes through swipe2Left and 2 through swipe2Right, saving only in
                // correcting mode. For 0 the question id is not changed, and the current question
                // is reloaded only when its bottom bar is shown.
                if (action == 1) {
                    if (isCorrecting)
                        swipe2Left(qid, true);
                    else
                        swipe2Left(qid, false);
                } else if (action == 2) {
                    if (isCorrecting)
                        swipe2Right(qid, true);
                    else
                        swipe2Right(qid, false);
                }
                if (action == 0 && !showWebViewOnly && showBottom) {
                    refreshDoodleViewAndBottom();
                }
                // The content height is measured again on each report before the web view is
                // re-sized, so computeLayout always has a current value.
                calculateContentHeight();
                computeLayout();
            }
        });
    }

    @JavascriptInterface
    public void examEdgePage(final boolean end) {
        // The end flag is not read; reaching either edge of the paper is treated like a back
        // press.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                onFragmentBackPressed();
            }
        });
    }

    @Override
    public void onCached(String key) {
        // Called when the cache helper has cached a key. Only the key of the question on screen
        // repaints the view, so caching of other questions is ignored.
        if (TextUtils.isEmpty(key)) return;
        final CorrectionInfo item = this.mMap.get(mCurrQuesId);
        if (item == null) return;
        if (key.equals(generateKey(mCurrQuesId))) {
            if (mUiHandler != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Null is passed as the callback on this read, so the repaint does not ask
                        // for another onCached call.
                        mHandWritingView.setImageBitmap(mCacheHelper.get(generateKey(mCurrQuesId), Utils.getPaperCorrectionCacheDir(), null));
                        if (item.score == item.point)
                            mScoreView.setScore(-1);
                        else
                            mScoreView.setScore(item.score);
                    }
                });
            }
        }
    }

    /**
     * Marking state of one question, kept in mMap and mList and passed to the host. It is
     * Serializable so the list can be stored by Utils.savePaperCorrectionInfo and handed around.
     */
    public static class CorrectionInfo implements Serializable {
	    /**
	     * The question's full score, used as the upper bound of the score dialog.
	     */
	    public int point;
	    /**
	     * Starts at -2 for an unscored answer, or at 0 for an empty answer in correcting mode. A
	     * full-marks score equals point here, though the score view shows it as -1.
	     */
	    public int score;
	    public boolean isCorrected;
        public String comment;
        public String imgUrl;
        public String eqid;
        public String qid;

        public CorrectionInfo(int point, int score, boolean isCorrected, String eqid, String qid) {
            this.point = point;
            this.score = score;
            this.isCorrected = isCorrected;
            this.eqid = eqid;
            this.qid = qid;
        }
    }

    /**
     * Expects parameters in this order: exercise id, student id, and the list of CorrectionInfo.
     * Each entry is saved one at a time off the UI thread.
     */
    class SaveListTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            String eid = (String) params[0];
            String stuId = (String) params[1];
            List<CorrectionInfo> list = (List<CorrectionInfo>) params[2];
            for (CorrectionInfo info : list) {
                Utils.savePaperCorrectionInfo(eid, stuId, info);
            }
            return null;
        }
    }

    /**
     * Contract the host activity must meet. It supplies the ids that build cache keys and URLs,
     * the user and status that choose correcting mode, the grid items, and stored correction
     * lists. It also receives the current question id and the final list.
     */
    public interface Callback {
        void showPaperCorrectionStyleFragment(PaperCorrectionFragment fragment);

        List<QuestionGridAdapter.QuestionGridItem> getItemList();

        String getAssignmentId();

        String getExamId();

        StudentsPaperReportEntity.Done getStudentDoneInfo();

        String getSubjectCode();

        String getCurrentUserId();

        User getCurrentUser();

        int getStatus();

        int getSelectPosition();

        String getQid();

        String getStuId();

        String getExerciseId();

        void setCorrectionInfoList(PaperCorrectionInfo info);

        List<CorrectionInfo> getCorrectionInfoList(String exerciseId, String stuId);

        void setQid(String qid);

        void setGestureEnable(boolean enable);

	    HashMap<String, QuestionGridAdapter.QuestionGridItem> getSubjectiveMap();
    }

    /**
     * Builds the question list for the current exercise and student, then loads each answer image
     * so the current question's bitmap and score appear as soon as any image is ready.
     */
    class LoadPicTask extends AsyncTask<Void, Void, Void> {
        /**
         * Keeps setCurrPositionPicAndPoint to one paint per task run. Later repaints come through
         * onCached or the swipe methods.
         */
        private boolean displayed;

        @Override
        protected Void doInBackground(Void... params) {
            final List<QuestionGridAdapter.QuestionGridItem> questionGridItemList = mCallback.getItemList();
            // In correcting mode a list held by the host is preferred; failing that, a stored one
            // from Utils is used. In other modes the list is always rebuilt from the grid items.
            if (mCallback.getCurrentUser().mRole == 3 && mCallback.getStatus() == 3) {
                mList = mCallback.getCorrectionInfoList(mCallback.getExerciseId(), mCallback.getStuId());
                if (mList == null)
                    mList = Utils.getCorrectionInfoList(mCallback.getExerciseId(), mCallback.getStuId());
            } else
                mList = null;
            if (mList != null && mList.size() > 0) {
                for (int i = 0; i < mList.size(); i++) {
                    final CorrectionInfo info = mList.get(i);
                    mMap.put(info.qid, info);
                    // An answer image already cached as a .jpg file is not downloaded again. It is
                    // loaded only so its completion triggers the first paint from the cache
                    // helper.
                    final String url = new File(Utils.getPaperCorrectionCacheDir(), generateKey(info.qid) + ".jpg").getAbsolutePath();
                    if (!(new File(url).exists())) {
                        for (int j = 0; j < questionGridItemList.size(); j++) {
                            final QuestionGridAdapter.QuestionGridItem info2 = questionGridItemList.get(j);
                            // The grid item for a stored entry must match on both exercise
                            // question id and question id before its answer image is fetched.
                            if (info.eqid.equals(info2.id) && info.qid.equals(info2.questionId)) {
                                loadImg(info2, info);
                                break;
                            }
                        }
                    } else {
                        // ImageLoader calls are posted to the UI handler because this loop runs on
                        // the task's background thread.
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.getInstance().loadImage("file:///" + url, mOptions, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        setCurrPositionPicAndPoint();
                                    }
                                });
                            }
                        });
                    }
                }
            } else {
                // Without a usable stored list, one CorrectionInfo is built per grid item, in grid
                // order, and starts not corrected.
                mList = new ArrayList<CorrectionInfo>(questionGridItemList.size());
                for (int i = 0; i < questionGridItemList.size(); i++) {
                    QuestionGridAdapter.QuestionGridItem item = questionGridItemList.get(i);
                    // Example: an item marked correct with score 4 starts at 4. An item with no
                    // answer starts at 0 in correcting mode and at -2 otherwise. Any other item
                    // starts at -2.
                    int score = -2;
                    if (item.correct)
                        score = item.score;
                    else if (TextUtils.isEmpty(item.answer) && mCallback.getCurrentUser().mRole == 3 && mCallback.getStatus() == 3)
                        score = 0;
                    final CorrectionInfo info = new CorrectionInfo(item.points, score, false, item.id, item.questionId);
                    mList.add(i, info);
                    mMap.put(item.questionId, info);
                    // An item with no answer has no image to fetch, so only a paint attempt is
                    // posted for the current question.
                    if (TextUtils.isEmpty(item.answer)) {
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setCurrPositionPicAndPoint();
                            }
                        });
                    }
                    else
                        loadImg(item, info);
                }
            }
            return null;
        }

        /**
         * Downloads the item's answer image through ImageLoader on the UI thread. It stores the
         * result in the cache helper under the question's key, then tries the first paint.
         */
        private void loadImg(final QuestionGridAdapter.QuestionGridItem item, final CorrectionInfo info) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageLoader.getInstance().loadImage(item.answer, mOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The cache key comes from the CorrectionInfo's qid, so the image is
                            // later found by generateKey(mCurrQuesId) when that question is
                            // opened.
                            mCacheHelper.put(generateKey(info.qid), loadedImage, Utils.getPaperCorrectionCacheDir());
                            setCurrPositionPicAndPoint();
                        }
                    });
                }
            });
        }

        /**
         * Paints only the current question, whichever image finished loading. It does nothing
         * until that question has an entry in mMap.
         */
        private void setCurrPositionPicAndPoint() {
            if (!displayed) {
                CorrectionInfo info = mMap.get(mCurrQuesId);
                if (info == null) return;
                // The fragment is passed as the cache callback, so if the bitmap is not cached
                // yet, onCached can repaint once it is, even after displayed is set.
                mHandWritingView.setImageBitmap(mCacheHelper.get(generateKey(mCurrQuesId), Utils.getPaperCorrectionCacheDir(), PaperCorrectionFragment.this));
                this.displayed = true;
                if (info.score == info.point)
                    mScoreView.setScore(-1);
                else
                    mScoreView.setScore(info.score);
            }
        }
    }
}
