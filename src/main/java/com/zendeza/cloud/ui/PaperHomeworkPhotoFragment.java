/*
 * Shows one exam paper in a WebView above a photo answer area, where a student attaches pictures
 * to each subjective question. The page's JavaScript calls back through the cloudApp bridge
 * (getQueCard, examTimeOut, examEdgePage, goBack), and each call is posted to mUiHandler;
 * getQueCard decides whether the answer area is shown and reloads the photos of the reported
 * question. Photos are held in mBitmaps, one list shared by the grid adapter and the full-screen
 * ImageAdapter pager, which after each reload ends in a null slot for adding a photo. Each photo
 * is mirrored to the cache directory under a key built from assignment, question and position.
 * Leaving the page first records the current question in mArrayMap, then writes every entry
 * through saveData before the host Callback switches fragments.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.ui.adapters.PaperHomeworkPhotoAdapter;
import com.zendeza.cloud.util.BitmapListCacheHelper;
import com.zendeza.cloud.util.PictureUtil;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.widgets.MyPhotoView;
import com.zendeza.common.util.Lists;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Fragment that pairs the paper page with the per-question photo area and relays navigation to the
 * host activity through Callback.
 */
public class PaperHomeworkPhotoFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener, View.OnClickListener, CloudWebView.WebListener, ViewPager.OnPageChangeListener
{
    public static final String TAG = "PaperHomeworkPhotoFragment";

    /**
     * Values of the "isNext" field in getQueCard's JSON: 0 means the page was opened directly on a
     * question, while 1 and 2 mean a step back or forward.
     */
    public static final int ACTION_NONE = 0;

    public static final int ACTION_PREV = 1;

    public static final int ACTION_NEXT = 2;

    /**
     * Request code for the image selector opened by openCamera; onActivityResult checks for it
     * together with RESULT_OK.
     */
    private static final int REQUEST_SHOW_CAMERA = 1;

    private static final int REQUEST_IMAGE = 2;

    /**
     * 图片裁剪
     */
    private static final int REQUEST_PHOTO_CUT = 3;

    private ContentView mContentView;

    private CloudWebView mWebView;

    private View mToggleLayout;

    private TextView mToggleView;

    private View mAnswerAreaLayout;

    private LinearLayout mBottomLayout;

    private TextView mPreView, mNextView;

    private GridView mGridView;

    private PaperHomeworkPhotoAdapter mPaperHomeworkPhotoAdapter;

    /**
     * True while the photo grid and bottom buttons are expanded; refreshLayout sizes the content
     * view from it, and onClick flips it.
     */
    private boolean isDrawAreaOpen = true;

    /**
     * Question whose photos are currently in mBitmaps; it is part of every cache key and file
     * name, so it is set only after passing isFileNamePart.
     */
    private String mCurrentQuestionId;

    /**
     * Set on the first subjective question, so that getQueCard decides about the floating tip only
     * once per fragment instance.
     */
    private boolean firstTimeMeetSubjective;


    /**
     * Shared by reference with ImageAdapter and PaperHomeworkPhotoAdapter, so it is cleared and
     * refilled in place and never replaced while the adapters use it.
     */
    private List<Bitmap> mBitmaps = Lists.newArrayList();

    private Callback mCallback;

    //拍照的图片保存
    private File mTmpFile;

    /**
     * Memory cache for the photos, sized in onViewCreated to one eighth of
     * Utils.getMaxMemoryCacheSize; put and delete also take the cache directory.
     */
    private BitmapListCacheHelper mCacheHelper;

    private View mFloatingLayer;

    private CloudDialog mCloudDialog;

    /**
     * Answer info for each visited question, keyed by question id; loaded for the assignment in
     * onViewCreated and written back entry by entry in saveData.
     */
    private ArrayMap<String, PaperHomeworkFragment.PaperHomeworkInfo> mArrayMap;

    //大图
    private ViewPager mViewPager;


    //大图容器
    private RelativeLayout mViewPagerLayout;


    private ImageAdapter mImageAdapter;

    private int testCount;

