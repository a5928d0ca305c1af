/*
 * Lets the user compose a homework message from text plus up to MAX_COUNT attachments: album or
 * camera photos, MP3 recordings of at most 60 seconds each, and picked files. The attachments are
 * uploaded and the message is published. Every attachment lives in mSelectPath, and
 * initAccessoryLyout redraws the whole strip from that list after each change. Publishing from the
 * header's right button uploads each attachment through UploadHelper. Once every upload has
 * succeeded, the returned keys become HTML snippets and a JSON body, and postMessageToServer sends
 * them with the subject, class and ID values from the host activity's Callback. The localServer
 * flag and the two atomic counters carry state between these steps: they decide whether files must
 * be uploaded again and when the progress dialog closes.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.jauker.widget.BadgeView;
import com.kubility.demo.MP3Recorder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.MessageEntity;
import com.zendeza.cloud.model.QiNiuResultEntity;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.listeners.TextLimitListener;
import com.zendeza.cloud.util.NetUtils;
import com.zendeza.cloud.util.PictureUtil;
import com.zendeza.cloud.util.UploadHelper;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.Anticlockwise;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.YclRoundProgressBar;
import com.zendeza.cloud.widgets.Player;
import com.zendeza.cloud.widgets.SwitchView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作业留言
 */
public class AssignmentsMessageFragment extends CloudFragment implements View.OnClickListener, HeadView.HeadLeftViewClickListener, HeadView.HeadRightViewClickListener, ContentView.ContentListener {
    public static final String TAG = AssignmentsMessageFragment.class.getSimpleName();

    /**
     * Limit on the attachment count. The album and camera pickers are asked for at most MAX_COUNT
     * minus the current count, and those two buttons and the record button show a toast instead
     * once the count is reached.
     */
    public static final int MAX_COUNT = 9;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. The camera and album
     * codes lead to nearly the same compress-and-add handling.
     */
    private static final int REQUEST_SHOW_CAMERA = 1;
    private static final int REQUEST_IMAGE = 2;
    private static final int REQUEST_SHOW_FILE = 3;

    /**
     * Success dialog built after a post is accepted; its positive button goes to MainActivity.
     */
    private CloudDialog mCloudDialog;
    /**
     * Non-cancelable progress dialog shown while uploading and posting. Every uploadFile call
     * replaces it. It is cancelled once all uploads are accounted for, when a post finishes either
     * way, and in onFragmentPause.
     */
    private CloudDialog mCloudPushDialog;
    private ContentView mContentView;
    private HeadView headView;
    private TextView mTextLimitView;
    private DisplayImageOptions mOptions;
    /**
     * Recreated on each press of the start button, writing to the recordFile made for that press.
     */
    private MP3Recorder mMP3Recorder;
    /**
     * Replaced by initPlayer for every playback, so at most one player is referenced here at a
     * time.
     */
    private com.zendeza.cloud.widgets.Player mPlayer;
    /**
     * Counts the remaining characters against a limit of 500. It is attached to mEditText only in
     * onFragmentResume.
     */
    private TextLimitListener mTextWatcher;
    //语音播放进度条
    private YclRoundProgressBar roundProgressBar3;
    //语音录制进度条
    private YclRoundProgressBar roundProgressBar1;
    private EditText mEditText;
    /**
     * Countdown set to 60 seconds. Wherever the recorded length is computed, the code takes 60
     * minus getUseTime().
     */
    private Anticlockwise mChronometer;
    private TextView btnNegative;
    private TextView btnPositive;
    private ImageView mBtnAlbum, mBtnPhoto, mBtnFile, mBtnRecord;
    private RelativeLayout view_record_layout;
    private RelativeLayout stop_layout;
    private RelativeLayout start_layout;
    private RelativeLayout finish_layout;
    private LinearLayout message_accessory_layout;
    private HorizontalScrollView mScrollView;
    private BadgeView badgeView;
    private ImageView mAccessoryCount;
    private ImageView iv_finish_playing;
    private LinearLayout llLayout;
    private SwitchView mSwitchSubmiOnline;
    private TextView mSubmitTips;
    //媒体附件列表
    private List<MessageEntity> mSelectPath = new ArrayList<>();
    //七牛上传返回列表
    private List<QiNiuResultEntity> mQiNiuResultEntities = new ArrayList<>();
    /**
     * Folder for new recordings, filled in onViewCreated before any record button can be pressed.
     */
    private String pathDir = "";
    /**
     * Null until the start button creates a file. The record button resets it to null, so the
     * positive button can tell that nothing was recorded in this session.
     */
    private File recordFile = null;
    //作业名称
    private String todayHomeWorkName = "";
    // 上传七牛后镶嵌进html字符串
    private String html = "";
    // 七牛图片拼接的html
    private String result_image = "";
    // 七牛录音拼接的html
    private String result_record = "";

