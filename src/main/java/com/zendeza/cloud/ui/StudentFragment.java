/*
 * Shows a student's nick name, account and password supplied by the host, and on the start button
 * saves a screenshot of the whole window to the picture directory. The click copies the root
 * view's drawing cache into a bitmap on the main thread. SavePictureTask then writes it as a JPEG
 * and registers it with the media store and scanner. Afterwards it re-enables the button and shows
 * a confirmation whose positive button, like back and the header's left view, calls signInSuccess
 * on the host.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.log.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StudentFragment extends CloudFragment implements View.OnClickListener,
        HeadView.HeadLeftViewClickListener {
    public static final String TAG = "StudentFragment";
    private Callback mCallback;
    private TextView mStartView;
    private View mRoot;
    private SavePictureTask mSavePictureTask;

    public static StudentFragment newInstance() {
        return new StudentFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            // Every later call goes through mCallback, so a host without Callback is rejected at
            // attach time.
            throw new IllegalArgumentException("");
        }
        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_student, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        TextView nickNameView = findView(R.id.nick_name);
        TextView userNameView = findView(R.id.user_name);
        TextView pwdView = findView(R.id.pwd);

        // Each line formats a host value into its string resource, so the texts reflect the host
        // at view creation.
        nickNameView.setText(getString(R.string.login_student_name, mCallback.getNickName()));
        userNameView.setText(getString(R.string.login_student_account, mCallback.getUserName()));
        pwdView.setText(getString(R.string.login_student_password, mCallback.getPassword()));

        mStartView = findView(R.id.start);
        mStartView.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSavePictureTask != null) {
            mSavePictureTask.cancel(true);
            mSavePictureTask = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mStartView) {
            // Stays disabled until the task finishes or is cancelled, so further taps cannot start
            // another save meanwhile.
            mStartView.setEnabled(false);
            mRoot = v.getRootView();
            mRoot.setDrawingCacheEnabled(true);
            // The cache is copied because disabling it on the next line discards it; the immutable
            // copy belongs to the task, which recycles it after saving.
            Bitmap bitmap = mRoot.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
            mRoot.setDrawingCacheEnabled(false);
            // A previous task still running is cancelled before its field is replaced.
            if (mSavePictureTask != null) {
                mSavePictureTask.cancel(true);
            }
            mSavePictureTask = new SavePictureTask();
            mSavePictureTask.execute(bitmap);
        }
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Back skips the save and goes straight to sign-in success.
        mCallback.signInSuccess(this);
        return true;
    }

    private void showSuccessDialog() {
        CloudDialog cloudDialog = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.TITLE_ICON, getString(R.string.login_student_save_success),
                null, getString(R.string.sure),
                new CloudDialog.OnButtonClickListener() {
                    @Override
                    public void positiveClicked() {
                        mCallback.signInSuccess(StudentFragment.this);
                    }

                    @Override
                    public void negativeClicked() {

                    }
                });
        cloudDialog.show();
    }

    public interface Callback {
        String getNickName();

        String getUserName();

        String getPassword();

        void signInSuccess(StudentFragment studentFragment);
    }

    private class SavePictureTask extends AsyncTask<Bitmap, Void, Void> {

        @Override
        protected Void doInBackground(Bitmap... params) {
            Bitmap bitmap = params[0];
            FileOutputStream fos = null;
            // The file is named by the current millisecond time, so repeated saves get distinct
            // names.
            String imagename = System.currentTimeMillis() + ".jpg";
            File file = new File(Utils.getPictureDir(), imagename);
            try {
                fos = new FileOutputStream(file);
                // JPEG at quality 100; an IOException is only logged, and the media steps below
                // still run.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } catch (IOException e) {
                LogUtils.e(TAG, "save photo failure");
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    // no-op
                }
            }
            try {
                // Adds a media store entry copied from the saved file; a FileNotFoundException is
                // ignored.
                MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(),
                        file.getAbsolutePath(), imagename, null);
            } catch (FileNotFoundException e) {
                // no-op
            }

            // Asks the media scanner to index the new file so it shows up in galleries.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);

            getApplicationContext().sendBroadcast(mediaScanIntent);

            // The bitmap is recycled here on the background thread since nothing else uses the
            // copy.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread: restores the button and shows the success dialog; the task
            // field is not cleared here.
            mRoot.setDrawingCacheEnabled(false);
            mStartView.setEnabled(true);
            showSuccessDialog();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mRoot.setDrawingCacheEnabled(false);
            mStartView.setEnabled(true);
            // Only the cancel path clears the task field.
            mSavePictureTask = null;
        }
    }
}