    /**
     * Newly created PaperHomeworkPhotoFragment instance.
     *
     * @return PaperHomeworkPhotoFragment instance.
     */
    public static PaperHomeworkPhotoFragment newInstance() {
        return new PaperHomeworkPhotoFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        // The fragment cannot run without the host's assignment, user and navigation data, so a
        // host that does not implement Callback fails here at attach time.
        super.onAttach(activity);

        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The container activity should implement the PaperHomeworkPhotoFragment#Callback.");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paper_homework_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContentView = findView(R.id.content);

        // The tip layer stays hidden for any user id already stored in the preference set;
        // otherwise it stays in the layout and only gets a click listener, and onClick stores the
        // id once it is tapped.
        mFloatingLayer = findView(R.id.floating_layer);
        // 首次显示浮层提示
        Set<String> userIds = getPreferences().getStringSet("paper_floating_layer_tip_uid_set", null);
        if (userIds != null && userIds.contains(mCallback.getCurrentUserId())) {
            mFloatingLayer.setVisibility(View.GONE);
        } else {
            mFloatingLayer.setOnClickListener(this);
        }

        mWebView = findView(R.id.web_view);
        mWebView.setJavaScriptEnabled(true).setDefaultTextEncodingName("UTF-8").setWebListener(this)
                .setSupportZoom(false).setWebViewClient(mCloudWebViewClient);
        // Expose this object to the page's JavaScript as "cloudApp".
        mWebView.addJavascriptInterface(this, "cloudApp");

        // Allows passive http resources such as images inside an https page on API 21 and later,
        // while http scripts stay blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mViewPagerLayout = findView(R.id.viewpager_layout );
        mViewPager = findView(R.id.image_viewpager);
        // ImageAdapter gets the mBitmaps list itself, so later in-place changes plus
        // notifyDataSetChanged are enough to update the pager.
        mImageAdapter=new ImageAdapter(mBitmaps);
        mViewPager.setAdapter(mImageAdapter);
        mViewPager.setOnPageChangeListener(PaperHomeworkPhotoFragment.this);
        // The cast assumes the host is a PaperHomeworkActivity, which is stricter than the
        // Callback check in onAttach.
        mCacheHelper = new BitmapListCacheHelper(Utils.getMaxMemoryCacheSize(getActivityContext()) / 8);

        ((PaperHomeworkActivity) getActivity()).setChangeSectionCallback(new PaperHomeworkActivity.ChangeSectionCallback() {
            @Override
            public void onPrev(int count) {
                // Both directions use the same codes: 1 saves and opens the preview, 2 saves and
                // opens the item fragment, 4 reloads the question at the host's jump index in
                // place, and any other count does nothing.
                if (count == 2) {
                    saveData();
                    mCallback.setIsResume(true);
                    mCallback.showHomeworkItemFragment(PaperHomeworkPhotoFragment.this);
                } else if (count == 4) {
                    reloadPageInfo();
                } else if (count == 1) {
                    saveData();
                    mCallback.setIsResume(true);
                    mCallback.showPaperHomeworkPreviewFragment(PaperHomeworkPhotoFragment.this);
                }
            }

            @Override
            public void onNext(int count) {
                if (count == 1) {
                    saveData();
                    mCallback.setIsResume(true);
                    mCallback.showPaperHomeworkPreviewFragment(PaperHomeworkPhotoFragment.this);
                } else if (count == 4) {
                    reloadPageInfo();
                } else if (count == 2) {
                    saveData();
                    mCallback.setIsResume(true);
                    mCallback.showHomeworkItemFragment(PaperHomeworkPhotoFragment.this);
                }
            }
        });

        // Must run before any getQueCard call, because that callback reads mAnswerAreaLayout,
        // mGridView and the two adapters that are created here.
        initAnswerLayout();
        mArrayMap = Utils.readPaperHomeworkInfoMap(mCallback.getAssignmentId());
        reloadUrl();
    }

    @Override
    public void onFragmentResume()
    {
        super.onFragmentResume();
        ImageLoader.getInstance().resume();
    }

    @Override
    public void onFragmentPause()
    {
        super.onFragmentPause();
        // Image loading is stopped while the fragment is paused and started again in
        // onFragmentResume.
        ImageLoader.getInstance().stop();
    }

    /**
     * 重新加载网页
     */
    public void reloadUrl()
    {
        // The page address is built from the host's current user, question, assignment and exam
        // ids, so calling this after the host changes them shows the new position; the app's
        // request headers go with the load.
        String url = Utils.generatePaperUrl(PaperHomeworkFragment.BASE_URL, mCallback.getCurrentUserId(), mCallback.getQid(),
                mCallback.getAssignmentId(), mCallback.getExamId(), false);
        mWebView.loadUrl(url, ((CloudApplication) CloudApplication.getInstance()).getHeaders());
    }

