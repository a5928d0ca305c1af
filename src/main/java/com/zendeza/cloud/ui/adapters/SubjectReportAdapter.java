/*
 * Builds one ViewPager page per subject report: a page either shows a prompt that starts a
 * knowledge test through the fragment callback, or a WebView that loads a signed report URL.
 * initViews builds every page up front and stores it in the views and webviews lists at the
 * entity's index, so instantiateItem only attaches a prebuilt view. Report pages can call
 * exportReport through the cloudApp JavaScript bridge. That call captures the WebView at mIndex,
 * saves it as a JPEG on a background task, adds it to the media gallery and opens a share intent.
 * setPosition must follow the visible page so that the right WebView is captured.
 */
package com.zendeza.cloud.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.EvaluationEntity;
import com.zendeza.cloud.model.SubjectReportEntity;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.EvaluationSubjectReportFragment;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.common.content.UiHandler;
import com.zendeza.common.util.Lists;
import com.zendeza.common.util.Maps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

// 学科报告
public class SubjectReportAdapter extends PagerAdapter {

    /**
     * Progress dialog for an export; each new export cancels the old one, and it is closed when
     * the save task finishes.
     */
    private CloudDialog mCloudPushDialog;
    private Context context;
    private List<SubjectReportEntity> mSubjectReportEntities = Lists.newArrayList();
    private EvaluationSubjectReportFragment.Callback mCallback;
    /**
     * Index of the page that exportReport captures, updated only through setPosition.
     */
    private int mIndex = 0;
    /**
     * Pending save task; a new export cancels it before starting another.
     */
    private SavePictureTask mSavePictureTask;
    /**
     * One inflated page per entity, at the same index as in mSubjectReportEntities.
     */
    private List<View> views = Lists.newArrayList();
    /**
     * One WebView per entity, including pages that show the start prompt, so webviews.get(mIndex)
     * matches the page at mIndex.
     */
    private List<CloudWebView> webviews = Lists.newArrayList();
    /**
     * Path of the last saved picture, set in onPostExecute just before systemSend reads it.
     */
    private String mPicPath = "";
    private UiHandler mUiHandler;

    public SubjectReportAdapter(Context context, List<SubjectReportEntity> list, EvaluationSubjectReportFragment.Callback callback, UiHandler mUiHandler) {
        this.context = context;
        this.mSubjectReportEntities = list;
        this.mCallback = callback;
        this.mUiHandler = mUiHandler;
    }

    /**
     * Rebuilds all pages from the given list; the lists are cleared first so that repeated calls
     * do not append duplicate pages.
     */
    public void initViews(List<SubjectReportEntity> list) {
        views.clear();
        webviews.clear();
        mSubjectReportEntities = list;
        // Makes later WebViews draw the whole document and not only the visible part, so a capture
        // can include off-screen content; it must run before any WebView is created, which is why
        // it comes before the loop.
        if (Build.VERSION.SDK_INT >= 21) {
            WebView.enableSlowWholeDocumentDraw();
        }
        for (int i = 0; i < mSubjectReportEntities.size(); i++) {
            initSubjectReport(i);
        }
        notifyDataSetChanged();
    }