    /**
     * Strip index of the recording whose icon currently shows the stop image, or -1 if there is
     * none. Every rebuild resets it because indexes shift after a delete.
     */
    private int leftId = -1;
    private Callback mCallback;
    /**
     * Last remaining-character count reported by the watcher, redrawn on resume. It starts at 500
     * to match the watcher's limit.
     */
    private int limitCount = 500;
    /**
     * True means the attachments must be uploaded before posting. A failed post sets it false, and
     * rebuilding the strip or a successful post sets it true again.
     */
    boolean localServer = true;
    /**
     * Loop condition of the recording progress thread; every stop path sets it to true.
     */
    boolean isStopProgress = true;
    /**
     * Mirrors the online-submit switch and is sent as "pen" in the JSON body.
     */
    private boolean isOnline = false;
    /**
     * Last publish request. It is cancelled before a new post is sent and when the fragment
     * pauses.
     */
    private Request uploadRequest;

    //删除缓存的路径list <filePath>
    private List<String> mDeletePathList = new ArrayList<>();

    //上传至七牛成功次数
    private AtomicInteger mUploadSuccessCount = new AtomicInteger(0);
    //上传至七牛失败次数
    private AtomicInteger mUploadFailureCount = new AtomicInteger(0);

    /**
     * Takes no arguments; all state is built in onViewCreated.
     */
    public static AssignmentsMessageFragment newInstance() {
        AssignmentsMessageFragment fragment = new AssignmentsMessageFragment();
        return fragment;
    }