    /**
     * 初始化作答区
     */
    private void initAnswerLayout()
    {

        // The stub is only present until it is first inflated, so the null check keeps a second
        // call from inflating again.
        ViewStub vsDraw = findView(R.id.vs_answer_photoarea);
        if (vsDraw != null)
        {
            mAnswerAreaLayout = vsDraw.inflate();
            mToggleView = (TextView) mAnswerAreaLayout.findViewById(R.id.toggle);
            mBottomLayout = (LinearLayout) mAnswerAreaLayout.findViewById(R.id.bottom_layout);
            mGridView = (GridView)mAnswerAreaLayout.findViewById(R.id.photo_gridview);
            mPreView = (TextView) mAnswerAreaLayout.findViewById(R.id.homework_previous);
            mNextView = (TextView) mAnswerAreaLayout.findViewById(R.id.homework_next);
            // Previous and next stay hidden here; this code never shows them again, but
            // refreshBoardAndPage still sets their labels and backgrounds.
            mPreView.setVisibility(View.GONE);
            mNextView.setVisibility(View.GONE);
            mToggleLayout = mAnswerAreaLayout.findViewById(R.id.toggle_layout);
            mToggleLayout.setOnClickListener(this);
            mPreView.setOnClickListener(this);
            mNextView.setOnClickListener(this);
            // The list is cleared in place rather than replaced, because the new grid adapter and
            // the existing ImageAdapter must share the same list instance.
            if (this.mBitmaps != null) {
                clearBitmaps();
            } else {
                mBitmaps = Lists.newArrayList();
            }
            mPaperHomeworkPhotoAdapter = new PaperHomeworkPhotoAdapter(this, this.mBitmaps);
            mGridView.setAdapter(mPaperHomeworkPhotoAdapter);
        }

    }

    /**
     * 刷新作答区布局
     */
    private void refreshLayout()
    {

        // Open area: the content view takes a quarter of the display height. Closed: it takes the
        // display minus the status bar minus the toggle bar. For example, a 1920 px display with a
        // 75 px status bar and a 120 px toggle bar gives 480 when open and 1725 when closed.
        int topHeight = Utils.getStatusBarHeight(this.getActivityContext());

        int answerAreaTop = mToggleLayout.getMeasuredHeight();

        int displayHeight = Utils.getDisplayHeight(this.getActivityContext());
        int contentHeight = displayHeight - topHeight;
        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
        contentParams.height = isDrawAreaOpen ? displayHeight / 4: contentHeight - answerAreaTop;
        mContentView.setLayoutParams(contentParams);
        mGridView.setVisibility(isDrawAreaOpen ? View.VISIBLE : View.GONE);

        mBottomLayout.setVisibility(isDrawAreaOpen ? View.VISIBLE : View.GONE);

    }