    /**
     * Inflates the page for entity i, configures its WebView and chooses between the report layout
     * and the start prompt.
     */
    @SuppressLint("AddJavascriptInterface")
    private void initSubjectReport(int i) {

        View view = LayoutInflater.from(context).inflate(R.layout.view_evluation_subject_report_item, null);

        final LinearLayout startLayout = (LinearLayout) view.findViewById(R.id.layout_undo);
        final LinearLayout reportLayout = (LinearLayout) view.findViewById(R.id.layout_finish);
        TextView startView = (TextView) view.findViewById(R.id.start);
        final ProgressBar mProgressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        mProgressBar.setVisibility(View.VISIBLE);
        CloudWebView mWebView = (CloudWebView) view.findViewById(R.id.cloud_web_view);

        mWebView.setJavaScriptEnabled(true).setWebListener(new CloudWebView.WebListener() {
            @Override
            public void onTimeout(CloudWebView view) {

            }

            @Override
            public void onError(CloudWebView view) {

            }
        }).setSupportZoom(false).setDefaultTextEncodingName("UTF-8");
        // Exposes this adapter's @JavascriptInterface methods, such as exportReport, to page
        // scripts as the object cloudApp.
        mWebView.addJavascriptInterface(this, "cloudApp");
        //设置 缓存模式
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 开启 DOM storage API 功能
        mWebView.getSettings().setDomStorageEnabled(true);
        // 启动viewwebview缓存
        mWebView.setDrawingCacheEnabled(true);
        // 为适配5.0以上版本加的一个属性
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an HTTPS report page load some HTTP resources instead of having all of them
            // blocked.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Mirrors page load progress and hides the bar once loading reaches 100.
        mWebView.setWebChromeClient(new CloudWebView.CloudWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
        mWebView.setWebViewClient(new CloudWebView.CloudWebViewClient() {
        });
        // Added before the branch below, so every entity gets a WebView and the indices stay
        // aligned.
        webviews.add(mWebView);
        final int finalI = i;
        SubjectReportEntity mSubjectReportEntity = mSubjectReportEntities.get(finalI);
        // A non-empty subject code means a report exists to load; a null or empty code shows the
        // start prompt.
        if (mSubjectReportEntity.getSubjectCode() != null && !mSubjectReportEntity.getSubjectCode().equals("")) {
            startLayout.setVisibility(View.GONE);
            reportLayout.setVisibility(View.VISIBLE);
            initUrl(mWebView, finalI);
        } else {
            startLayout.setVisibility(View.VISIBLE);
            reportLayout.setVisibility(View.GONE);
            initNoDoLayout(startView, finalI);
        }
        views.add(view);
    }

    private void initNoDoLayout(TextView startView, final int finalI) {
        startView.setText(context.getString(R.string.center_evaluation_start_subject_test, mSubjectReportEntities.get(finalI).getSubjectName()));
        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the localized math, Chinese and English names can start a test; any other
                // subject only shows a toast for 2000 ms.
                if (!mSubjectReportEntities.get(finalI).getSubjectName().equals(context.getString(R.string.subject_math)) && !mSubjectReportEntities.get(finalI).getSubjectName().equals(context.getString(R.string.subject_chinese)) && !mSubjectReportEntities.get(finalI).getSubjectName().equals(context.getString(R.string.subject_english))) {
                    CloudToast.create(context, context.getString(R.string.center_evaluation_select_subject_tip), 2000).show();
                } else {
                    EvaluationEntity evaluationEntity = mCallback.getEvaluation();
                    String subjectCode = getSubjectCode(evaluationEntity, finalI);
                    mCallback.setSubjectCode(subjectCode);
                    // Requires the context to be a FragmentActivity, because the current fragment
                    // is found by its TAG.
                    mCallback.showEvaluationKnowledgeTestFragment((EvaluationSubjectReportFragment) ((FragmentActivity) context)
                            .getSupportFragmentManager().findFragmentByTag(EvaluationSubjectReportFragment.TAG));
                }
            }
        });
    }

    /**
     * Signs the query parameters with Utils.sign over the map and appends the same values plus the
     * signature to the report URL; ts is the current time in milliseconds.
     */
    private void initUrl(final CloudWebView mWebView, final int finalI) {
        String subjectCode = mSubjectReportEntities.get(finalI).getSubjectCode();
        String type = "200";
        long currentTimes = System.currentTimeMillis();
        Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                .put("uid", Utils.emptyConverter(mCallback.getCurrentUserId()))
                .put("type", type)
                .put("eid", Utils.emptyConverter(mCallback.getEvaluation().id))
                .put("subject", Utils.emptyConverter(subjectCode))
                .put("ts", Utils.emptyConverter("" + currentTimes))
                .put("key", "YOUR_APP_KEY")
                .put("header", "false")
                .build();
        String sign = Utils.sign(maps);
        String url = Requests.getInstance().getServer(false) + "/app/page/report/evaluation?uid=" + mCallback.getCurrentUserId() +
                "&type=" + type + "&eid=" + mCallback.getEvaluation().id + "&subject=" + subjectCode + "&ts=" + currentTimes + "&key=" + "YOUR_APP_KEY"
                + "&header=false" + "&sign=" + sign;
        mWebView.loadUrlWithCookie(url);
    }

    /**
     * Page scripts call this on a WebView background thread, so the dialog, the capture and the
     * task start are posted to the UI handler.
     */
    @JavascriptInterface
    public void exportReport() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCloudPushDialog != null) {
                    mCloudPushDialog.cancel();
                }

                mCloudPushDialog = new CloudDialog(context, CloudDialog.ButtonStyle.PUSH_MESSAGE,
                        null, context.getString(R.string.center_evaluation_export_reporting), null, null);
                mCloudPushDialog.show();

                CloudWebView webView = webviews.get(mIndex);
                // Scrolls to the top so the capture starts at the top of the document.
                webView.scrollTo(0, 0);
                Bitmap bitmap = Utils.captureWebView(webView);
                if (mSavePictureTask != null) {
                    mSavePictureTask.cancel(true);
                }
                mSavePictureTask = new SavePictureTask();
                mSavePictureTask.execute(bitmap);
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; it stays in views and can be attached again later.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and re-create every page after
        // notifyDataSetChanged, so views rebuilt by initViews are shown.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages are prebuilt, so this only attaches the view at the given position.
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to a timestamp-named file under
     * Utils.getPictureReport(), adds it to the gallery, recycles the bitmap and returns the file
     * path.
     */
    private class SavePictureTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected String doInBackground(Bitmap... params) {
            Bitmap bitmap = params[0];
            String fileName = System.currentTimeMillis() + ".jpg";
            File file = new File(Utils.getPictureReport(), fileName);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } catch (IOException e) {
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                }
            }
            try {
                // Adds the saved image to the system image store under its file name.
                MediaStore.Images.Media.insertImage(context.getApplicationContext().getContentResolver(), file.getAbsolutePath(), fileName, null); //添加到媒体图库
            } catch (FileNotFoundException e) {
            }
            // Asks the media scanner to index the new file so gallery apps see it.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            context.getApplicationContext().sendBroadcast(mediaScanIntent);
            // The bitmap is used only for this save, so its memory is released here.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return file.getAbsolutePath();
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            // Runs on the UI thread after the save, so it can close the dialog and start the share
            // activity.
            if (mCloudPushDialog != null) {
                mCloudPushDialog.cancel();
            }
            mPicPath = path;
            systemSend();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mSavePictureTask = null;
        }
    }

    private void systemSend() {
        // Builds the share intent from the report titles, the student's name and the saved picture
        // path.
        final Intent intent = Utils.shareMsg(context.getString(R.string.tab_report), mCallback.getEvaluation().studentName, context.getString(R.string.center_evaluation_report), mPicPath);
        context.startActivity(intent);
    }

    /**
     * The caller must pass the selected page index so that exportReport captures the WebView on
     * screen.
     */
    public void setPosition(int position) {
        this.mIndex = position;
    }

    /**
     * Builds a two-digit code: the stage digit comes from the grade (1–6 gives 1, 7–10 gives 2,
     * anything else gives 3), followed by the subject digit (math 0, Chinese 4, English 6). For
     * example, grade "8" with English gives "26". A gradeNo that is not numeric makes parseInt
     * throw.
     */
    private String getSubjectCode(EvaluationEntity evaluationEntity, int finalI) {
        int grade = Integer.parseInt(evaluationEntity.gradeNo);
        int mChooseStage = 0;
        if (grade >= 1 && grade < 7) {
            mChooseStage = 1;
        } else if (grade >= 7 && grade <= 10) {
            mChooseStage = 2;
        } else {
            mChooseStage = 3;
        }
        int subject = 0;
        if (mSubjectReportEntities.get(finalI).getSubjectName().equals(context.getString(R.string.subject_math))) {
            subject = 0;
        } else if (mSubjectReportEntities.get(finalI).getSubjectName().equals(context.getString(R.string.subject_chinese))) {
            subject = 4;
        } else if (mSubjectReportEntities.get(finalI).getSubjectName().equals(context.getString(R.string.subject_english))) {
            subject = 6;
        }
        return String.valueOf(mChooseStage) + String.valueOf(subject);
    }
}
