/*
 * Shows a student's submitted homework image so a teacher can draw corrections over it and submit
 * the result. The answer record from the host activity supplies the image URL, a status and a
 * submit time, and the local file name is taken from the URL. Only status 3 turns on drawing,
 * undo/redo and submit. Submitting runs in stages: the drawn bitmap is saved to the app directory
 * on a worker thread, the handler then uploads it, the returned key becomes a new URL, and
 * requestSubmit posts that URL. Success picks up a bonus point, broadcasts a refresh and closes
 * the screen, and the mNeedSave and mNeedUpload flags let a retry skip stages already done.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.DoneEntity;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.DateUtils;
import com.zendeza.cloud.util.PictureUtil;
import com.zendeza.cloud.util.UploadHelper;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedImageView;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.OnCheckedChangeListener;
import com.zendeza.cloud.view.handwriting.CommentView;
import com.zendeza.cloud.view.handwriting.HandwritingLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHomeworkCorrectFragment extends CloudFragment
        implements HeadView.HeadLeftViewClickListener, View.OnClickListener, ContentView.ContentListener {

    public static final String TAG = "MessageHomeworkCorrectFragment";

    /**
     * Implemented by the host activity; getAnswerExtra must return a DoneEntity, since both
     * onViewCreated and requestSubmit cast it.
     */
    public interface Callback {
        User getCurrentUser();
        String getExerciseId();
        Object getAnswerExtra();
    }

    public static MessageHomeworkCorrectFragment newInstance() {
        return new MessageHomeworkCorrectFragment();
    }

    /**
     * Throws unless the activity implements Callback, so later code uses mCallback without null
     * checks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the MessageHomeworkCorrectFragment#Callback.");
        }
        mCallback = (Callback) activity;
        mUser = mCallback.getCurrentUser();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_homework_correct, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeadView = findView(R.id.head_view);
        mFloatingButton = findView(R.id.floating_button);
        mIvBack = findView(R.id.doodle_back);
        mIvForward = findView(R.id.doodle_forward);
        mTvSubmit = findView(R.id.tv_submit);
        mIvPen = findView(R.id.doodle_pen);
        mBtnContainer = findView(R.id.btn_container);
        mBottomMenu = findView(R.id.bottom_menu);
        mSubmitTime = findView(R.id.tv_submit_time);
        mHandwritingLayout = findView(R.id.hand_writting_layout);
        mCommentView = mHandwritingLayout.getCommentView();

        mFloatingButton.setOnClickListener(this);
        mIvPen.setOnClickListener(this);
        mIvBack.setOnClickListener(this);
        mIvForward.setOnClickListener(this);
        mTvSubmit.setOnClickListener(this);

        mHeadView.setLeftViewClickListener(this);

        // One catch covers casting, number parsing and JSON parsing; a failure keeps whatever was
        // set before it, and if it happens before the status is read, mAssignmentStatus stays 0
        // and the read-only branch below is taken.
        try {
            DoneEntity entity = (DoneEntity) mCallback.getAnswerExtra();
            mAssignmentStatus = Integer.valueOf(entity.status);
            JSONObject answerJo = new JSONObject(entity.answerJson);
            mUrl = answerJo.optString("url");
            // The same name is used for the locally saved bitmap and, with its last four
            // characters replaced, for the uploaded file.
            mFileName = PictureUtil.getFileNameFromString(mUrl);
        long timeFinished = entity.lastUpdateTime != null && !"null".equals(entity.lastUpdateTime) ? Long.valueOf(entity.lastUpdateTime.time) : 0;
            mSubmitTime.setText(getString(R.string.tips_on_submit_time, DateUtils.getDateStr(timeFinished, DateUtils.FORMATOR_YMD_4)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fallback name from user id and exercise id, padded with four characters so uploadFile's
        // trim still leaves the ids: user 12 and exercise 34 give "12_34----", uploaded as
        // "12_34_correct.jpg".
        if (TextUtils.isEmpty(mFileName)) {
            mFileName = ("" + mCallback.getCurrentUser().mId + "_" + mCallback.getExerciseId()
                    + "----");
        }

        // Status 3 is the only case that sets up the drawing tools; any other value leaves the
        // image read-only.
        if (mAssignmentStatus == 3) {
            mCommentView.setHandWritingCallback(new CommentView.HandWritingCallback() {
                @Override
                public void onPathChanged(int currStep, int totalSteps) {
                    if (currStep == 0) {
                        mIvBack.setEnabled(false);
                        mTvSubmit.setEnabled(false);

                        mNeedSave = false;
                        mNeedUpload = false;
                    } else {
                        mIvBack.setEnabled(true);
                        mTvSubmit.setEnabled(true);

                        mNeedSave = true;
                        mNeedUpload = true;
                    }

                    if (totalSteps == 0) {
                        mIvForward.setEnabled(false);
                    } else {
                        mIvForward.setEnabled(true);
                    }
                }
            });
            // The floating button only shows or hides the pen, undo and redo controls; it does not
            // change whether writing is enabled.
            mFloatingButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(Checkable checkable, boolean isChecked) {
                    mIvPen.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    mIvBack.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    mIvForward.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });

            mIvPen.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(Checkable checkable, boolean isChecked) {
                    mCommentView.setEnableWriting(isChecked);
                }
            });
            // Initial editing state: toolbar shown, pen on, and undo, redo and submit disabled
            // until the first stroke triggers onPathChanged.
            mCommentView.setEnableWriting(true);
            mCommentView.setMode(CommentView.WritingMode.DOODLE);
            mBottomMenu.setVisibility(View.VISIBLE);
            mBtnContainer.setVisibility(View.VISIBLE);
            mFloatingButton.setChecked(true);
            mIvPen.setVisibility(View.VISIBLE);
            mIvBack.setVisibility(View.VISIBLE);
            mIvForward.setVisibility(View.VISIBLE);
            mIvPen.setChecked(true);
            mIvBack.setEnabled(false);
            mIvForward.setEnabled(false);
            mTvSubmit.setEnabled(false);
        } else {
            mIvPen.setChecked(false);
            mCommentView.setEnableWriting(false);
            mCommentView.setMode(CommentView.WritingMode.NONE);
            mBottomMenu.setVisibility(View.INVISIBLE);
            mBtnContainer.setVisibility(View.GONE);
        }
        // Runs for both branches, so the image is loaded whether or not it can be edited.
        initData();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        ImageLoader.getInstance().resume();
    }

    /**
     * Cancels a pending submit and its dialog and stops image loading; onFragmentResume resumes
     * the loader.
     */
    @Override
    public void onFragmentPause() {
        if (mSubmitRequest != null) {
            mSubmitRequest.cancel();
        }
        if(mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        ImageLoader.getInstance().stop();
    }

    private void initData() {
        requestGetAnswer();
    }

    /**
     * Loads the original image unscaled as ARGB_8888, passing the application's headers to the
     * downloader. Only the completion callback acts: it sets the bitmap on the comment view and
     * reapplies the pen's checked state. Failures and cancels do nothing, and the error view's
     * retry calls this method again.
     */
    private void requestGetAnswer () {
        DisplayImageOptions mOptions = new DisplayImageOptions.Builder().cloneFrom(DisplayImageOptions.createSimple())
                .imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.ARGB_8888)
                .extraForDownloader(((CloudApplication) CloudApplication.getInstance()).getHeaders())
                .build();

        ImageLoader.getInstance().loadImage(mUrl,mOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                mCommentView.setImageBitmap(bitmap);
                mCommentView.setEnableWriting(mIvPen.isChecked());
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    /**
     * Cancels any earlier submit, wraps the URL as {"url": url} and sends it with the teacher id,
     * exercise id, the student's userID and the fixed "100". Nothing is sent when the answer
     * record is null.
     */
    private void requestSubmit(final String url) {
        if (mSubmitRequest != null) {
            mSubmitRequest.cancel();
        }
        DoneEntity entity = (DoneEntity) mCallback.getAnswerExtra();
        if (entity != null) {
            // If the JSON put throws, the request goes out with an empty answer string.
            String answerJo = "";
            JSONObject jo = new JSONObject();
            try {
                jo.put("url", url);
                answerJo = jo.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Keeps the dialog uploadFile already shows, creating one only when none is showing.
            if (mCloudPushDialog == null || !mCloudPushDialog.isShowing()) {
                mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE,
                        null, getString(R.string.on_submiting), null, null);
                mCloudPushDialog.show();
            }
            Requests.add(mSubmitRequest = Requests.getInstance().correctMsgHomework(String.valueOf(mCallback.getCurrentUser().mId),
                    mCallback.getExerciseId(), entity.userID, "100", answerJo, new Response.ResponseListener<JSONObject>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mCloudPushDialog != null) {
                        mCloudPushDialog.cancel();
                    }
                    mSubmitRequest.cancel();
                    mSubmitRequest = null;
                    CloudToast.create(getActivityContext(), getString(R.string.error_on_submit), 3500).show();
                    onNetWorkError(error, getActivity(), LoginActivity.class);
                }

                @Override
                public void onResponse(JSONObject response) {
                    int code = response.optInt("code");
                    // Codes 1 and 2 both go on to pickUpBonusPoint, and code 2 first toasts the
                    // server's msg; completion continues in onPickUpBonusPointSuccess.
                    if (code == 2 || code == 1) {
                        if (code == 2) {
                            String msg = response.optString("msg");
                            CloudToast.create(getActivityContext(), msg, 2000).show();
                        }
                        pickUpBonusPoint("" + mCallback.getCurrentUser().mId, 6, mCallback.getExerciseId(), null);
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
    }

    /**
     * Last step of a successful submit: closes the dialog, sends the refresh broadcast only while
     * attached, then leaves the screen.
     */
    @Override
    protected void onPickUpBonusPointSuccess() {
        super.onPickUpBonusPointSuccess();
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        Intent mIntent = new Intent("android.intent.action.message_tea_refresh");
        if(getActivity() != null) {
            getActivity().sendBroadcast(mIntent);
        }
        onFragmentBackPressed();
    }

    /**
     * Replaces any open dialog with a new one and uploads the saved file. Both failure callbacks
     * close the dialog and toast, leaving mNeedUpload set so the next submit retries only the
     * upload. Success builds mNewUrl from a base address plus the returned key, clears mNeedUpload
     * and chains into requestSubmit, which keeps the same dialog.
     */
    private void uploadFile(String path,String fileName) {

        // Replace the last four characters of the name with the correction suffix
        String newName = (fileName.substring(0,fileName.length() - 4) + "_correct.jpg");

        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE,
                null, getString(R.string.on_submiting), null, null);
        mCloudPushDialog.show();
        UploadHelper.getInstance().uploadFile(path, newName, true, new UploadHelper.UploadListener() {
            @Override
            public void onGet7niuTokenErrorResponse() {
                if (mCloudPushDialog != null) {
                    mCloudPushDialog.cancel();
                }
                if (getActivityContext() != null) {
                    CloudToast.create(getActivityContext(), getString(R.string.assignment_message_failed), 3500).show();
                }
            }

            @Override
            public void onUploadErrorResponse() {
                if (mCloudPushDialog != null) {
                    mCloudPushDialog.cancel();
                }
                if (getActivityContext() != null) {
                    CloudToast.create(getActivityContext(), getString(R.string.assignment_message_failed), 3500).show();
                }
            }

            @Override
            public void onUploadResponse(JSONObject jsonObject) {
                // When detached, the submit is skipped and the dialog closed; mNeedUpload stays
                // set.
                if (getActivityContext() != null) {
                    mNewUrl = System.getProperty("cloud.files", "http://files.example/") + jsonObject.optString("key");
                    mNeedUpload = false;
                    requestSubmit(mNewUrl);
                } else if (mCloudPushDialog != null) {
                    mCloudPushDialog.cancel();
                }
            }
        });
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    /**
     * Pen and floating button flip their own checked state here, which fires their change
     * listeners set in onViewCreated.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.floating_button) {
            mFloatingButton.setChecked(mFloatingButton.isChecked() ? false : true);
        } else if (v.getId() == R.id.doodle_back) {
            mCommentView.back();
        } else if (v.getId() == R.id.doodle_forward) {
            mCommentView.forward();
        } else if (v.getId() == R.id.tv_submit) {
            // Picks the first unfinished stage: after a stroke both flags are true and onSubmit
            // saves; if the upload failed, mNeedSave is false and mNeedUpload true so it uploads
            // mPath again; if only the submit failed, both are false and mNewUrl is resent.
            if (!mNeedSave) {
                if (!mNeedUpload) {
                    requestSubmit(mNewUrl);
                } else {
                    uploadFile(mPath, mFileName);
                }
            } else {
                onSubmit();
            }
        } else if (v.getId() == R.id.doodle_pen) {
            mIvPen.setChecked(mIvPen.isChecked() ? false : true);
        }
    }

    /**
     * Saves the comment view's bitmap at quality 100 into the app directory under mFileName on a
     * new thread. mPath becomes the full path, or null if anything throws, and message 0 hands the
     * next step to mHandler.
     */
    private void onSubmit() {
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE,
                null, getString(R.string.on_saving), null, null);
        mCloudPushDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = mCommentView.getBitmap();
                    PictureUtil.saveBitmap(Utils.getAppDir().getAbsolutePath() + "/",
                            bitmap, mFileName, 100, true);
                    mPath = (Utils.getAppDir().getAbsolutePath() + "/" + mFileName);
                } catch (Exception e) {
                    e.printStackTrace();
                    mPath = null;
                }
                Message msg = new Message();
                msg.what = 0;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Hands back navigation to the activity and always reports the press as handled.
     */
    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }

    /**
     * Retry from the error view reloads the image.
     */
    @Override
    public void onErrorClick(View v) {
        initData();
    }

    /**
     * Message 0 means the background save finished: an empty mPath toasts an error and leaves
     * mNeedSave set for a later retry, otherwise mNeedSave is cleared and the upload starts.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (mCloudPushDialog != null) {
                    mCloudPushDialog.cancel();
                }
                if (TextUtils.isEmpty(mPath)) {
                    CloudToast.create(getActivityContext(), getString(R.string.error_when_save_photo), 2000).show();
                } else {
                    mNeedSave = false;
                    uploadFile(mPath, mFileName);
                }
            }
        }
    }

    /**
     * Created when the fragment is constructed, so messages are handled on that thread's looper,
     * not the saving thread.
     */
    private Handler mHandler = new MyHandler();

    private View mBottomMenu;
    private View mBtnContainer;
    private CheckedImageView mFloatingButton;
    private TextView mSubmitTime;
    private CheckedImageView mIvBack;
    private CheckedImageView mIvForward;
    private TextView mTvSubmit;
    private CheckedImageView mIvPen;
    private HeadView mHeadView;
    private HandwritingLayout mHandwritingLayout;
    private CommentView mCommentView;
    private Callback mCallback;
    private User mUser;
    /**
     * Pending correction submit; cancelled before each new submit, on pause and after an error.
     */
    private Request mSubmitRequest;
    /**
     * One dialog is shared by saving, uploading and submitting; each stage closes or replaces it.
     */
    private CloudDialog mCloudPushDialog;
    private int mAssignmentStatus;
    private String mFileName;
    /**
     * True after a stroke until a save succeeds.
     */
    private boolean mNeedSave = false;
    /**
     * True after a stroke until an upload succeeds.
     */
    private boolean mNeedUpload = false;
    private String mUrl;
    /**
     * Full path of the last saved bitmap, or null after a failed save.
     */
    private String mPath;
    /**
     * URL from the last successful upload, resent when only the submit failed.
     */
    private String mNewUrl;
}