    @JavascriptInterface
    public void getQueCard(final String obj)
    {
        // Bridge calls arrive on a thread the WebView owns, so all view work is posted to
        // mUiHandler.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    json = new JSONObject(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String qid = json.optString("qid");
                // The qid becomes part of cache keys and file names, so any value that is not a
                // plain file-name part ends the call before any state changes.
                if (!isFileNamePart(qid)) {
                    return;
                }
                int type = json.optInt("sectionCode");
                int action = json.optInt("isNext");
                boolean isSelection = false;
                // Section codes 1 and 3 are treated as choice questions with no photo area, and
                // every other code is treated as subjective.
                if (type == 1 || type == 3) {
                    isSelection = true;
                }
                if (!firstTimeMeetSubjective && !isSelection) {
                    firstTimeMeetSubjective = true;
                    Set<String> userIds = getPreferences().getStringSet("paper_floating_layer_tip_uid_set", null);
                    if (userIds != null && userIds.contains(mCallback.getCurrentUserId())) {
                        mFloatingLayer.setVisibility(View.GONE);
                    } else {
                        mFloatingLayer.setVisibility(View.VISIBLE);
                    }
                }
                // A subjective question always arrives with the area expanded, whatever the toggle
                // state was on the previous question.
                isDrawAreaOpen = isSelection ? false : true;
                int lastVisible = mAnswerAreaLayout.getVisibility();
                if (mAnswerAreaLayout != null) {
                    mAnswerAreaLayout.setVisibility(isSelection ? View.GONE : View.VISIBLE);
                }
                int currVisible = mAnswerAreaLayout.getVisibility();

                // Layout is recomputed only when the area appears or disappears, or when the page
                // was opened directly (ACTION_NONE). Stepping between two subjective questions
                // keeps the current size.
                if (lastVisible != currVisible || action == ACTION_NONE) {
                    refreshLayout();
                }
                // Zero is View.VISIBLE, so this branch covers an area that was visible before the
                // call. For example, stepping back from a subjective question reloads the photos
                // for the new qid.
                if (lastVisible == 0) {
                    if (action == ACTION_NEXT) {
                        refreshBoardAndPage(qid);
                    } else if (action == ACTION_PREV) {
                        refreshBoardAndPage(qid);
                    } else if (!isSelection) {
                        mCurrentQuestionId = qid;
                    }
                }

                // Runs for a directly opened subjective question, and also whenever the area is
                // now visible. Stepping from one subjective question to the next therefore reaches
                // refreshBoardAndPage both here and in the branch above.
                if ( (action == ACTION_NONE && !isSelection) || currVisible == 0) {
                    refreshBoardAndPage(qid);
                }
            }
        });
    }

    @JavascriptInterface
    public void examTimeOut()
    {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The host is marked for forced submission before the dialog appears, so the flag
                // is set even if the dialog is never confirmed.
                PaperHomeworkPhotoFragment.this.mCallback.setForceSubmit(true);
                showDialogForExpired();
            }
        });
    }

    @JavascriptInterface
    public void examEdgePage(final boolean isEnd) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // On the last page the assignment id is added to the "PaperHomeworkFromLast"
                // preference set; both edges then leave the page the same way as a back press.
                if (isEnd) {
                    Set<String> assignmentIdSet = getPreferences().getStringSet("PaperHomeworkFromLast", null);
                    if (assignmentIdSet == null) {
                        assignmentIdSet = new HashSet<String>();
                    } else {
                        // The returned set must not be modified in place
                        assignmentIdSet = new HashSet<String>(assignmentIdSet);
                    }
                    assignmentIdSet.add(mCallback.getAssignmentId());
                    getPreferences().edit().putStringSet("PaperHomeworkFromLast", assignmentIdSet).apply();
                }
                onFragmentBackPressed();
            }
        });
    }

    @JavascriptInterface
    public void goBack()
    {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                onFragmentBackPressed();
            }
        });
    }

    @Override
    public boolean onFragmentBackPressed()
    {

        // The current question gets an info entry before saving, so a question that was opened
        // without changes is still written.
        checkInfoMap(mCurrentQuestionId);

        saveData();
        mCallback.setIsResume(true);
        mCallback.showPaperHomeworkPreviewFragment(PaperHomeworkPhotoFragment.this);

        // Returning true tells the caller the back press is handled here.
        return true;
    }

    @Override
    public void onLeftViewClick(TextView v)
    {
        onFragmentBackPressed();
    }

    @Override
    public void onClick(View v)
    {

        if (v == mToggleLayout)
        {

            // The icon and text are chosen from the state before the flip. An open area shows the
            // up arrow and the toggle_open label, because the tap is about to close it.
            Drawable drawable = getResources().getDrawable(isDrawAreaOpen ? R.drawable.ic_arrow_up_white : R.drawable.ic_arrow_down_white);
            if (drawable != null)
            {
                // setCompoundDrawables draws nothing without bounds, so the bounds are set from
                // the drawable's own size first.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getIntrinsicHeight());
            }
            if (isDrawAreaOpen)
            {
                mToggleView.setText(getString(R.string.toggle_open));
            }
            else
            {
                mToggleView.setText(getString(R.string.login_close));
            }
            mToggleView.setCompoundDrawables(null, null, drawable, null);

            isDrawAreaOpen = !isDrawAreaOpen;
            refreshLayout();
        }
        else if ( v == mPreView)
        {
            // Previous and next are run by the page's JavaScript, which then reports the new
            // question back through getQueCard.
            mWebView.loadUrl("javascript:prev()");
        }
        else if ( v == mNextView)
        {
            // The label is set to R.string.done by refreshBoardAndPage on the last question of the
            // last section, so in that case the button leaves the page instead of going forward.
            if ( mNextView.getText().toString().equals(getString(R.string.done)))
            {
                onFragmentBackPressed();
            }
            else {
                mWebView.loadUrl("javascript:next()");
            }
        }
        else if ( v == mFloatingLayer)
        {
            mFloatingLayer.setVisibility(View.GONE);
            // The listener is removed along with the layer, so the user id below is stored only
            // once per view.
            mFloatingLayer.setOnClickListener(null);
            Set<String> userIds = getPreferences().getStringSet("paper_floating_layer_tip_uid_set", null);
            if (userIds == null) {
                userIds = new HashSet<String>();
            } else {
                // The returned set must not be modified in place
                userIds = new HashSet<String>(userIds);
            }
            userIds.add(mCallback.getCurrentUserId());
            getPreferences().edit().putStringSet("paper_floating_layer_tip_uid_set",userIds).apply();

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if ( requestCode == REQUEST_SHOW_CAMERA && resultCode == Activity.RESULT_OK )
        {

            // Only the first path is used, because openCamera sets max_select_count to 1.
            List<String> path = data.getStringArrayListExtra("select_result");

            Bitmap bitmap = PictureUtil.compressBitmap(path.get(0));
            //放到最后一个+号的前面
            int tempPosition = this.mBitmaps.size() - 1;
            // The trailing null is the add slot, so the new photo takes its index and a new null
            // is appended. [b0, null] becomes [b0, b1, null], and b1 is cached under position 1.
            // With an empty list only the null is added.
            if ( tempPosition >= 0 )
            {
                this.mBitmaps.set(tempPosition, bitmap);
                mCacheHelper.put(generateKey(this.mCurrentQuestionId,tempPosition),this.mBitmaps.get(tempPosition),Utils.getPaperHomeworkCacheDir());

            }

            this.mBitmaps.add(null);
            mImageAdapter.notifyDataSetChanged();
            mPaperHomeworkPhotoAdapter.notifyDataSetChanged();


        }
    }

    /**
     * 刷入缓存照片
     */
    public void getBitmapsList()
    {
        if (this.mBitmaps != null) {
            clearBitmaps();
        } else {
            mBitmaps = Lists.newArrayList();
        }
        //拿到当前题目的总共拍照数
        int picCounts = PictureUtil.getSameQuestionPicCount(mCallback.getAssignmentId() + "_" + this.mCurrentQuestionId);
        for ( int i = 0; i < picCounts; ++i )
        {
            //拿到当前的文件
            File tempFile = new File(Utils.getPaperHomeworkCacheDir(), mCallback.getAssignmentId() + "_" + this.mCurrentQuestionId + "_" + i + "_photo.jpg");

            // Each decoded bitmap is added in file order, so a list index matches the position in
            // the file name and in the cache key.
            Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
            this.mBitmaps.add(bitmap);
        }
        // The null entry is the add slot at the end of the grid and the pager.
        this.mBitmaps.add(null);
        mImageAdapter.notifyDataSetChanged();
        mPaperHomeworkPhotoAdapter.notifyDataSetChanged();
    }

    /**
     * 清理缓存
     */
    private void clearBitmaps()
    {
        // Every non-null bitmap that is not yet recycled is recycled before the list is emptied,
        // which frees the pixel memory of the previous question's photos.
        if (this.mBitmaps.size() > 0)
        {
            for (Bitmap bitmap : this.mBitmaps)
            {
                if (bitmap != null && !bitmap.isRecycled())
                {
                    bitmap.recycle();

                }
            }
            this.mBitmaps.clear();
        }
    }

    /**
     * 选择相机
     */
    public void openCamera()
    {
        // Set to false before leaving for the selector; the navigation paths set it back to true
        // before they switch fragments.
        mCallback.setIsResume(false);
        Intent intentAlbum = new Intent(this.getActivityContext(), MultiImageSelectorActivity.class);
        intentAlbum.putExtra("show_camera", true);
        intentAlbum.putExtra("max_select_count", 1);
        intentAlbum.putExtra("select_count_mode", 0);
        intentAlbum.putExtra("open_camera", false);
        intentAlbum.putExtra("open_cut", true);
        intentAlbum.putExtra("assignmentId", mCallback.getAssignmentId());

        // The selector's result returns to onActivityResult under REQUEST_SHOW_CAMERA.
        this.startActivityForResult(intentAlbum, REQUEST_SHOW_CAMERA);

    }

    private void refreshBoardAndPage(String qid)
    {
        // The question id, the info entry and the photo list are updated first, because the button
        // states below depend only on the host's lists.
        mCurrentQuestionId = qid;

        checkInfoMap(qid);

        getBitmapsList();

        // The question counts as last only when it is last in the current section and that section
        // is last in the section list. For example, index 4 of 5 questions in section 2 of 3 is
        // not last.
        boolean isLastQustion = mCallback.getQuestionIdList().indexOf(qid) == mCallback.getQuestionIdList().size() - 1
                && mCallback.getSectionInfoList().indexOf(mCallback.getSectionInfo()) == mCallback.getSectionInfoList().size() - 1;

        if ( isLastQustion )
        {
            mNextView.setText(R.string.done);
            mNextView.setBackgroundResource(R.drawable.bg_btn_round_green_middle);
        }
        else
        {
            mNextView.setText(R.string.homework_next);
            mNextView.setBackgroundResource(R.drawable.bg_btn_round_blue_middle);
        }

        // The question counts as first only at index 0 of the first section; that case gets the
        // gray background, and every other question gets blue.
        boolean isFirstQuestion =
                mCallback.getQuestionIdList().indexOf(qid) == 0 && mCallback.getSectionInfoList().indexOf(mCallback.getSectionInfo()) == 0;
        if ( isFirstQuestion )
        {
            mPreView.setBackgroundResource(R.drawable.bg_btn_round_gray_middle);
        }
        else
        {
            mPreView.setBackgroundResource(R.drawable.bg_btn_round_blue_middle);
        }

    }

    private void checkInfoMap(String questionId)
    {
        PaperHomeworkFragment.PaperHomeworkInfo paperHomeworkInfo = mArrayMap.get(questionId);
        // A question seen for the first time gets an empty info entry with only its id, so
        // saveData writes one record for each visited question.
        if (paperHomeworkInfo == null)
        {
            paperHomeworkInfo = new PaperHomeworkFragment.PaperHomeworkInfo();
            paperHomeworkInfo.id = questionId;
            mArrayMap.put(questionId, paperHomeworkInfo);
        }
        else
        {
            int index = mArrayMap.indexOfKey(questionId);
            mArrayMap.setValueAt(index, paperHomeworkInfo);

        }
    }

    private static boolean isFileNamePart(String value)
    {
        // Accepts only a non-null value with no '/', no platform separator and no "..". For
        // example, "q12" passes and "../q12" fails.
        return value != null && value.indexOf('/') < 0 && value.indexOf(File.separatorChar) < 0
                && !value.contains("..");
    }

    private String generateKey(String questionId,int position)
    {
        // The leading String makes each '_' char concatenate as text. Assignment "A1", question
        // "q7" and position 2 give "A1_q7_2_photo".
        return this.mCallback.getAssignmentId() + '_' + questionId + '_' + position + '_' + "photo";
    }

    public void openViewPager( int position )
    {
        mViewPagerLayout.setVisibility(View.VISIBLE);
        // Opens the full-screen pager over the layout at the tapped photo's index in mBitmaps.
        mViewPager.setCurrentItem(position);
    }

    public void closeViewPager()
    {
        mViewPagerLayout.setVisibility(View.GONE);
    }

    /**
     * Full-screen pager over the same list as the grid, with one page per entry including the
     * trailing null slot; onPageSelected closes the pager when that slot is reached.
     */
    public class ImageAdapter extends PagerAdapter {
        /**
         * 图片集合
         */
        private List<Bitmap> list;
        private int mChildCount = 0;

        public ImageAdapter( List<Bitmap> pList) {
            this.list = pList;

        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // so deletions and insertions in the shared list show at once.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount()
        {
            return this.list.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            final Bitmap bitmap = this.list.get(position);

            MyPhotoView photoView = new MyPhotoView(container.getContext());
            photoView.setImage(bitmap);
            // Tapping a photo closes the pager and returns to the grid.
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    closeViewPager();
                }
            });
            container.addView(photoView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }


    /**
     * Deleting [a, b, c, null] at 1 removes key 1, leaves [a, c, null], re-puts c under key 1, and
     * then deletes the file at key 2, where c used to be.
     */
    public void deletePhoto( int position )
    {

        // Removing shifts later photos down one index, so their cache entries are moved to the
        // keys for their new positions.
        this.mCacheHelper.delete(generateKey(mCurrentQuestionId,position),this.mBitmaps.get(position),Utils.getPaperHomeworkCacheDir());
        this.mBitmaps.remove(position);
        for (int i = position; i < this.mBitmaps.size() - 1; ++i)
        {
            this.mCacheHelper.put(generateKey(mCurrentQuestionId,i),this.mBitmaps.get(i),Utils.getPaperHomeworkCacheDir());
        }
        // The file left at the last old key goes after the writes above, on their serial executor;
        // the cache's delete would recycle the bitmap that key still holds and the grid shows.
        final String lastKey = generateKey(mCurrentQuestionId,this.mBitmaps.size() - 1);
        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                PictureUtil.deleteFile(null, Utils.getPaperHomeworkCacheDir(), lastKey);
            }
        });

        // Both adapters are notified because they share the changed list.
        mImageAdapter.notifyDataSetChanged();
        mPaperHomeworkPhotoAdapter.notifyDataSetChanged();


    }


    @Override
    public void onTimeout(CloudWebView webView) {

    }

    @Override
    public void onError(CloudWebView webView) {

    }

    private void saveData()
    {
        // Writes every entry in the map, not only the current question, each under the current
        // assignment id.
        for (Map.Entry<String, PaperHomeworkFragment.PaperHomeworkInfo> entry : mArrayMap.entrySet())
        {
            Utils.savePaperHomeworkInfo(mCallback.getAssignmentId(), entry.getValue());
        }

    }


    private void reloadPageInfo() {
        // Reads the question at the host's jump index in the current section. An id that fails
        // isFileNamePart leaves the photo area unchanged, and the page is still reloaded.
        String questionId = mCallback.getSectionInfo().idList.get(mCallback.getJumpIndex());
        if (isFileNamePart(questionId)) {
            mCurrentQuestionId = questionId;
            refreshBoardAndPage(mCurrentQuestionId);
        }
        reloadUrl();
    }

    /**
     * 交卷提示
     */
    private void showDialogForExpired() {
        // The dialog has only a confirm button, and confirming leaves the page through the normal
        // back path.
        CloudDialog dialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON, getString(R.string.paper_force_submit), null,
                getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                onFragmentBackPressed();
            }

            @Override
            public void negativeClicked() {

            }
        });
        dialog.show();
    }

    private CloudWebView.CloudWebViewClient mCloudWebViewClient = new CloudWebView.CloudWebViewClient() {
        @Override
        public void onPageFinished(CloudWebView view, String url, int progress, boolean timeout) {
            // The content view is shown when the page finishes loading, regardless of the timeout
            // flag.
            mContentView.showContentView();
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Recycles the remaining photos when the fragment is destroyed.
        if (mBitmaps != null) {
            clearBitmaps();
        }
        ImageLoader.getInstance().stop();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position)
    {
        // Stepping onto the trailing add-slot page closes the pager instead of showing an empty
        // page.
        if ( this.mBitmaps.get(position) == null)
        {
            closeViewPager();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Supplied by the host activity: it provides the ids and section lists the fragment reads, and
     * it performs the fragment switches the fragment requests.
     */
    public interface Callback
    {

        String getAssignmentId();

        int getJumpIndex();
        List<String> getQuestionIdList();

        String getQid();

        String getExamId();
        long getLeftTime();

        long getCostTime();

        String getCurrentUserId();

        String getQids();

        List<PaperHomeworkPreviewFragment.SectionInfo> getSectionInfoList();

        PaperHomeworkPreviewFragment.SectionInfo getSectionInfo();

        boolean isLastSection();

        void setNextSectionInfo();

        void setPreSectionInfo();

        void setCostTime(long costTime);

        void setForceSubmit(boolean force);

        void setIsResume(boolean isResume);

        /**
         * Called after saveData and setIsResume(true) on every path that leaves toward the
         * preview.
         */
        void showPaperHomeworkPreviewFragment(PaperHomeworkPhotoFragment paperHomeworkPhotoFragment);

        void showHomeworkItemFragment(PaperHomeworkPhotoFragment paperHomeworkPhotoFragment);
    }



}