    /**
     * Rejects a host activity that does not implement Callback, because publishing reads the
     * subject, class string and ID from it. It then builds the thumbnail options: IN_SAMPLE_INT
     * and ALPHA_8 keep decoded thumbnails small, one placeholder covers loading, empty and failed
     * images, and the application's headers go to the downloader.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the AssignmentsMessageFragment#Callback.");
        }
        mCallback = (Callback) activity;
        mOptions = new DisplayImageOptions.Builder()
                .cloneFrom(DisplayImageOptions.createSimple())
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.ALPHA_8)
                .showImageOnLoading(R.drawable.ic_cache_img_default)
                .showImageForEmptyUri(R.drawable.ic_cache_img_default)
                .showImageOnFail(R.drawable.ic_cache_img_default)
                .extraForDownloader(((CloudApplication) CloudApplication.getInstance()).getHeaders())
                .build();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assignments_message, container, false);
    }

    /**
     * Binds every view and listener, so it must run before any click, resume or activity-result
     * callback that uses these fields. The screen starts in select mode, with the record panel
     * hidden and the attachment strip shown.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //默认录音文件路径
        pathDir = Utils.getRecordDir().getAbsolutePath();
        todayHomeWorkName = getString(R.string.assignment_message_today);

        mContentView = findView(R.id.content);
        mContentView.setOnClickListener(this);
        mContentView.showContentView();

        headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);
        headView.setRightViewClickListener(this);

        mTextLimitView = findView(R.id.assignments_messge_edit_limit);

        mEditText = findView(R.id.assignments_messge_edit);
        mEditText.setOnFocusChangeListener(Utils.onFocusAutoClearHintListener);
        // Every text change updates limitCount and the bold count label. The watcher only starts
        // counting once onFragmentResume attaches it to mEditText.
        mTextWatcher = new TextLimitListener(getActivityContext(), 500);
        mTextWatcher.setOnAfterTextChangedListener(new TextLimitListener.OnAfterTextChangedListener() {
            @Override
            public void afterTextChanged(int num) {
                limitCount = num;
                SpannableString status = getSpanString(num);
                mTextLimitView.setText(status);
            }
        });
        mTextLimitView = findView(R.id.assignments_messge_edit_limit);
        mAccessoryCount = findView(R.id.messge_accessory);
        // The badge sits on the accessory icon; initAccessoryLyout sets its count.
        badgeView = new BadgeView(getActivityContext());
        badgeView.setTargetView(mAccessoryCount);

        mBtnAlbum = findView(R.id.messge_album);
        mBtnPhoto = findView(R.id.messge_photo);
        mBtnFile = findView(R.id.messge_file);
        mBtnRecord = findView(R.id.messge_record);
        mBtnAlbum.setOnClickListener(this);
        mBtnPhoto.setOnClickListener(this);
        mBtnFile.setOnClickListener(this);
        mBtnRecord.setOnClickListener(this);

        mScrollView = findView(R.id.message_accessory_scrollview);
        message_accessory_layout = findView(R.id.message_accessory_layout);

        view_record_layout = findView(R.id.view_record_layout);
        stop_layout = findView(R.id.stop_layout);
        start_layout = findView(R.id.start_layout);
        finish_layout = findView(R.id.finish_layout);
        iv_finish_playing = findView(R.id.iv_finish_playing);
        iv_finish_playing.setImageResource(R.drawable.ic_record_start);
        stop_layout.setOnClickListener(this);
        start_layout.setOnClickListener(this);
        finish_layout.setOnClickListener(this);

        btnNegative = findView(R.id.negative);
        btnPositive = findView(R.id.positive);
        btnNegative.setOnClickListener(this);
        btnPositive.setOnClickListener(this);

        roundProgressBar1 = findView(R.id.yclRoundProgressBar1);
        roundProgressBar3 = findView(R.id.yclRoundProgressBar3);

        mChronometer = findView(R.id.record_display_text);
        // Sixty-second limit. The progress thread's stop condition and the recorded-length formula
        // both use the same 60.
        mChronometer.initTime(60l);
        llLayout = findView(R.id.llLayout);

        // Hides both panels and then shows the strip, which gives select mode without touching the
        // header the way goSelectLayout does.
        hideSelectAndRecordLayout();
        mScrollView.setVisibility(View.VISIBLE);

        // When the countdown runs out, this does the same as pressing stop. It stops the
        // chronometer and the recorder, ends the progress thread and shows the finish (play)
        // button, with the label showing 60 minus getUseTime() as the length.
        mChronometer.setOnTimeCompleteListener(new Anticlockwise.OnTimeCompleteListener() {
            @Override
            public void onTimeComplete() {
                mChronometer.stop();
                isStopProgress = true;
                mChronometer.setText(getString(R.string.assignment_message_click_recordfinish, 60 - mChronometer.getUseTime()));
                hideRecordLayout();
                finish_layout.setVisibility(View.VISIBLE);
                mMP3Recorder.stop();
            }
        });
        mSwitchSubmiOnline = findView(R.id.switch_submit_onine);
        mSubmitTips = findView(R.id.submit_online_tips);
        // Only updates isOnline and the tip. The flag takes effect when getJsonString builds the
        // request body.
        mSwitchSubmiOnline.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(View view) {
                isOnline = true;
                mSubmitTips.setVisibility(View.VISIBLE);
            }

            @Override
            public void toggleToOff(View view) {
                mSubmitTips.setVisibility(View.GONE);
                isOnline = false;
            }
        });
    }

    /**
     * Joins the front text, the number and the back text, and bolds only the number. For example,
     * with a 5-character front text and num 123, the bold span covers characters 5 to 8.
     */
    private SpannableString getSpanString(int num) {
        String before = getString(R.string.tips_text_length_limit_front);
        String middle = String.valueOf(num);
        String after = getString(R.string.tips_text_length_limit_back);
        SpannableString spanText = new SpannableString(before + middle + after);
        spanText.setSpan(new StyleSpan(Typeface.BOLD), before.length(), before.length() + middle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    /**
     * Detaches the watcher before attaching it again, so repeated resumes do not stack listeners
     * on mEditText. It redraws the label from limitCount and resumes the image loading paused in
     * onFragmentPause.
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        mTextWatcher.removeEditText();//避免重复添加editText
        SpannableString status = getSpanString(limitCount);
        mTextLimitView.setText(status);
        mTextWatcher.setEditText(mEditText);
        ImageLoader.getInstance().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Cancels any publish request in flight and its progress dialog, and pauses thumbnail loading
     * until the next resume.
     */
    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        if (uploadRequest != null) uploadRequest.cancel();
        if (mCloudPushDialog != null) mCloudPushDialog.cancel();
        ImageLoader.getInstance().pause();
    }

    /**
     * Stops any recording or playback and returns to select mode, so the record panel never
     * survives the fragment being stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopJudgement();
        goSelectLayout();
    }

    /**
     * Stops recording and playback again in case onStop did not run first.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        stopJudgement();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideKeyBoard();
        ImageLoader.getInstance().stop();
    }

    /**
     * Hands the back press to the activity's handling and reports it as consumed.
     */
    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }

