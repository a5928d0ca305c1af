/*
 * Shows one message-style assignment and, depending on the role, status and use type the host
 * activity reports, adds a completion list with remind actions, a smart-pen or photo answer area,
 * or a read-only view of an earlier answer. loadData fetches the detail, turns its voice and image
 * entries into HTML for the web view, and the page calls back into showImage, playAudio and
 * stopAudio. Submitting flattens the pen pages or photos into one bitmap, saves it, uploads the
 * file and posts the resulting url through commitHomework; uploadPath, mUploadedUrl and
 * localServer carry that state between retries. The host must implement Callback. Stubs are
 * inflated in onViewCreated before onFragmentResume normally calls loadData.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.example.stukid.penwrapper.BatteryState;
import com.example.stukid.penwrapper.FrameSize;
import com.example.stukid.penwrapper.PenWrapper;
import com.example.stukid.penwrapper.Point;
import com.example.stukid.penwrapper.WrapperListeners;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.CompletionReport;
import com.zendeza.cloud.model.DoneEntity;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.DocumentAdapter;
import com.zendeza.cloud.ui.adapters.ImagePreviewAdapter;
import com.zendeza.cloud.ui.adapters.MsgHwkCompletionListAdapter;
import com.zendeza.cloud.ui.adapters.PaperHomeworkPhotoAdapter;
import com.zendeza.cloud.util.ClearCacheTask;
import com.zendeza.cloud.util.PictureUtil;
import com.zendeza.cloud.util.UploadHelper;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedImageView;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.PenView;
import com.zendeza.cloud.view.actionsheet.OnBackPressListener;
import com.zendeza.cloud.widgets.DrawingBoard;
import com.zendeza.cloud.widgets.MyPhotoView;
import com.zendeza.cloud.widgets.Player;
import com.zendeza.common.util.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One instance acts as the head view, content view, web view, click, back-press, pager and
 * completion-list listener, so all of these callbacks share the fields below and run against the
 * same view state.
 */
public class MessageHomeworkFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener,
        ContentView.ContentListener, CloudWebView.WebListener, View.OnClickListener, OnBackPressListener,
        HeadView.HeadRightViewClickListener, ViewPager.OnPageChangeListener,
        MsgHwkCompletionListAdapter.OnItemClickListener {
    public static final String TAG = "MessageHomeworkFragment";
    private static final int REQUEST_SHOW_CAMERA = 1;
    private static final int REQUEST_IMAGE = 2;
    private static final int REQUEST_PHOTO_CUT = 3;
    /**
     * Height in dp of one document row. initDocument multiplies it by the document count to fix
     * the list height, e.g. 3 documents give 150 dp, converted to pixels.
     */
    public static final int ITEM_HEIGHT = 50;
    /**
     * Assigned in onAttach and read almost everywhere; role, status, use type and every id come
     * from it.
     */
    private Callback mCallback;
    private View mOutView;
    private ImageView mPreviewImage;
    private HeadView mHeadView;

    private DrawingBoard mDrawingBoard;
    private ContentView mContentView;
    private ScrollView mScrollView;

    private TextView mToggleView;
    private TextView mTipsView;
    private LinearLayout mBtnContainer;
    private LinearLayout mBottomLayout;
    private View mBottomView;
    private TextView mPreView;
    private TextView mNextView;
    private CheckedImageView mEraserView;
    private CheckedImageView mPenView;
    private ImageView mPagePre,mPageNext;
    private TextView mPageInfo;
    private PenView mPenIconView;
    private FrameLayout mPreviewArea;
    /**
     * Flipped by the toggle view. refreshLayout gives the content view a quarter of the display
     * while true, and nearly the whole height below the header while false.
     */
    private boolean isDrawAreaOpen = true;
    /**
     * Number of drawing-board pages including the one on the board; starts at 1 and changes only
     * through the page arrows.
     */
    private int mTotalPages = 1;
    /**
     * Zero-based index of the page on the drawing board, so the label shows mCurrentPage + 1.
     */
    private int mCurrentPage = 0;
    private GridView mGridView;
    private PaperHomeworkPhotoAdapter mPaperHomeworkPhotoAdapter;
    private RelativeLayout mViewPagerLayout;
    private ViewPager mPhotoViewPager;
    private ImageAdapter mImageAdapter;
    private CloudWebView mWebView;
    private Player mPlayer;
    /**
     * Source of the last audio started, so playAudio can ignore a repeat request for a clip that
     * is still playing.
     */
    private String mLastAudio;
    /**
     * HTML fragments, voice entries first and image entries after, joined in order by
     * generateHtml.
     */
    private List<String> mHtmlList;
    /**
     * Absolute image urls in response order; the preview pager shows them in this same order.
     */
    private List<String> mImageUrlList;
    private List<DocumentModel> mDocumentList;
    private View mImagePreviewView;

    /**
     * Starts true and is set back to true after each successful commit, so only a failed commit
     * leaves it false.
     */
    boolean localServer = true;
    private CloudDialog mCloPushDialog;
    private CloudDialog mCloudDialog;
    /**
     * Path of the saved answer image. Empty until the first submit, then kept so a retry reuses
     * the file and the success handler can name it for ClearCacheTask.
     */
    String uploadPath = "";
    /**
     * Full file url built in onUploadResponse, posted again when localServer is false.
     */
    private String mUploadedUrl;
    /**
     * Saved drawing-board pages, where index i holds page i. Created only when the answer area is
     * a draw pad.
     */
    private List<Bitmap> mBitmapList;
    /**
     * Photo answer list. The same instance is passed to ImageAdapter and
     * PaperHomeworkPhotoAdapter, so every change must notify both. While the photo area is active,
     * the last entry is a null slot.
     */
    private List<Bitmap> mBitmaps = Lists.newArrayList();

    private TextView mTitleView;
    private TextView mDateView;

    /**
     * Latest commit request from postMessageToServer or commitSimpleMessageAssign; each cancels
     * the previous one before sending.
     */
    private Request uploadRequest;
    /**
     * Detail request from loadData; cancelled on reload and on pause.
     */
    private Request mRequest;
    private TextView mTextContentView;
    /**
     * Every remind request sent, kept so onFragmentPause can cancel those still running. The list
     * only grows.
     */
    private List<Request> mRemindRequests;
    private ListView mListView;

    /**
     * Cleared before opening the image selector and when a result comes back, so the following
     * resume skips loadData and keeps the answer in progress. onDestroy sets it back to true.
     */
    private boolean isResume = true;
    /**
     * Assignment id from the detail response. Commits prefer it and fall back to the callback's id
     * while it is empty.
     */
    private String mAssignmentId = "";
    private ViewPager mViewPager;
    private Listener mListener;
    private PenWrapper mPenWrapper;
    private TextView mTvStuNotFinishTips;
    private ListView mLvCompletionList;
    private MsgHwkCompletionListAdapter mAdapter;
    /**
     * Both lists are handed to MsgHwkCompletionListAdapter once and later refilled in place, so
     * the adapter always sees the current data.
     */
    private List<DoneEntity> mNotDones = Lists.newArrayList();
    private List<DoneEntity> mDones = Lists.newArrayList();
    private Request mCompletionRequest;
    private TextView mTvRemindAll;



    public static MessageHomeworkFragment newInstance() {
        return new MessageHomeworkFragment();
    }


    /**
     * Fails fast with IllegalArgumentException when the activity does not implement Callback,
     * since nearly every method dereferences mCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the MessageHomeworkFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_homework, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The keep-screen-on flag is set on the activity window, so it applies to that window
        // rather than only to this fragment.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Shared pen wrapper built with the application context; its point listener is started and
        // stopped in resume and pause.
        mPenWrapper = PenWrapper.getInstance(CloudApplication.getInstance().getApplicationContext());
        mCallback.setOnBackPressListener(this);
        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);
        mScrollView = findView(R.id.content_content);
        mTitleView = findView(R.id.title);
        mDateView = findView(R.id.date);
        mTextContentView = findView(R.id.text_content);
        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);
        mWebView = findView(R.id.web_view);
        mWebView.setJavaScriptEnabled(true).setDefaultTextEncodingName("UTF-8").setWebListener(this).setSupportZoom(false)
                .setWebViewClient(mCloudWebViewClient);
        // Exposes this fragment to page script under the name cloudApp. On newer platforms only
        // the methods marked @JavascriptInterface can be called from the page.
        mWebView.addJavascriptInterface(this, "cloudApp");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, http media may load inside the page, but no http scripts.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mListView = findView(R.id.list_view);
        mViewPagerLayout = findView(R.id.viewpager_layout);
        mPhotoViewPager = findView(R.id.image_viewpager);
        // The adapter wraps mBitmaps itself. Photo changes reach it through the shared list, which
        // is why both adapters are notified together.
        mImageAdapter = new ImageAdapter(mBitmaps);
        mPhotoViewPager.setAdapter(mImageAdapter);
        mPhotoViewPager.setOnPageChangeListener(this);
        // Roles other than 2 and 5 get the completion list. For roles 2 and 5 using the pen: role
        // 2 with status 1 gets a submit button and a photo grid (use type 2) or a drawing board;
        // role 5 with status 1 gets the not-finished notice; any other status gets the read-only
        // answer area. Roles 2 and 5 without the pen get no extra area.
        if (mCallback.getRole() != 2 && mCallback.getRole() != 5) {
            initCompletionList();
        } else {
            if (mCallback.shouldUsePen()) {
                if (mCallback.getStatus() == 1) {
                    if (mCallback.getRole() == 2) {
                        mHeadView.setRightText(getString(R.string.submit));
                        mHeadView.setRightViewClickListener(this);
                        if (mCallback.getUseType() == 2) {
                            initPhotoAnswerArea();
                        } else {
                            initAnswerArea(true);
                        }
                    } else {
                        initUnCompletionLayout();
                    }
                } else {
                    initAnswerArea(false);
                }
            }
        }
        // Registered here and unregistered in onDestroy. It covers download completion for the
        // document list and the refresh broadcast for completion info.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction("android.intent.action.message_tea_refresh");
        getActivityContext().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        // Pen points are not needed for use type 2, which answers with photos, but onFragmentPause
        // stops the listener in every case.
        if (mCallback.getUseType() != 2) {
            mPenWrapper.startListenPointChange(mOnPointChangeListener);
        }
        // Skipped while isResume is false, so returning from the image selector does not reload
        // the page and reset the answer in progress.
        if (isResume) {
            loadData();
            isResume = true;
        }
        ImageLoader.getInstance().resume();
    }

    /**
     * Cancels every outstanding request so no callback fires into a paused fragment. It also
     * dismisses the progress dialog and stops any playing audio.
     */
    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        mPenWrapper.stopListenPointChange();
        if (mCompletionRequest != null) {
            mCompletionRequest.cancel();
        }
        if (mRequest != null) {
            mRequest.cancel();
        }
        if (uploadRequest != null) {
            uploadRequest.cancel();
        }
        if (mRemindRequests != null) {
            for (Request r : mRemindRequests) {
                if (r != null) {
                    r.cancel();
                }
            }
        }
        ImageLoader.getInstance().pause();
        if (mCloPushDialog != null) {
            mCloPushDialog.cancel();
        }
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    /**
     * Brings back a PenConnectionFragment if the fragment manager still holds one, then hands back
     * to the activity. Always reports the press as handled.
     */
    @Override
    public boolean onFragmentBackPressed() {
        PenConnectionFragment penConnectionFragment = (PenConnectionFragment) getSupportFragmentManager().findFragmentByTag("PenConnectionFragment");
        if (penConnectionFragment != null) {
            penConnectionFragment.onFragmentResume();
        }
        super.onActivityBackPressed();
        return true;
    }
    /**
     * Roles 2 and 3 query with the current user's id, role 5 with the child id, and any other role
     * with an empty uid. The loading view stays up until the page finishes loading or an error
     * view replaces it.
     */
    public void loadData() {
        if (mRequest != null) {
            mRequest.cancel();
        }
        String uid = "";
        if (mCallback.getRole() == 2 || mCallback.getRole() == 3) {
            uid = String.valueOf(mCallback.getCurrentUser().mId);
        } else if (mCallback.getRole() == 5) {
            uid = mCallback.getChildrenId();
        }
        mContentView.showLoadingView();
        Requests.add(mRequest = Requests.getInstance().getMessageDetail(mCallback.getExerciseId(), uid, new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mContentView.showErrorView();
                mRequest.cancel();
                onNetWorkError(error,getActivity(),LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                // Codes 1 and 2 both count as success; code 2 also shows the server's msg as a
                // toast.
                if (code == 1 || code == 2) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(),msg,3500).show();
                    }

                    // The earlier answer image is shown only for roles 2 and 5 with usePen in the
                    // response and status 2 or 3. It writes into mOutView and mPreviewImage, which
                    // initAnswerArea(false) sets up.
                    if ((mCallback.getRole() == 2 || mCallback.getRole() == 5)
                            && response.optBoolean("usePen") && (mCallback.getStatus() == 2 || mCallback.getStatus() == 3)) {
                        final JSONObject answerJson = response.optJSONObject("answerJson");
                        if (answerJson != null) {
                            String url = answerJson.optString("url");
                            ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener(){
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    // While loading, the outer view gets a fixed height so the
                                    // placeholder fills the space. For example, content height
                                    // 1500 px, 60 dp = 180 px and display height 2000 px give 1500
                                    // - 180 - 500 = 820 px.
                                    int answerAreaTop = Utils.dip2px(getActivityContext(), 60);
                                    int contentViewHeight = mContentView.getHeight();
                                    ViewGroup.LayoutParams params = mOutView.getLayoutParams();
                                    int displayHeight = Utils.getDisplayHeight(getActivityContext());
                                    params.height = contentViewHeight - answerAreaTop - displayHeight / 4;
                                    mOutView.setLayoutParams(params);
                                    mPreviewImage.setImageResource(R.drawable.ic_cache_img_default);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // Once the bitmap arrives the fixed height is dropped, so the
                                    // view sizes itself to the real image.
                                    ViewGroup.LayoutParams params = mOutView.getLayoutParams();
                                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    mOutView.setLayoutParams(params);
                                    mPreviewImage.setImageBitmap(loadedImage);
                                }
                            });
                        }
                    }

                    mAssignmentId = response.optString("assignmentID");
                    String name = response.optString("name");
                    long startDate = response.optLong("startDate");
                    // startDate is epoch milliseconds and is shown as month and day only, in the
                    // default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
                    String date = sdf.format(startDate);
                    String textContent = response.optString("msgAbstract");
                    mTitleView.setText(name);
                    mDateView.setText(date);
                    mTextContentView.setText(textContent);
                    // Reused and cleared so a reload does not append a second copy of every
                    // fragment. Voices are generated before images, so audio appears first on the
                    // page.
                    if (mHtmlList == null) {
                        mHtmlList = Lists.newArrayList();
                    } else {
                        mHtmlList.clear();
                    }
                    JSONArray speeches = response.optJSONArray("speeches");
                    generateVoiceHtml(speeches);
                    JSONArray images = response.optJSONArray("images");
                    generateImageHtml(images);
                    // generateHtml only starts the web view load; refreshLayout and
                    // showContentView run later from onPageFinished.
                    if (mHtmlList != null) {
                        generateHtml();
                    } else {
                        refreshLayout();
                        mContentView.showContentView();
                    }
                    // Builds the preview pager over mImageUrlList. The stub can inflate only once,
                    // so a later call finds no stub and only logs.
                    if (mImageUrlList != null) {
                        initImagePreview();
                    }

                    JSONArray documents = response.optJSONArray("documents");
                    // Each document object becomes a DocumentModel with its length, name and
                    // original url kept as strings.
                    if (documents != null && documents.length() > 0) {
                        if (mDocumentList == null) {
                            mDocumentList = Lists.newArrayList(documents.length());
                        } else {
                            mDocumentList.clear();
                        }
                        for (int i=0;i<documents.length();i++) {
                            JSONObject obj = documents.optJSONObject(i);
                            String url = obj.optString("originalUrl");
                            String fileLength = obj.optString("fileLength");
                            String fileName = obj.optString("fileName");
                            DocumentModel document = new DocumentModel(fileLength,fileName,url);
                            mDocumentList.add(document);
                        }
                    }
                    if (mDocumentList != null && mDocumentList.size() > 0) {
                        initDocument();
                    }

                    // A message that does not use the pen and is still at status 1 is committed
                    // right away with an empty JSON body when the detail is shown.
                    if (!mCallback.shouldUsePen() && mCallback.getStatus() == 1) {
                        commitSimpleMessageAssign();
                    }
                } else {
                    // Failure codes show the server msg, if any, and then share the network-error
                    // path with a null error.
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(),msg,3500).show();
                    }
                    onErrorResponse(null);
                }
            }
        }));
    }

    /**
     * Registers the DocumentAdapter as mListener so download-complete broadcasts reach it. The
     * list is sized to show every row at once, and the header toggles its visibility.
     */
    private void initDocument() {
        DocumentAdapter documentAdapter = new DocumentAdapter(getActivityContext(),mDocumentList);
        setCallback(documentAdapter);
        mListView.setAdapter(documentAdapter);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mListView.getLayoutParams();
        params.height = Utils.dip2px(getActivityContext(), ITEM_HEIGHT) * mDocumentList.size();
        mListView.setLayoutParams(params);
        ViewGroup listHeader = findView(R.id.list_header);
        if (listHeader.getVisibility() != View.VISIBLE) {
            listHeader.setVisibility(View.VISIBLE);
        }
        TextView numView = (TextView) listHeader.findViewById(R.id.num);
        final ImageView rightIconView = (ImageView) listHeader.findViewById(R.id.right_icon);
        numView.setText(String.valueOf(mDocumentList.size()));
        listHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListView.getVisibility() == View.VISIBLE) {
                    rightIconView.setImageResource(R.drawable.ic_arrow_down_blue);
                    mListView.setVisibility(View.GONE);
                } else {
                    rightIconView.setImageResource(R.drawable.ic_arrow_up_blue);
                    mListView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the list has been laid out and
                    // getHeight returns its expanded size.
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.smoothScrollBy(0, mListView.getHeight());
                        }
                    });
                }
            }
        });
    }

    /**
     * Joins the fragments in list order and fills the assets template. Every ##domain## becomes
     * the server address and ##html-content## becomes the fragments. The page loads with a null
     * base URL, so relative paths in it have nothing to resolve against.
     */
    private void generateHtml() {
        String result = "";
        for (int i=0;i<mHtmlList.size();i++) {
            result += mHtmlList.get(i);
        }
        String template = Utils.readFileFromAssets(getActivityContext(),"template.html");
        template = template.replaceAll("##domain##",Requests.getInstance().getServer(false)).replace("##html-content##",result);
        mWebView.loadDataWithBaseURL(null, template, "text/html", "UTF-8", null);
    }

    /**
     * Each speech becomes an audio container whose audio id and data-voice attribute are the
     * speech id, with the duration shown in seconds. Attribute values are HTML-encoded so quotes
     * in ids or urls cannot break the markup.
     */
    private void generateVoiceHtml(JSONArray speeches) {
        if (mHtmlList == null) {
            mHtmlList = new ArrayList<>();
        }
        if (speeches != null && speeches.length() > 0) {
            for (int i=0;i<speeches.length();i++) {
                JSONObject obj = speeches.optJSONObject(i);
                String duration = obj.optString("duration");
                String id = obj.optString("id");
                String latestUrl = obj.optString("latestUrl");
                String originalUrl = obj.optString("originalUrl");
                String wxMediaID = obj.optString("wxMediaID=");
                // Server-relative urls get the server address in front, e.g. a path /a.mp3 becomes
                // server + /a.mp3; absolute urls are kept as they are.
                if (latestUrl.startsWith("/")) {
                    latestUrl = Requests.getInstance().getServer(false) + latestUrl;
                }
                String html = "<div class=\"exercise-voice-container message-voice-container click-span audio\" data-voice=\"" + TextUtils.htmlEncode(id) +"\">" +
                        "    <audio src=\"" + TextUtils.htmlEncode(latestUrl) + "\" id=\"" + TextUtils.htmlEncode(id) + "\" preload=\"auto\"></audio>" +
                        "    <div class=\"exercise-voice\"><span class=\"icon-voice\"></span></div>" +
                        "    <span class=\"exercise-voice-second\"><span class=\"second-text\">" + TextUtils.htmlEncode(duration) + "</span>s</span>" +
                        "</div>" +
                        "<div class=\"clear\"></div>";
                String item = "";
                item += html;
                mHtmlList.add(item);
            }
        }
    }
    /**
     * Each image url is made absolute the same way, then added both to mImageUrlList and as an img
     * fragment, so page images and preview pages stay in the same order.
     */
    private void generateImageHtml(JSONArray images) {
        if (mHtmlList == null) {
            mHtmlList = new ArrayList<>();
        }
        if (images != null && images.length() > 0) {
            if (mImageUrlList == null) {
                mImageUrlList = Lists.newArrayList(images.length());
            } else {
                mImageUrlList.clear();
            }
            for (int i=0;i<images.length();i++) {
                JSONObject obj = images.optJSONObject(i);
                String id = obj.optString("id");
                String latestUrl = obj.optString("latestUrl");
                String originalUrl = obj.optString("originalUrl");
                String wxMediaID = obj.optString("wxMediaID=");
                if (latestUrl.startsWith("/")) {
                    latestUrl = Requests.getInstance().getServer(false) + latestUrl;
                }
                mImageUrlList.add(latestUrl);
                String item = "<span><i><img src=\"" + TextUtils.htmlEncode(latestUrl) + "\" alt=\"\" class=\"message-img\" /></i><em></em></span>";
                mHtmlList.add(item);
            }
        }
    }

    private void generateImageHtml() {
        if (mHtmlList == null) {
            mHtmlList = new ArrayList<>();
        }
        for (int i=0;i<mImageUrlList.size();i++) {
            String url = mImageUrlList.get(i);
            if (url.startsWith("/")) {
                url = Requests.getInstance().getServer(false) + url;
            }
            String item = "<span><i><img src=\"" + TextUtils.htmlEncode(url) + "\" alt=\"\" class=\"message-img\" /></i><em></em></span>";
            mHtmlList.add(item);
        }
        generateHtml();
    }

    /**
     * Runs only while the stub is still in the layout. It recycles any earlier photos and starts
     * the grid with just the add cell. The previous and next buttons are hidden because photo
     * answers have no pages.
     */
    private void initPhotoAnswerArea() {
        ViewStub paaDraw = findView(R.id.vs_answer_photoarea);
        if (paaDraw != null) {
            View photoAreaView = paaDraw.inflate();
            mToggleView = (TextView) photoAreaView.findViewById(R.id.toggle);
            mTipsView = (TextView) photoAreaView.findViewById(R.id.tips);
            mBottomLayout = (LinearLayout) photoAreaView.findViewById(R.id.bottom_layout);
            mGridView = (GridView) photoAreaView.findViewById(R.id.photo_gridview);
            mTipsView = (TextView) photoAreaView.findViewById(R.id.tips);
            mPreView = (TextView) photoAreaView.findViewById(R.id.homework_previous);
            mNextView = (TextView) photoAreaView.findViewById(R.id.homework_next);
            mTipsView.setText(getActivityContext().getString(R.string.paper_homework_select_tools_photo_answer_tip));
            mToggleView.setOnClickListener(this);
            mPreView.setVisibility(View.GONE);
            mNextView.setVisibility(View.GONE);
            if (mBitmaps != null) {
                clearBitmaps();
            } else {
                mBitmaps = Lists.newArrayList();
            }
            // the trailing null slot is the "add photo" cell
            mBitmaps.add(null);
            mPaperHomeworkPhotoAdapter = new PaperHomeworkPhotoAdapter(this,mBitmaps);
            mGridView.setAdapter(mPaperHomeworkPhotoAdapter);
        }
    }

    /**
     * The pager starts hidden. showImage makes it visible, and tapping an item hides it again and
     * refreshes the adapter.
     */
    private void initImagePreview() {
        ViewStub vs = findView(R.id.vs_image_preview);
        if (vs == null) {
            Log.e(TAG, "ViewStub is null after findView !");
        } else {
            mImagePreviewView = vs.inflate();
            mViewPager = (ViewPager) mImagePreviewView.findViewById(R.id.pager);
            CirclePageIndicator indicator = (CirclePageIndicator) mImagePreviewView.findViewById(R.id.indicator);
            final ImagePreviewAdapter adapter = new ImagePreviewAdapter(getActivityContext(), mImageUrlList);
            adapter.setCallback(new ImagePreviewAdapter.Callback() {
                @Override
                public void onItemClick() {
                    if (mImagePreviewView != null && mImagePreviewView.getVisibility() == View.VISIBLE) {
                        mImagePreviewView.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            mViewPager.setAdapter(adapter);
            indicator.setViewPager(mViewPager);
            mImagePreviewView.setVisibility(View.GONE);
        }
    }
    /**
     * With isDrawPad the drawing board, pen and eraser tools and the page list are set up for a
     * new answer. Without it, only the scroll view for an earlier answer image is shown and the
     * bottom bar and tools are hidden.
     */
    private void initAnswerArea(boolean isDrawPad) {
        ViewStub vsDraw = findView(R.id.vs_answer_area);
        if (vsDraw == null) {
            Log.e(TAG, "ViewStub is null after findView !");
        } else {
            View areaView = vsDraw.inflate();
            mBottomView = areaView.findViewById(R.id.bottom);
            mBtnContainer = (LinearLayout) areaView.findViewById(R.id.btn_container);
            mPreviewArea = (FrameLayout) areaView.findViewById(R.id.preview_area);
            mToggleView = (TextView) areaView.findViewById(R.id.toggle);
            mTipsView = (TextView) areaView.findViewById(R.id.tips);
            mPagePre = (ImageView) areaView.findViewById(R.id.pre);
            mPageNext = (ImageView) areaView.findViewById(R.id.next);
            mPageInfo = (TextView) areaView.findViewById(R.id.pages);
            mPageInfo.setText(getString(R.string.smart_pen_pages,1,1));
            mToggleView.setOnClickListener(this);
            mPagePre.setOnClickListener(this);
            mPageNext.setOnClickListener(this);
            mDrawingBoard = (DrawingBoard) areaView.findViewById(R.id.drawing_view);
            ScrollView imageScrollView = (ScrollView) areaView.findViewById(R.id.image_scroll_view);
            mOutView = areaView.findViewById(R.id.out);
            mPreviewImage = (ImageView) areaView.findViewById(R.id.image_view);
            imageScrollView.setVisibility(isDrawPad ? View.GONE : View.VISIBLE);
            mDrawingBoard.setVisibility(!isDrawPad ? View.GONE : View.VISIBLE);

            if (isDrawPad) {
                mBitmapList = Lists.newArrayList();
                mDrawingBoard.setMode(1);
                // The pen colour goes transparent while the board scrolls, so points arriving
                // mid-scroll leave no mark, and is restored on stop: white for the eraser, black
                // otherwise.
                mDrawingBoard.setOnScrollListener(new DrawingBoard.OnScrollListener() {
                    @Override
                    public void onStartScroll() {
                        mDrawingBoard.setPenColor(Color.TRANSPARENT);
                    }

                    @Override
                    public void onStopScroll() {
                        if (mEraserView.isChecked()) {
                            mDrawingBoard.setPenColor(Color.WHITE);
                        } else {
                            mDrawingBoard.setPenColor(Color.BLACK);
                        }
                    }
                });
                // Overlay that tracks the pen tip; mOnPointChangeListener moves it for every
                // point.
                mPenIconView = new PenView(getActivityContext());
                mPreviewArea.addView(mPenIconView);
                mEraserView = (CheckedImageView) areaView.findViewById(R.id.eraser);
                mPenView = (CheckedImageView) areaView.findViewById(R.id.pen);
                // The pen tool starts checked, matching the black colour the board uses until the
                // eraser is chosen.
                mPenView.setChecked(true);
                mEraserView.setOnClickListener(this);
                mPenView.setOnClickListener(this);
            } else {
                mBottomView.setVisibility(View.GONE);
                mBtnContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only for pen messages or role 3. Example with display 2000 px, status bar 75, head 150
     * and 60 dp = 180 px: open gives 500 px; closed gives 2000 - 225 - 180 = 1595 px.
     */
    private void refreshLayout() {
        if (mCallback.shouldUsePen() || mCallback.getRole() == 3) {
            int topHeight = Utils.getStatusBarHeight(getActivityContext()) + mHeadView.getMeasuredHeight();
            int answerAreaTop = Utils.dip2px(getActivityContext(), 60);
            int displayHeight = Utils.getDisplayHeight(getActivityContext());
            int contentHeight = displayHeight - topHeight;
            LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
            contentParams.height = isDrawAreaOpen ? displayHeight / 4 : contentHeight - answerAreaTop;
            mContentView.setLayoutParams(contentParams);
            if (mCallback.getRole() == 2) {
                if (mCallback.getStatus() == 1) {
                    if (mCallback.getUseType() == 2) {
                        mGridView.setVisibility(isDrawAreaOpen ? View.VISIBLE : View.GONE);
                        mBottomLayout.setVisibility(isDrawAreaOpen ? View.VISIBLE : View.GONE);
                    } else {
                        // The board gets the pen frame window size. Its custom height is the frame
                        // height minus the screen space left below the content. For example, frame
                        // height 1500, display 2000, top 225 and content 500 give 1500 - 1275 =
                        // 225.
                        FrameSize frameSize = getFrameSize();
                        RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(frameSize.windowWidth,frameSize.windowHeight);
                        mDrawingBoard.setSize(frameSize.windowWidth,frameSize.windowHeight);
                        mDrawingBoard.setCustomerHeight(frameSize.frameHeight
                                - (Utils.getDisplayHeight(getActivityContext()) - topHeight - contentParams.height));
                        // The 60 dp top margin is the same answerAreaTop offset used for the
                        // content height above.
                        previewParams.setMargins(0,Utils.dip2px(getActivityContext(), 60),0,0);
                        mPreviewArea.setLayoutParams(previewParams);
                    }
                }
            } else if (mCallback.getRole() == 3) {
                if (mLvCompletionList != null) {
                    mLvCompletionList.setVisibility(isDrawAreaOpen ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Frame width is the display width, and frame height keeps the pen scene's aspect ratio in
     * integer arithmetic. For example, scene 5000 by 7000 on a 1080 px display gives 1080 * 7000 /
     * 5000 = 1512. A scene width of zero would throw ArithmeticException.
     */
    private FrameSize getFrameSize() {
        FrameSize frameSize = new FrameSize();
        frameSize.sceneWidth = mPenWrapper.getSceneWidth();
        frameSize.sceneHeight = mPenWrapper.getSceneHeight();
        frameSize.frameWidth = Utils.getDisplayWidth(getActivityContext());
        frameSize.frameHeight = frameSize.frameWidth * frameSize.sceneHeight / frameSize.sceneWidth;
        frameSize.initWindowSize();
        return frameSize;
    }


    /**
     * Inflates the completion stub only while its views are still unset, then always requests
     * fresh completion data. The adapter is bound to the shared mNotDones and mDones lists with
     * this fragment as item listener.
     */
    private void initCompletionList() {
        if (mTipsView == null || mLvCompletionList == null) {
            ViewStub mVsCompletionList = findView(R.id.vs_completion_list);
            if (mVsCompletionList == null) {
                Log.e(TAG, "ViewStub is null after findView !");
                return;
            }
            View view = mVsCompletionList.inflate();
            mTvRemindAll = (TextView) view.findViewById(R.id.tv_remind_all);
            mTvRemindAll.setVisibility(View.VISIBLE);
            mTvRemindAll.setOnClickListener(this);
            mTipsView = (TextView) view.findViewById(R.id.tv_completion_header);
            mLvCompletionList = (ListView) view.findViewById(R.id.lv_completion_info);
            mToggleView = (TextView) view.findViewById(R.id.toggle);
            mToggleView.setOnClickListener(this);

            mAdapter = new MsgHwkCompletionListAdapter(
                    getActivityContext(),
                    mCallback.shouldUsePen(),
                    mNotDones,
                    mDones,
                    this);

            mLvCompletionList.setAdapter(mAdapter);
        }
        requestCompletionInfo();
    }

    /**
     * Cancels any request in flight and replaces the progress dialog, which stays up until a
     * response or error arrives.
     */
    private void requestCompletionInfo() {
        if (mCompletionRequest != null) {
            mCompletionRequest.cancel();
        }
        if (mCloPushDialog != null) {

            mCloPushDialog.cancel();
        }
        mCloPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE,
                null, getString(R.string.message_homework_refresh), null, null);
        mCloPushDialog.show();

        Requests.add(mCompletionRequest = Requests.getInstance().getCompletionReport(
                String.valueOf(mCallback.getCurrentUser().mId),
                mCallback.getExerciseId(),
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mCompletionRequest.cancel();
                        mCompletionRequest = null;
                        if (mCloPushDialog != null) {
                            mCloPushDialog.cancel();
                        }
                        onNetWorkError(error,getActivity(),LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        // The whole response is mapped onto CompletionReport, so code, done and
                        // notDone come from that object rather than from optInt.
                        CompletionReport mCompletionReport = Utils.jsonToolGetObject(response.toString(),
                                CompletionReport.class);
                        int code = mCompletionReport.code;
                        if(code == 2 || code == 1){
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(),msg,2000).show();
                            }
                            if (mCloPushDialog != null) {
                                mCloPushDialog.cancel();
                            }
                            // getString needs an attached fragment, so the summary is set only
                            // while isAdded holds. With 3 not done and 7 done the arguments are 3
                            // and 10, the total of both lists.
                            if (isAdded()) {
                                if (mCallback.shouldUsePen()) {
                                    if (mCompletionReport.notDone.size() == 0) {
                                        mTipsView.setText(getString(R.string.homefragment_status_allfinish));
                                    } else {
                                        mTipsView.setText(getString(R.string.tips_on_completion_summary,
                                                mCompletionReport.notDone.size(),
                                                mCompletionReport.done.size() + mCompletionReport.notDone.size()));
                                    }
                                } else {
                                    if (mCompletionReport.notDone.size() == 0) {
                                        mTipsView.setText(getString(R.string.homefragment_status_alllooked));
                                    } else {
                                        mTipsView.setText(getString(R.string.tips_on_look_summary,
                                                mCompletionReport.notDone.size(),
                                                mCompletionReport.done.size() + mCompletionReport.notDone.size()));
                                    }
                                }
                            }

                            // Both lists are sorted by DoneEntity's own ordering and copied into
                            // the shared lists, then the adapter and the remind-all button are
                            // refreshed.
                            mNotDones.clear();
                            Collections.sort(mCompletionReport.notDone);
                            mNotDones.addAll(mCompletionReport.notDone);

                            mDones.clear();
                            Collections.sort(mCompletionReport.done);
                            mDones.addAll(mCompletionReport.done);

                            mAdapter.notifyDataSetChanged();
                            showOrHideRemindAll();
                        }else {
                            String msg = response.optString("msg");
                            if(!TextUtils.isEmpty(msg)){
                                CloudToast.create(getActivityContext(),msg,3500).show();

                            }
                            // Non-success codes reuse the error handler with a null error, which
                            // also drops mCompletionRequest and closes the dialog.
                            onErrorResponse(null);
                        }
                    }
                })
        );
    }

    /**
     * Visible, clickable and orange while needRemind finds an entity to remind in the adapter's
     * not-done list. Otherwise it is hidden, unclickable and blue with the already-reminded text.
     * The wording depends on whether the message uses the pen.
     */
    private void showOrHideRemindAll() {
        if (getActivity() != null) {
            if(needRemind(mAdapter.getNotDoneList())) {
                mTvRemindAll.setVisibility(View.VISIBLE);
                mTvRemindAll.setOnClickListener(this);
                mTvRemindAll.setTextColor(getResources().getColorStateList(R.color.text_color_orange_light2dark));
                if (mCallback.shouldUsePen()) {
                    mTvRemindAll.setText(getString(R.string.assignment_action_press_all));
                } else {
                    mTvRemindAll.setText(getString(R.string.assignment_action_remind_all));
                }
            } else {
                mTvRemindAll.setVisibility(View.GONE);
                mTvRemindAll.setOnClickListener(null);
                mTvRemindAll.setTextColor(getResources().getColor(R.color.text_report_blue));
                if (mCallback.shouldUsePen()) {
                    mTvRemindAll.setText(getString(R.string.assignment_had_press));
                } else {
                    mTvRemindAll.setText(getString(R.string.assignment_had_remind));
                }
            }
        }
    }

    /**
     * Inflates the notice once and fills the not-finished text with an empty argument.
     */
    private void initUnCompletionLayout() {
        if (mTvStuNotFinishTips == null) {
            ViewStub mUnCompletion = findView(R.id.vs_un_completion);
            if (mUnCompletion == null) {
                Log.e(TAG, "ViewStub is null after findView !");
                return;
            }
            View view = mUnCompletion.inflate();
            mTvStuNotFinishTips = (TextView) view.findViewById(R.id.tv_stu_not_finish);
        }

        mTvStuNotFinishTips.setText(getString(R.string.parent_not_finish,""));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for every result so the resume after this callback does not reload the detail.
        isResume = false;
        if (requestCode == REQUEST_SHOW_CAMERA) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // Only the first selected path is used. It replaces the trailing null slot and a new
            // null slot is appended, e.g. [p1, null] becomes [p1, p2, null], so the add cell stays
            // last.
            final List<String> mPaths = data.getStringArrayListExtra("select_result");
            Bitmap photo = PictureUtil.compressBitmap(mPaths.get(0));
            int size = mBitmaps.size();
            int position = size - 1;
            mBitmaps.set(position, photo);
            mBitmaps.add(null);
            mImageAdapter.notifyDataSetChanged();
            mPaperHomeworkPhotoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the image selector for one picture with camera and crop options. isResume is cleared
     * first so the result is not lost to a reload when the fragment resumes.
     */
    public void openCamera() {
        isResume = false;
        Intent intentAlbum = new Intent(getActivityContext(), MultiImageSelectorActivity.class);
        intentAlbum.putExtra("show_camera", true);
        intentAlbum.putExtra("max_select_count", 1);
        intentAlbum.putExtra("select_count_mode", 0);
        intentAlbum.putExtra("open_camera", false);
        intentAlbum.putExtra("open_cut", true);
        intentAlbum.putExtra("message_homework", true);
        intentAlbum.putExtra("assignmentId", mCallback.getAssignmentId());
        startActivityForResult(intentAlbum, REQUEST_SHOW_CAMERA);
    }

    /**
     * Shows the full-screen photo pager at a position in mBitmaps; grid and pager indexes match
     * because they share that list.
     */
    public void openViewPager(int position){
        mViewPagerLayout.setVisibility(View.VISIBLE);
        mPhotoViewPager.setCurrentItem(position);
    }

    public void closeViewPager(){
        mViewPagerLayout.setVisibility(View.GONE);
    }

    /**
     * Positions index the shared list, so both adapters are notified to stay in step with it.
     */
    public void deletePhoto(int position) {
        mBitmaps.remove(position);
        mImageAdapter.notifyDataSetChanged();
        mPaperHomeworkPhotoAdapter.notifyDataSetChanged();
    }

    /**
     * Full-screen pager over the same list as the photo grid, including the trailing null slot,
     * for which instantiateItem passes a null bitmap.
     */
    public class ImageAdapter extends PagerAdapter {

        private List<Bitmap> list;
        private int mChildCount = 0;
        public ImageAdapter(List<Bitmap> bitmaps){
            list = bitmaps;
        }

        /**
         * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, which is
         * needed because entries are replaced in place.
         */
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        public int getCount() {
            return list.size();
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            Bitmap bitmap = list.get(position);
            MyPhotoView photoView = new MyPhotoView(container.getContext());
            photoView.setImage(bitmap);
            // A single tap on any photo closes the pager.
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float v, float v1) {
                    closeViewPager();
                }
            });
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
    /**
     * The head view's left button behaves exactly like the back key.
     */
    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    /**
     * The right button exists only for role 2 with status 1; it asks for confirmation and submit
     * runs only on the positive button.
     */
    @Override
    public void onRightViewClick(TextView view) {
        showSureDialog();
    }

    /**
     * Opens a fresh progress dialog, then either reuses earlier upload state or flattens and saves
     * the answer.
     */
    private void submit() {
        if (mCloPushDialog != null) {
            mCloPushDialog.cancel();
        }
        mCloPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, null, null, null);
        mCloPushDialog.show();
        // A path left over from an earlier attempt is reused rather than saving the drawing again.
        // The localServer flag picks between re-posting the uploaded url and uploading the file
        // again; it is cleared when a commit request fails.
        if (uploadPath != null && !uploadPath.equals("")) {
            if (!localServer) {
                postMessageToServer(mUploadedUrl);
            } else {
                String filename = uploadPath.substring(uploadPath.lastIndexOf("/")+1);
                uploadFile(uploadPath,filename);
            }
        } else {
            Bitmap mBitmap;
            // Use type 2 merges the photo list into one scaled bitmap. Otherwise the board is
            // saved when no page was saved, then appended again while fewer pages are saved than
            // mTotalPages, and the pages are stacked vertically. For example, with 3 pages and
            // only pages 1 and 2 saved, the board becomes page 3.
            if (mCallback.getUseType() == 2) {
                mBitmap = PictureUtil.generateScaleBitmap(mBitmaps);
            } else {
                if (mBitmapList.size() == 0) {
                    mBitmapList.add(mDrawingBoard.getBitmap());
                }
                if (mBitmapList.size() < mTotalPages) {
                    mBitmapList.add(mDrawingBoard.getBitmap());
                }
                mBitmap = Utils.generateVerticalLongBitmap(mBitmapList);
                // The page arrows are hidden once the pages have been flattened for upload.
                mPagePre.setVisibility(View.GONE);
                mPageNext.setVisibility(View.GONE);
            }
            // The merged bitmap is saved under the picture directory with the assignment id, and
            // the part after the last slash is the upload file name.
            uploadPath = PictureUtil.savePic(Utils.getPictureDir(), mCallback.getAssignmentId(), mBitmap);
            String filename = uploadPath.substring(uploadPath.lastIndexOf("/")+1);
            uploadFile(uploadPath,filename);
        }
    }

    /**
     * Makes sure a progress dialog is showing, then uploads. On token or upload failure the dialog
     * closes and a failure toast shows if the fragment still has a context.
     */
    private void uploadFile(String path,String filename) {
        if (mCloPushDialog == null || !mCloPushDialog.isShowing()) {
            mCloPushDialog = new CloudDialog(getActivityContext(),CloudDialog.ButtonStyle.PUSH_MESSAGE,null,null,null,null);
            mCloPushDialog.show();
        }

        UploadHelper.getInstance().uploadFile(path, filename,false, new UploadHelper.UploadListener() {
            @Override
            public void onGet7niuTokenErrorResponse() {
                if (mCloPushDialog != null) {
                    mCloPushDialog.cancel();
                }
                if (getActivityContext() != null) {
                    CloudToast.create(getActivityContext(),getString(R.string.assignment_message_failed),3500).show();
                }
            }

            @Override
            public void onUploadErrorResponse() {
                if (mCloPushDialog != null) {
                    mCloPushDialog.cancel();
                }
                if (getActivityContext() != null) {
                    CloudToast.create(getActivityContext(),getString(R.string.assignment_message_failed),3500).show();
                }
            }

            @Override
            public void onUploadResponse(JSONObject response) {
                if (getActivityContext() != null) {
                    // The file url is the cloud.files system property, or its default, followed by
                    // the key the upload returns. It is remembered so a failed commit can be
                    // retried without uploading again.
                    String url = System.getProperty("cloud.files", "http://files.example/") + response.optString("key");
                    mUploadedUrl = url;
                    postMessageToServer(url);
                } else {
                    if (mCloPushDialog != null) {
                        mCloPushDialog.cancel();
                    }
                }
            }
        });
    }

    /**
     * Posts a JSON body with the file url and isCameraPic, which is true for use type 2. If
     * building the JSON throws, the exception is only printed and an empty body is sent.
     */
    private void postMessageToServer(String url) {
        if (uploadRequest != null) {
            uploadRequest.cancel();
        }
        String json = "";
        JSONObject jo = new JSONObject();
        try {
            jo.put("url", url);
            jo.put("isCameraPic", mCallback.getUseType() == 2);
            json = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mCloPushDialog == null || !mCloPushDialog.isShowing()) {
            mCloPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, null, null, null);
            mCloPushDialog.show();
        }

        Requests.add(uploadRequest = Requests.getInstance().commitHomework(
                String.valueOf(mCallback.getCurrentUser().mId),
                TextUtils.isEmpty(mAssignmentId)?mCallback.getAssignmentId():mAssignmentId,
                json, new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mCloPushDialog != null) {
                            mCloPushDialog.cancel();
                        }
                        CloudToast.create(getActivityContext(),getString(R.string.assignment_message_failed),3500).show();
                        // A failed commit clears localServer, so the next submit re-posts the
                        // uploaded url instead of uploading again.
                        localServer = false;
                        onNetWorkError(error,getActivity(),LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        if(code == 1 || code == 2){
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(),msg,2000).show();
                            }
                            if (mCloPushDialog != null) {
                                mCloPushDialog.cancel();
                            }
                            // Success leaves the answer committed and shows a dialog. Its positive
                            // button stores tab position 0 in the shared preferences and starts
                            // MainActivity.
                            localServer = true;

                            mCloudDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON,
                                    getString(R.string.assignment_message_success), null, null, new CloudDialog.OnButtonClickListener() {
                                @Override
                                public void positiveClicked() {
                                    Intent intent = new Intent(getActivityContext(), MainActivity.class);
                                    getActivity().getSharedPreferences("com.zendeza.cloud", Context.MODE_PRIVATE).edit().putInt("extra-args-swap-position", 0).apply();
                                    startActivity(intent);
                                }

                                @Override
                                public void negativeClicked() {
                                }
                            });
                            mCloudDialog.show();
                            // Deletes the saved answer file from the picture directory; a null
                            // uploadPath is swallowed by the catch.
                            try {
                                String fileName = uploadPath.substring(uploadPath.lastIndexOf("/")+1);
                                new ClearCacheTask(getApplicationContext()).execute(Utils.getPictureDir(),fileName);
                            } catch (NullPointerException | IndexOutOfBoundsException e) {
                            }
                        } else {
                            String msg = response.optString("msg");
                            if(!TextUtils.isEmpty(msg)){
                                CloudToast.create(getActivityContext(),msg,3500).show();
                            }
                            // Failure codes reuse the error handler with a null error, which also
                            // clears localServer.
                            onErrorResponse(null);
                        }
                    }
                }));
    }

    /**
     * Role 3 never commits. Role 5 commits for the child id and other roles for the current user,
     * always with an empty JSON object. Success is silent except for the code 2 message.
     */
    private void commitSimpleMessageAssign() {
        if (uploadRequest != null) {
            uploadRequest.cancel();
        }
        if (mCallback.getRole() != 3) {
            String uid;
            if(mCallback.getRole() == 5){
             uid = mCallback.getChildrenId();
            }else {
                uid = "" + mCallback.getCurrentUser().mId;
            }
            String json;
            JSONObject jo = new JSONObject();
            json = jo.toString();
            Requests.add(uploadRequest = Requests.getInstance().commitHomework(
                    uid,
                    TextUtils.isEmpty(mAssignmentId)?mCallback.getAssignmentId():mAssignmentId,
                    json, new Response.ResponseListener<JSONObject>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            CloudToast.create(getActivityContext(),getString(R.string.assignment_message_failed),3500).show();
                            if (uploadRequest != null) {
                                uploadRequest.cancel();
                                uploadRequest = null;
                            }
                            onNetWorkError(error,getActivity(),LoginActivity.class);
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            int code = response.optInt("code");
                            if(code == 1 || code == 2){
                                if (code == 2) {
                                    String msg = response.optString("msg");
                                    CloudToast.create(getActivityContext(),msg,2000).show();
                                }

                            }else {
                                String msg = response.optString("msg");
                                if(!TextUtils.isEmpty(msg)){
                                    CloudToast.create(getActivityContext(),msg,3500).show();
                                }
                                onErrorResponse(null);
                            }
                        }
                    }));
        }
    }

    /**
     * Retrying from the error view reloads the whole detail, including any previews and documents.
     */
    @Override
    public void onErrorClick(View view) {
        loadData();
    }

    /**
     * A timeout and a load error both stop the web view and show the same error view.
     */
    @Override
    public void onTimeout(CloudWebView webView) {
        mWebView.stopLoading();
        mContentView.showErrorView();
    }

    @Override
    public void onError(CloudWebView webView) {
        mWebView.stopLoading();
        mContentView.showErrorView();
    }
    /**
     * Any earlier dialog is cancelled first. The negative button does nothing, so submit runs only
     * after the user confirms.
     */
    private void showSureDialog() {
        if (mCloudDialog != null) {
            mCloudDialog.cancel();
        }
        mCloudDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL, getString(R.string.homework_sure_dialog_title), null,
                null, new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                submit();
            }

            @Override
            public void negativeClicked() {
            }
        });
        mCloudDialog.show();
    }

    /**
     * Checks only the clicked view and unchecks the others. Every child of mBtnContainer must be a
     * CheckedImageView, or the cast throws.
     */
    private void changeBtnChecked(View v) {
        if (mBtnContainer != null) {
            CheckedImageView view;
            for (int i=0;i<mBtnContainer.getChildCount();i++) {
                view = (CheckedImageView) mBtnContainer.getChildAt(i);
                view.setChecked(v == view);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mToggleView) {
            // The icon is chosen from the state before the flip, and bounds are set because
            // setCompoundDrawables draws nothing without them.
            Drawable drawable = getResources().getDrawable(isDrawAreaOpen ? R.drawable.ic_pen_close : R.drawable.ic_pen_open);
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getIntrinsicHeight());
            }
            if (isDrawAreaOpen) {
                if (mBottomView != null && mBottomView.getVisibility() == View.VISIBLE) {
                    mBottomView.setVisibility(View.GONE);
                }
                if (mCallback.getRole() == 2) {
                    mToggleView.setText(getString(R.string.smart_pen_close));
                } else {
                    mToggleView.setText(getString(R.string.login_close));
                }
                mToggleView.setCompoundDrawables(drawable, null, null, null);
                mTipsView.setBackgroundColor(getResources().getColor(R.color.background_secondary));
                mTipsView.setTextColor(getResources().getColor(R.color.text_tertiary_hint));
            } else {
                if (mBottomView != null && mBottomView.getVisibility() == View.GONE) {
                    mBottomView.setVisibility(View.VISIBLE);
                }
                mToggleView.setText(getString(R.string.smart_pen_open_all));
                mToggleView.setCompoundDrawables(drawable, null, null, null);
                mTipsView.setBackgroundColor(getResources().getColor(R.color.background_divider_ing));
                mTipsView.setTextColor(getResources().getColor(R.color.text_secondary));
            }
            // refreshLayout must run after the flip, since it sizes the content view from the new
            // value.
            isDrawAreaOpen = !isDrawAreaOpen;
            refreshLayout();
        } else if (v == mEraserView) {
            changeBtnChecked(v);
            mPenIconView.setIsEraser(true);
            mDrawingBoard.setPenColor(Color.WHITE);
            // The eraser paints white at 9 dp. The pen paints black at width 2, passed without dp
            // conversion.
            mDrawingBoard.setPenWidth(Utils.dip2px(getActivityContext(),9));
        } else if (v == mPenView) {
            changeBtnChecked(v);
            mPenIconView.setIsEraser(false);
            mDrawingBoard.setPenColor(Color.BLACK);
            mDrawingBoard.setPenWidth(2);
        } else if (v == mPagePre) {
            if (mCurrentPage == 0) {
                CloudToast.create(getActivityContext(),getString(R.string.homework_current_is_the_first_page),2000).show();
            } else {
                // Before going back, an unsaved last page is saved if it has ink, or dropped by
                // decrementing mTotalPages if it is blank. For example, with 3 pages, 2 saved and
                // page 3 on the board, a dirty board is saved as page 3 and a clean one leaves 2
                // pages; either way page 2 is shown.
                if (mBitmapList.size() < mTotalPages) {
                    if (mDrawingBoard.isDirty()) {
                        mBitmapList.add(mDrawingBoard.getBitmap());
                    } else {
                        mTotalPages--;
                    }
                }
                Bitmap bitmap = mBitmapList.get(mCurrentPage - 1);
                if (bitmap != null) {
                    mCurrentPage--;
                    mDrawingBoard.setBitmap(bitmap);
                    refreshPagesTextAndIcon();
                }
            }
        } else if (v == mPageNext) {
            // A blank board cannot be advanced. From 1 page, none saved, page 1 dirty: the board
            // is saved, cleared, total becomes 2 and current becomes 1. When a later page is
            // already saved, it is loaded onto the board.
            if (!mDrawingBoard.isDirty()) {
                CloudToast.create(getActivityContext(),getString(R.string.homework_current_is_a_new_page),2000).show();
            } else {
                if (mBitmapList.size() <= mTotalPages) {
                    if (mBitmapList.size() <= mCurrentPage + 1) {
                        if (mBitmapList.size() != mTotalPages) {
                            mBitmapList.add(mDrawingBoard.getBitmap());
                        }
                        mDrawingBoard.setBitmap(null);
                        mTotalPages++;
                    } else {
                        mDrawingBoard.setBitmap(mBitmapList.get(mCurrentPage+1));
                    }
                } else {
                    if (mBitmapList.size() <= mCurrentPage) {
                        mBitmapList.add(mDrawingBoard.getBitmap());
                        mDrawingBoard.setBitmap(null);
                        mTotalPages++;
                    } else {
                        mDrawingBoard.setBitmap(mBitmapList.get(mCurrentPage));
                    }
                }
                mCurrentPage++;
                refreshPagesTextAndIcon();
            }
        } else if (v == mTvRemindAll) {
            // Sends one remind-all request for the exercise and marks every local not-done entity
            // as reminded. The button is disabled without waiting for the response; a failure
            // reloads the detail.
            requestRemind(REQUEST_TYPE_REMIND_ALL, mCallback.getExerciseId());

            setAllReminded(mNotDones);
            mAdapter.notifyDataSetChanged();

            mTvRemindAll.setTextColor(getResources().getColor(R.color.text_report_blue));
            if (mCallback.shouldUsePen()){
                mTvRemindAll.setText(getString(R.string.assignment_had_press));
            }else {
                mTvRemindAll.setText(getString(R.string.assignment_had_remind));
            }
            mTvRemindAll.setOnClickListener(null);
        }
    }

    /**
     * The next arrow shows the add-page image on the last page and the next-page image otherwise.
     * For example, page 2 of 2 shows add-page and the label reads 2 of 2.
     */
    private void refreshPagesTextAndIcon() {
        mDrawingBoard.invalidate();
        if (mCurrentPage + 1 != mTotalPages) {
            mPageNext.setBackgroundResource(R.drawable.bg_next_page);
        } else {
            mPageNext.setBackgroundResource(R.drawable.bg_add_page);
        }
        mPageInfo.setText(getString(R.string.smart_pen_pages,mCurrentPage + 1, mTotalPages));
    }



    private WrapperListeners.OnPointChangeListener mOnPointChangeListener = new WrapperListeners.OnPointChangeListener() {
        @Override
        public void change(Point point) {
            // The low-battery toast appears for every point reported in that state, before any
            // drawing check.
            if(point.battery == BatteryState.LOW){
                CloudToast.create(getActivityContext(),getString(R.string.smart_pen_battery_low),2000).show();
            }
            // Points are ignored until initAnswerArea has created the drawing board and the pen
            // overlay.
            if (mDrawingBoard == null || mPenIconView == null) {
                return;
            }
            // Scene coordinates are mapped to the board window size, and the same point moves the
            // overlay and draws with isRoute passed through unchanged.
            int x = point.getSceneX(mDrawingBoard.getWindowWidth());
            int y = point.getSceneY(mDrawingBoard.getWindowHeight());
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
            // refreshLayout is posted so it runs after layout, when the head view's measured
            // height is available.
            if (mUiHandler != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout();
                    }
                });
                mContentView.showContentView();
            }
        }
    };

    /**
     * The first back press closes an open image preview; otherwise it falls through to the
     * fragment's back handling.
     */
    @Override
    public boolean onBackPressClick() {
        boolean handled;
        if (mImagePreviewView != null && mImagePreviewView.getVisibility() == View.VISIBLE) {
            mImagePreviewView.setVisibility(View.GONE);
            handled = true;
        } else {
            handled = onFragmentBackPressed();
        }
        return handled;
    }

    /**
     * Only pen messages open the correcting screen, passing the clicked entity to the host first.
     */
    @Override
    public void onViewClick(View parent, View view, int position, DoneEntity entity) {
        if (mCallback.shouldUsePen()) {
            mCallback.setAnswerExtra(entity);
            mCallback.showMessageHomeworkCorrectFragment(this);
        }
    }

    @Override
    public void onActionRemind(View parent, View view, int position, DoneEntity entity) {
        requestRemind(REQUEST_TYPE_REMIND_SINGLE, entity.id);
    }

    /**
     * Type codes sent to the server: "1" reminds everyone for the exercise id, "2" reminds one
     * entity by its id.
     */
    private static final String REQUEST_TYPE_REMIND_ALL = "1";
    private static final String REQUEST_TYPE_REMIND_SINGLE = "2";
    /**
     * Nothing is sent when the type or id is empty. Each sent request is tracked for cancellation.
     * A failure, or a code other than 1 or 2 routed to the error handler, reloads the detail and
     * shows a failure toast.
     */
    private void requestRemind(final String type, String eoaid) {
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(eoaid)) {
            Request request = Requests.getInstance().remindAssignmentOrExercise(type, eoaid, "" + mCallback.getCurrentUser().mId, new Response.ResponseListener<JSONObject>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadData();
                    CloudToast.create(getActivityContext(),getString(R.string.assignment_message_failed),3500).show();
                    onNetWorkError(error,getActivity(),LoginActivity.class);
                }

                @Override
                public void onResponse(JSONObject response) {
                    int code = response.optInt("code");
                    if(code == 1 || code == 2){
                        CloudToast.create(getActivityContext(),getString(R.string.assignment_message_success),3500).show();
                    }else {
                        String msg = response.optString("msg");
                        if(!TextUtils.isEmpty(msg)){
                            CloudToast.create(getActivityContext(),msg,3500).show();

                        }
                        onErrorResponse(null);
                    }
                }
            });
            Requests.add(request);
            if (mRemindRequests == null) {
                mRemindRequests = Lists.newArrayList();
            }
            mRemindRequests.add(request);
        }
    }

    @JavascriptInterface
    public void showImage(final int position) {
        // The WebView calls bridge methods on a background thread, so view changes are posted to
        // the UI handler. The preview opens only while it is hidden.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mImagePreviewView != null && mImagePreviewView.getVisibility() != View.VISIBLE) {
                    mViewPager.setCurrentItem(position);
                    mImagePreviewView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @JavascriptInterface
    public void playAudio(String src){
        if (mPlayer == null) {
            mPlayer = new Player();
        }
        // A request for the clip that is already playing is ignored, so repeated taps do not
        // restart it; a different clip, or one that has stopped, is played from its url.
        if (mLastAudio == null || !mLastAudio.equals(src) || !mPlayer.isPlaying()) {
            mPlayer.setOnProgressListener(new Player.OnProgressListener() {
                @Override
                public void onProgress(int position, int duration) {
                }
            });
            mPlayer.playUrl(src);
            mLastAudio = src;
        }
    }

    @JavascriptInterface
    public void stopAudio() {
        // mPlayer is created lazily by playAudio, so this expects playAudio to have run first.
        mPlayer.stop();
    }

    /**
     * Holds one entry from the response's documents array, with the file length kept as the string
     * the server sent.
     */
    public class DocumentModel {
        public String mFileLength;
        public String mFileName;
        public String mUrl;

        public DocumentModel(String fileLength, String fileName, String url) {
            mFileLength = fileLength;
            mFileName = fileName;
            mUrl = url;
        }
    }

    /**
     * Recycles the photo bitmaps, stops image loading and unregisters the receiver registered in
     * onViewCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isResume = true;
        if (mBitmaps != null) {
            clearBitmaps();
        }
        ImageLoader.getInstance().stop();
        getActivityContext().unregisterReceiver(mReceiver);
    }


    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Download completion goes to the registered Listener, which is the document adapter
            // once documents are shown. The refresh action requests completion info again.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                if (mListener != null) {
                    mListener.onReceive(intent);
                }
            }
            if ("android.intent.action.message_tea_refresh".equals(action)) {
                requestCompletionInfo();
            }
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Reaching the trailing null slot closes the pager, so the add cell is never shown full
     * screen.
     */
    @Override
    public void onPageSelected(final int position) {
        if (mBitmaps.get(position) == null) {
            closeViewPager();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Recycles each non-null bitmap not already recycled, skipping the null add slot, then empties
     * the shared list that both adapters read.
     */
    private void clearBitmaps() {
        if (mBitmaps.size() > 0) {
            for (Bitmap bitmap : mBitmaps) {
                if (bitmap != null) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();

                    }
                }
            }
            mBitmaps.clear();
        }
    }


    /**
     * Contract the host activity must fulfil. Its role, status and use-type numbers decide which
     * answer or completion area is built.
     */
    public interface Callback {
        User getCurrentUser();
        int getStatus();
        int getRole();
        int getUseType();
        boolean shouldUsePen();
        String getAssignmentId();
        String getExerciseId();
        String getChildrenId();
        void setAnswerExtra(Object payload);
        void setOnBackPressListener(OnBackPressListener listener);
        void showMessageHomeworkCorrectFragment(MessageHomeworkFragment fragment);
    }

    /**
     * Receives download-complete broadcasts forwarded by mReceiver.
     */
    public interface Listener {
        void onReceive(Intent intent);
    }

    /**
     * Keeps a single listener; a later call replaces the earlier one.
     */
    private void setCallback(Listener listener) {
        mListener = listener;
    }

    /**
     * Marks each non-null entity as reminded in place; the adapter shows the change because it
     * holds the same list.
     */
    private void setAllReminded(List<DoneEntity> doneEntities) {
        if (doneEntities != null && doneEntities.size() > 0) {
            for (DoneEntity doneEntity : doneEntities) {
                if (doneEntity != null && !doneEntity.reminded) {
                    doneEntity.reminded = true;
                }
            }
        }
    }

    // true when some not yet reminded entity has status 1 or 2
    private boolean needRemind(List<DoneEntity> doneEntities) {
        boolean result = false;
        if (doneEntities != null && doneEntities.size() > 0) {
            for (DoneEntity doneEntity : doneEntities) {
                if (doneEntity != null && !doneEntity.reminded) {
                    try {
                        // The status string is parsed as an integer. "1" or "2" on an entity not
                        // yet reminded gives true; an unparseable status is printed and skipped,
                        // so a list with only such entries gives false.
                        int status = Integer.valueOf(doneEntity.status);
                        if (status == 1 || status == 2) {
                            result = true;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }
}