    /**
     * Calls uploadFile(0), which reads mSelectPath.get(0), so it needs at least one attachment in
     * the list.
     */
    @Override
    public void onErrorClick(View view) {
        uploadFile(0);
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    /**
     * Dispatches by comparing the clicked view's identity with the stored buttons and record-panel
     * layouts.
     */
    @Override
    public void onClick(View v) {
        if (v == mBtnAlbum) {
            hideKeyBoard();
            // Example: with 7 attachments the picker is opened with a max_select_count of 2, so
            // the total can never pass MAX_COUNT.
            if (mSelectPath.size() >= MAX_COUNT) {
                CloudToast.create(getActivityContext(), getString(R.string.assignment_message_outoftime), 2000).show();
            } else {
                // 打开图片选择器
                Intent intentAlbum = new Intent(getActivityContext(), MultiImageSelectorActivity.class);
                // 是否显示相机
                intentAlbum.putExtra("show_camera", true);
                intentAlbum.putExtra("max_select_count", MAX_COUNT - mSelectPath.size());
                intentAlbum.putExtra("select_count_mode", 1);
                // open_camera false opens the selector on the picker; the photo branch below sends
                // true and a different request code.
                intentAlbum.putExtra("open_camera", false);
                startActivityForResult(intentAlbum, REQUEST_IMAGE);
            }
        } else if (v == mBtnPhoto) {
            hideKeyBoard();
            if (mSelectPath.size() >= MAX_COUNT) {
                CloudToast.create(getActivityContext(), getString(R.string.assignment_message_outoftime), 2000).show();
            } else {
                Intent intentCamera = new Intent(getActivityContext(), MultiImageSelectorActivity.class);
                // 是否显示相机
                intentCamera.putExtra("show_camera", true);
                intentCamera.putExtra("max_select_count", MAX_COUNT - mSelectPath.size());
                intentCamera.putExtra("select_count_mode", 1);
                intentCamera.putExtra("open_camera", true);
                startActivityForResult(intentCamera, REQUEST_SHOW_CAMERA);
            }
        } else if (v == mBtnRecord) {
            hideKeyBoard();
            if (mSelectPath.size() >= MAX_COUNT) {
                CloudToast.create(getActivityContext(), getString(R.string.assignment_message_outoftime), 2000).show();
            } else {
                // Enters record mode. Clearing recordFile keeps an earlier recording from being
                // attached if the positive button is pressed before start.
                goRecordLayout();
                recordFile = null;
                mChronometer.setText(getString(R.string.assignment_message_click_record));
            }
        } else if (v == mBtnFile) {
            hideKeyBoard();
            // 附件选择
            Intent attachIntent = new Intent(getActivityContext(), AttachmentActivity.class);
            startActivityForResult(attachIntent, REQUEST_SHOW_FILE);
        } else if (v == start_layout) {
            // Start press: only the stop control is shown, the countdown restarts and a fresh file
            // is created before the recorder opens it.
            hideRecordLayout();
            stop_layout.setVisibility(View.VISIBLE);
            mChronometer.reStart();
            mChronometer.setTimeFormat(getString(R.string.assignment_message_click_recording));
            recordFile = Utils.createMyRecAudioFile(pathDir);
            isStopProgress = false;
            // 开线程刷新录音进度条
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mChronometer.getProgress() <= 60 && !isStopProgress) {
                        roundProgressBar1.setProgress(mChronometer.getProgress());
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            // 开线程获取音频流
            mMP3Recorder = new MP3Recorder(recordFile.getAbsolutePath(), 8000);
            mMP3Recorder.start();
        } else if (v == stop_layout) {
            // Stop press: the same steps as countdown completion, and the playback ring is also
            // hidden so it starts clean before the recording is played.
            mChronometer.stop();
            isStopProgress = true;
            mChronometer.setText(getString(R.string.assignment_message_click_recordfinish, 60 - mChronometer.getUseTime()));
            hideRecordLayout();
            finish_layout.setVisibility(View.VISIBLE);
            roundProgressBar3.setVisibility(View.GONE);
            mMP3Recorder.stop();
        } else if (v == finish_layout) {
            // Plays the recording made in this session if its file exists. initPlayer gets null
            // because no strip icon needs resetting when playback ends, and the ring is reset to 0
            // of 100 before progress updates arrive.
            if (recordFile != null && recordFile.exists()) {
                initPlayer(null);
                mPlayer.playUrl(recordFile);
                roundProgressBar3.setMax(100);
                roundProgressBar3.setProgress(0);
                roundProgressBar3.setVisibility(View.VISIBLE);
                iv_finish_playing.setImageResource(R.drawable.ic_record_stop);
            } else {
                CloudToast.create(getActivityContext(), getString(R.string.assignment_message_norecord), 2000).show();
            }
        } else if (v == btnNegative) {
            // Discard: stops everything, returns to select mode and deletes the recorded file.
            stopJudgement();
            goSelectLayout();
            Utils.deleteFile(recordFile);
        } else if (v == btnPositive) {
            // Keep: the recording becomes a type 2 attachment whose time is the recorded seconds
            // as a string. Its filename is the text after the last slash, for example "a.mp3" from
            // ".../rec/a.mp3".
            stopJudgement();
            if (recordFile != null) {
                goSelectLayout();
                MessageEntity messageEntity_record = new MessageEntity();
                messageEntity_record.setTime(String.valueOf(60 - mChronometer.getUseTime()));
                messageEntity_record.setPath(recordFile.getAbsolutePath());
                messageEntity_record.setType(2);
                messageEntity_record.setFilename(recordFile.getAbsolutePath().substring(recordFile.getAbsolutePath().lastIndexOf("/") + 1));
                mSelectPath.add(messageEntity_record);
                initAccessoryLyout(mSelectPath);
            } else {
                CloudToast.create(getActivityContext(), getString(R.string.assignment_message_norecord), 2000).show();
            }
        }
    }

    /**
     * Stops the recorder and the countdown, ending the progress thread, only once a recorder has
     * been created. It stops the player if one exists. Lifecycle methods, the discard and keep
     * buttons and the strip's delete buttons all call it.
     */
    private void stopJudgement() {
        if (mMP3Recorder != null) {
            mMP3Recorder.stop();
            mChronometer.stop();
            isStopProgress = true;
        }
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                List<String> mPaths = data.getStringArrayListExtra("select_result");

                //压缩获得图片，并返回绝对路径
                for (String path : mPaths) {
                    // Takes the name between the last slash and the last dot, for example "img_01"
                    // from ".../DCIM/img_01.jpg". A path with no dot after its last slash makes
                    // substring throw.
                    String fileName = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                    // The entity stores the path of the scaled copy, not the picked original.
                    File file = PictureUtil.scalePhoto(Uri.fromFile(new File(path)), fileName);
                    path = file.getAbsolutePath();

                    MessageEntity messageEntity = new MessageEntity();
                    messageEntity.setTime("");
                    messageEntity.setPath(path);
                    messageEntity.setType(1);
                    messageEntity.setFilename(path.substring(path.lastIndexOf("/") + 1));
                    mSelectPath.add(messageEntity);

                    // Scaled copies whose names start with "compress" are queued for
                    // ClearCacheTask, which deletes them only after a successful post.
                    if (file.getName().startsWith("compress")) {
                        mDeletePathList.add(path);
                    }
                }
                initAccessoryLyout(mSelectPath);
            }
        } else if (requestCode == REQUEST_SHOW_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                List<String> mPaths = data.getStringArrayListExtra("select_result");
                //压缩获得图片，并返回绝对路径
                for (String path : mPaths) {
                    // The camera branch also queues the original shot, since that photo was taken
                    // only for this message.
                    mDeletePathList.add(path);
                    String fileName = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                    File file = PictureUtil.scalePhoto(Uri.fromFile(new File(path)), fileName);
                    path = file.getAbsolutePath();

                    MessageEntity messageEntity = new MessageEntity();
                    messageEntity.setTime("");
                    messageEntity.setPath(path);
                    messageEntity.setType(1);
                    messageEntity.setFilename(path.substring(path.lastIndexOf("/") + 1));
                    mSelectPath.add(messageEntity);

                    if (file.getName().startsWith("compress")) {
                        mDeletePathList.add(path);
                    }
                }
                initAccessoryLyout(mSelectPath);
            }
        } else if (requestCode == REQUEST_SHOW_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                // File attachments keep the picker's own path, name and length string. They are
                // not scaled or queued for deletion.
                if (data.hasExtra("path")) {
                    String path = data.getStringExtra("path");
                    String filename = data.getStringExtra("filename");
                    String filelength = data.getStringExtra("filelength");

                    MessageEntity messageEntity = new MessageEntity();
                    messageEntity.setTime("");
                    messageEntity.setPath(path);
                    messageEntity.setType(3);
                    messageEntity.setFilename(filename);
                    messageEntity.setLength(filelength);
                    mSelectPath.add(messageEntity);

                    initAccessoryLyout(mSelectPath);
                }
            }
        }
    }

    // 添加附件、媒体布局
    private void initAccessoryLyout(List<MessageEntity> mPaths) {
        message_accessory_layout.removeAllViews();
        leftId = -1;
        localServer = true;
        if (mPaths.size() > 0) {
            mAccessoryCount.setBackgroundResource(R.drawable.bg_btn_accessory_down);
            badgeView.setBadgeCount(mPaths.size());
            badgeView.setBackgroundColor(Color.TRANSPARENT);
            badgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        } else {
            mAccessoryCount.setBackgroundResource(R.drawable.bg_btn_accessory);
        }
        // Holds items in list order, so a click can find the icon of the recording that played
        // before through leftId.
        final List<View> views = new ArrayList<>();
        for (int i = 0; i < mPaths.size(); i++) {
            final String path = mPaths.get(i).getPath();
            final LinearLayout item = (LinearLayout) LayoutInflater.from(getActivityContext()).inflate(R.layout.view_assignment_message_media, message_accessory_layout, false);
            RelativeLayout media_relativelayout = (RelativeLayout) item.findViewById(R.id.media_relativelayout);
            ViewGroup.LayoutParams lp = media_relativelayout.getLayoutParams();
            lp.height = Utils.dip2px(getActivityContext(), (float) Math.floor(90));
            lp.width = Utils.dip2px(getActivityContext(), (float) Math.floor(90));
            ImageView videoImage = (ImageView) item.findViewById(R.id.icon);
            videoImage.setVisibility(View.GONE);
            final ImageView recordImage = (ImageView) item.findViewById(R.id.record_image);
            final ImageView cacheImageView = (ImageView) item.findViewById(R.id.image);
            final int finalI1 = i;
            item.setId(i);
            views.add(item);
            if (path.endsWith(".mp3")) {
                cacheImageView.setVisibility(View.GONE);
                recordImage.setVisibility(View.VISIBLE);
                recordImage.setImageResource(R.drawable.ic_record_icon);
                recordImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If another recording is marked as playing, its icon goes back to the
                        // idle image and the player stops. If the same item is clicked again, the
                        // player just stops. Either way, playback then restarts from the beginning
                        // with a new player bound to this icon, so a second click restarts rather
                        // than pauses.
                        if (leftId != -1) {
                            if (leftId != finalI1) {
                                ImageView mImageView = (ImageView) views.get(leftId).findViewById(R.id.record_image);
                                if (mImageView != null) {
                                    mImageView.setImageResource(R.drawable.ic_record_icon);
                                    if (mPlayer != null) {
                                        mPlayer.stop();
                                    }
                                }
                            } else {
                                if (mPlayer != null) {
                                    mPlayer.stop();
                                }
                            }
                        }
                        initPlayer(recordImage);
                        mPlayer.playUrl(new File(path));
                        recordImage.setImageResource(R.drawable.ic_record_stop_icon);
                        leftId = finalI1;
                    }
                });
            } else if (path.endsWith(".jpg") || path.endsWith(".png")) {
                String imageUri = "file://" + path;
                ImageLoader.getInstance().displayImage(imageUri, cacheImageView, mOptions);
            } else {
                cacheImageView.setVisibility(View.GONE);
                recordImage.setVisibility(View.VISIBLE);
                recordImage.setImageResource(R.drawable.ic_accessory_icon);
            }
            ImageView icon = (ImageView) item.findViewById(R.id.icon_done);
            icon.setImageResource(R.drawable.ic_message_delete);
            icon.setVisibility(View.VISIBLE);
            final int finalI = i;
            // Delete removes the index captured when the item was built. That index stays valid
            // because every removal rebuilds the strip with fresh indexes.
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopJudgement();
                    mSelectPath.remove(finalI);
                    initAccessoryLyout(mSelectPath);
                }
            });
            message_accessory_layout.addView(item);
        }
    }

    /**
     * Stops any previous player and then creates a new one. Progress is mapped to a percentage,
     * for example position 1500 of duration 6000 gives 25. On completion the ring is filled, the
     * player stops, the finish-panel icon resets, and so does the strip icon when one was passed.
     */
    private void initPlayer(final ImageView imageView) {
        if (mPlayer != null) {
            mPlayer.stop();
        }
        mPlayer = new Player();
        mPlayer.setOnProgressListener(new Player.OnProgressListener() {
            @Override
            public void onProgress(int position, int duration) {
                int pos = position * 100 / duration;
                roundProgressBar3.setProgress(pos);
            }
        });
        mPlayer.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                roundProgressBar3.setProgress(100);
                mPlayer.stop();
                iv_finish_playing.setImageResource(R.drawable.ic_record_start);
                if (imageView != null && !imageView.equals("")) {
                    imageView.setImageResource(R.drawable.ic_record_icon);
                }
            }
        });
    }

    /**
     * Hides all three record controls so callers can then show exactly one of them.
     */
    private void hideRecordLayout() {
        stop_layout.setVisibility(View.GONE);
        start_layout.setVisibility(View.GONE);
        finish_layout.setVisibility(View.GONE);
    }

    private void hideSelectAndRecordLayout() {
        mScrollView.setVisibility(View.GONE);
        view_record_layout.setVisibility(View.GONE);
    }

    /**
     * Record mode: only the start control is shown. The header's right text is cleared and
     * setEnabled(false) is called, and goSelectLayout restores both.
     */
    private void goRecordLayout() {
        hideSelectAndRecordLayout();
        hideRecordLayout();
        view_record_layout.setVisibility(View.VISIBLE);
        start_layout.setVisibility(View.VISIBLE);
        llLayout.setVisibility(View.VISIBLE);
        // 隐藏标题栏右侧发布按钮
        headView.setRightText("");
        headView.setEnabled(false);
    }

    /**
     * Select mode: shows the strip, hides the panel, stops any recorder and puts back the header's
     * publish text.
     */
    private void goSelectLayout() {
        hideSelectAndRecordLayout();
        mScrollView.setVisibility(View.VISIBLE);
        llLayout.setVisibility(View.GONE);
        if (mMP3Recorder != null) {
            mMP3Recorder.stop();
        }
        // 显示标题栏右侧发布按钮
        headView.setRightText(getActivityContext().getString(R.string.assignment_message_titleright_push));
        headView.setEnabled(true);
    }

    @Override
    protected void hideKeyBoard() {
        super.hideKeyBoard();
    }

    /**
     * Empty text with no attachments only shows a toast. Text alone is posted with an empty html
     * string. Otherwise the counters and earlier results are cleared and uploadFile is called for
     * every index, so all uploads run at once and finish in any order.
     */
    @Override
    public void onRightViewClick(TextView view) {
        if (mEditText.getText().toString().equals("") && (mSelectPath == null || mSelectPath.size() == 0)) {
            CloudToast.create(getActivityContext(), getString(R.string.assignment_message_nocontent), 2000).show();
        } else {
            if (mSelectPath != null && mSelectPath.size() > 0) {
                // After a failed post, localServer is false until the attachments change, so the
                // next publish resends the already built HTML without uploading the files again.
                if (!localServer) {
                    postMessageToServer(html);
                } else {
                    mUploadFailureCount.set(0);
                    mUploadSuccessCount.set(0);
                    if (mQiNiuResultEntities != null && mQiNiuResultEntities.size() > 0) {
                        mQiNiuResultEntities.clear();
                    }
                    for (int i = 0; i < mSelectPath.size(); i++) {
                        uploadFile(i);
                    }
                }
            } else {
                postMessageToServer("");
            }
        }
    }


    // 上传文件至七牛
    private void uploadFile(final int position) {
        // Each call replaces the progress dialog, so with several attachments only the last dialog
        // created is kept and later cancelled.
        if (mCloudPushDialog != null) mCloudPushDialog.cancel();
        mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.on_publishing), null, null);
        mCloudPushDialog.show();
        mCloudPushDialog.setCancelable(false);

        UploadHelper.getInstance().uploadFile(mSelectPath.get(position).getPath(), mSelectPath.get(position).getFilename(), false, new UploadHelper.UploadListener() {
            @Override
            public void onGet7niuTokenErrorResponse() {
                if (getActivity() != null) {
                    mUploadFailureCount.incrementAndGet();
                    // The dialog closes only once failures plus successes equal the attachment
                    // count. Each failure shows its own toast.
                    if (mUploadFailureCount.get() + mUploadSuccessCount.get() == mSelectPath.size() && mCloudPushDialog != null)
                        mCloudPushDialog.cancel();
                    CloudToast.create(getActivity(), getString(R.string.assignment_message_failed), 3500).show();
                }
            }

            @Override
            public void onUploadErrorResponse() {
                if (getActivity() != null) {
                    mUploadFailureCount.incrementAndGet();
                    if (mUploadFailureCount.get() + mUploadSuccessCount.get() == mSelectPath.size() && mCloudPushDialog != null)
                        mCloudPushDialog.cancel();
                    CloudToast.create(getActivity(), getString(R.string.assignment_message_failed), 3500).show();
                }
            }

            @Override
            public void onUploadResponse(JSONObject response) {
                if (getActivityContext() != null) {
                    mUploadSuccessCount.incrementAndGet();
                    QiNiuResultEntity qiNiuResultEntity = new QiNiuResultEntity();
                    qiNiuResultEntity.setHash(response.optString("hash"));
                    qiNiuResultEntity.setKey(response.optString("key"));
                    // The result copies metadata from the same position, so each uploaded file
                    // stays paired with its type, time, length and name.
                    qiNiuResultEntity.setTime(mSelectPath.get(position).getTime());
                    qiNiuResultEntity.setType(mSelectPath.get(position).getType());
                    qiNiuResultEntity.setLength(mSelectPath.get(position).getLength());
                    qiNiuResultEntity.setFilename(mSelectPath.get(position).getFilename());
                    // The public URL is the cloud.files system property (or its default base)
                    // followed by the returned key.
                    qiNiuResultEntity.setUrl(System.getProperty("cloud.files", "http://files.example/") + response.optString("key"));
                    mQiNiuResultEntities.add(qiNiuResultEntity);
                    // Builds HTML only when every attachment has succeeded. Recordings come first
                    // and photos after, each group in upload-completion order, and type 3 files
                    // add nothing to the HTML but still go into the JSON. For example, a photo, a
                    // recording and a file give the record snippet followed by the photo snippet.
                    if (mQiNiuResultEntities.size() == mSelectPath.size()) {
                        html = "";
                        result_image = "";
                        result_record = "";
                        for (int i = 0; i < mQiNiuResultEntities.size(); i++) {
                            String image = "";
                            String record = "";
                            QiNiuResultEntity mResult = mQiNiuResultEntities.get(i);
                            if (mResult.getType() == 1) {
                                image = NetUtils.photoHtmlModel(mResult);
                            } else if (mResult.getType() == 2) {
                                record = NetUtils.recordHtmlModel(mResult);
                            }
                            result_image += image;
                            result_record += record;
                        }
                        html = result_record + result_image;
                        postMessageToServer(html);
                    } else if (mUploadFailureCount.get() + mUploadSuccessCount.get() == mSelectPath.size()) {
                        if (mCloudPushDialog != null) mCloudPushDialog.cancel();
                        CloudToast.create(getActivity(), getString(R.string.assignment_message_failed), 3500).show();
                    }
                }
            }
        });
    }

    // 请求上传
    private void postMessageToServer(String html) {
        if (uploadRequest != null) uploadRequest.cancel();
        String json = getJsonString(html);
        String classes = mCallback.getClassesStr();
        long time = System.currentTimeMillis();
        // Shows a dialog only if none is showing, so a dialog left open from uploading carries on
        // through the post.
        if (mCloudPushDialog == null || !mCloudPushDialog.isShowing()) {
            mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.on_publishing), null, null);
            mCloudPushDialog.show();
            mCloudPushDialog.setCancelable(false);
        }
        // The send time in milliseconds is passed as a string together with today's homework name.
        Requests.add(uploadRequest = Requests.getInstance().uploadMessageWork(mCallback.getTeacherID(), mCallback.getSubject(), todayHomeWorkName, String.valueOf(time), classes, json, new Response.ResponseListener<JSONObject>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (mCloudPushDialog != null) mCloudPushDialog.cancel();
                CloudToast.create(getActivityContext(), getString(R.string.assignment_message_failed), 3500).show();
                // Lets the next publish resend html without uploading the files again.
                localServer = false;
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                // Codes 1 and 2 both count as success, and code 2 also shows the server's message.
                // Any other code shows the message if it is present and then goes through
                // onErrorResponse with null.
                if (code == 1 || code == 2) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 2000).show();
                    }
                    if (mCloudPushDialog != null) mCloudPushDialog.cancel();
                    localServer = true;
                    mContentView.showContentView();

                    mCloudDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON, getString(R.string.assignment_message_success), null, null, new CloudDialog.OnButtonClickListener() {
                        @Override
                        public void positiveClicked() {
                            Intent intent = new Intent(getActivityContext(), MainActivity.class);
                            // Stores 0 under the swap-position key before MainActivity starts.
                            getActivity().getSharedPreferences("com.zendeza.cloud", 0).edit().putInt("extra-args-swap-position", 0).apply();
                            startActivity(intent);
                        }

                        @Override
                        public void negativeClicked() {
                        }
                    });
                    mCloudDialog.setCancelable(false);
                    mCloudDialog.show();
                    //发送成功之后删除缓存的图片
                    new ClearCacheTask(getApplicationContext()).execute(mDeletePathList);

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

    //拼json串
    public String getJsonString(String html) {
        JSONObject jo = new JSONObject();
        String abstrat = mEditText.getText().toString();
        try {
            jo.put("abstract", abstrat);
            jo.put("html", html);
            JSONArray images = new JSONArray();
            JSONArray speeches = new JSONArray();
            JSONArray documents = new JSONArray();
            int postion_image = 0, position_record = 0, position_attach = 0;
            for (int i = 0; i < mQiNiuResultEntities.size(); i++) {
                QiNiuResultEntity mResult = mQiNiuResultEntities.get(i);
                if (mResult.getType() == 1) {// 图片
                    JSONObject images_jo = new JSONObject();
                    images_jo.put("url", mResult.getUrl());
                    images.put(postion_image, images_jo);
                    postion_image++;
                } else if (mResult.getType() == 2) {
                    JSONObject speeche_jo = new JSONObject();
                    speeche_jo.put("url", mResult.getUrl());
                    speeche_jo.put("second", mResult.getTime());
                    speeches.put(position_record, speeche_jo);
                    position_record++;
                } else if (mResult.getType() == 3) {
                    JSONObject attach_jo = new JSONObject();
                    attach_jo.put("url", mResult.getUrl());
                    attach_jo.put("fileLength", mResult.getLength());
                    attach_jo.put("fileName", mResult.getFilename());
                    documents.put(position_attach, attach_jo);
                    position_attach++;
                }
            }
            jo.put("images", images);
            jo.put("speeches", speeches);
            jo.put("documents", documents);
            jo.put("pen", isOnline);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    /**
     * Implemented by the host activity, which onAttach enforces. The subject, ID and class string
     * are read for each post.
     */
    public interface Callback {

        int getSubject();

        int getChooseSubject();

        String getTeacherID();

        String getClassesStr();

    }

    /**
     * Runs in the background over the queued paths. It deletes each file that still exists and
     * then removes the matching MediaStore image row by its DATA path.
     */
    class ClearCacheTask extends AsyncTask<List<String>, Void, Boolean> {

        private Context mContext;

        public ClearCacheTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(List<String>... params) {
            // The result only reflects the delete of the last existing file; an empty or null list
            // returns false.
            boolean result = false;
            List<String> list = params[0];
            if (list != null && list.size() > 0) {
                ContentResolver contentResolver = mContext.getContentResolver();
                String[] projection = {MediaStore.Images.ImageColumns._ID};
                // The path is passed as a selection argument, not joined into the query text.
                String selection = MediaStore.Images.ImageColumns.DATA + "=?";//声明占位符
                Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                for (String item : list) {
                    File file = new File(item);
                    if (file.exists()) {
                        result = file.delete();
                        String[] selectionArgs = new String[]{file.getAbsolutePath()};//所有占位符的值组成的数组对象
                        Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
                        if (c != null) {
                            // Only the first matching row is deleted for each path.
                            if (c.moveToFirst()) {
                                long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
                                Uri deleteUri = ContentUris.withAppendedId(queryUri, id);
                                contentResolver.delete(deleteUri, null, null);
                            }
                            c.close();
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (Requests.DEBUG_ENABLED && getActivity() != null) {

            }
        }
    }
}
