/*
 * Shows one paper in a WebView under a tag line and title, tracks whether the current user has
 * saved it locally, and exports the rendered page. When the view is created, a loader checks the
 * local content provider for a saved copy. Its completion sets the favorite state, fills the
 * header and then loads the signed preview page. JavaScript in the page calls back through the
 * "zytApp" bridge to open a question detail, and back presses return to the preview. The collect
 * button toggles between a save task and a delete task, and the floating button exports the page
 * as a PDF or image.
 */
package com.zendeza.cloud.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ycl.volley.Request;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Paper;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.provider.CloudContact;
import com.zendeza.cloud.ui.adapters.PaperFavoriteAdapter;
import com.zendeza.cloud.util.PaperUtils;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.PaperExportDialog;
import com.zendeza.cloud.widgets.VerticalImageSpan;
import com.zendeza.common.BaseFragment;
import com.zendeza.common.content.TrackAsyncTask;
import com.zendeza.common.util.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PaperDetailFragment extends BaseFragment implements Loader.OnLoadCompleteListener<PaperDetailFragment.ContentLoadResult>, View.OnClickListener {
    /**
     * Cached 20dp divider image drawn between tag parts; getDivider rebuilds it only when it is
     * null or recycled.
     */
    private Bitmap mDividerBitmap;

    public CloudWebView content;


    public TextView tvTag;
    public TextView tvTitle;


    public ViewGroup layCollect;
    public ImageView impCollect;

    /**
     * Set in onAttach from the host activity; every load, sign and save step reads the paper, user
     * and credentials from here.
     */
    private PaperDetailCallback mCallback;
    private ContentLoader mContentLoader;
    private ContentSaveTask mSaveTask;
    private ContentDeleteTask mDeleteTask;


    private View mImgFloatingView;

    private View mLayCollectView;

    public ContentView mContentView;
    /**
     * True while the WebView shows a question detail instead of the preview, so back returns to
     * the preview instead of leaving.
     */
    private boolean isShowingDetail;
    /**
     * Drives the collect icon and decides whether onCollect saves or deletes; set by the loader
     * result and by the two tasks' onSuccess.
     */
    private boolean isFavorite;
    private Request request;

    /**
     * Export path run from the dialog's confirm. On KitKat and later it writes a one-page PDF and
     * opens it in a viewer; on older versions it shares a bitmap snapshot.
     */
    private Runnable mSendPDFRunnable = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                PrintAttributes attributes = new PrintAttributes.Builder()
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                        .setResolution(new PrintAttributes.Resolution("test", "print", 300, 300))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();
                // Scrolls to the top so the capture starts at the page origin.
                content.scrollTo(0, 0);
                Picture picture = content.capturePicture();
                PrintedPdfDocument pdfDocument = new PrintedPdfDocument(getActivityContext(), attributes);
                // The page is sized to the captured picture, not to the letter size in the
                // attributes, so the whole document fits on one page. Example: a 1080 by 9000
                // picture gives a single 1080 by 9000 page.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(picture.getWidth(), picture.getHeight(), 1).create();
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                picture.draw(page.getCanvas());
                pdfDocument.finishPage(page);
                // Reuses one fixed file in the paper directory, so each export overwrites the
                // previous one.
                File file = new File(Utils.getPaperDir(), "temp.pdf");
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    pdfDocument.writeTo(fileOutputStream);
                    pdfDocument.close();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs even if writing failed, and the viewer then gets whatever the file holds.
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf"));

            } else {
                // Older platforms: share a JPEG snapshot of the page instead
                Picture snapShot = content.capturePicture();
                // ARGB_8888 uses four bytes per pixel, so a tall page makes a large bitmap. For
                // example, 1080 by 9000 is about 39 MB.
                Bitmap bmp = Bitmap.createBitmap(snapShot.getWidth(), snapShot
                        .getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                snapShot.draw(canvas);
                File file = new File(Utils.getPaperDir(), "temp.pdf");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // Quality 100 keeps the JPEG at maximum quality; errors are swallowed and
                    // sharing still proceeds.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                } catch (IOException e) {
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                    }
                }
                Intent intent = Utils.shareMsg("test", TAG, "test", file.getAbsolutePath());
                getActivityContext().startActivity(intent);
            }
        }
    };


    /**
     * Contract the host activity must implement; onAttach rejects any other activity.
     */
    public interface PaperDetailCallback {
        Paper getPaper();

        void setNeedRefresh(boolean needRefresh);

        String getZytUserId();

        String getZytToken();

        String getZytMobile();

        User getCurrentUser();
    }

    public static PaperDetailFragment newInstance() {
        PaperDetailFragment fragment = new PaperDetailFragment();
        return fragment;
    }

    public PaperDetailFragment() {
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked here so a wrong host fails fast, before any view or loader uses mCallback.
        if (activity instanceof PaperDetailCallback) {
            mCallback = (PaperDetailCallback) activity;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Android requires this before any WebView is created so that capturePicture
                // renders the whole document rather than only the visible part. It therefore runs
                // here, before the layout is inflated.
                WebView.enableSlowWholeDocumentDraw();
            }
        } else {
            throw new IllegalArgumentException(
                    "Activity use " + TAG + " should implements PaperDetailCallback");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paper_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvTag = findView(R.id.tvTag);
        tvTitle = findView(R.id.tvTitle);


        layCollect = findView(R.id.layCollect);
        impCollect = findView(R.id.impCollect);
        // The collect icon starts hidden; initView also hides its container and the floating
        // export button.
        impCollect.setVisibility(View.GONE);
        content = findView(R.id.content_content);
        mContentView = findView(R.id.content_container);
        mImgFloatingView = findView(R.id.imgFloating);
        mImgFloatingView.setOnClickListener(this);

        mLayCollectView = findView(R.id.layCollect);
        mLayCollectView.setOnClickListener(this);
        initView(view);
        // The loader belongs to this fragment, not to a LoaderManager, so it is registered and
        // started by hand, and onLoadComplete gets the result.
        mContentLoader = new ContentLoader(getActivityContext());
        mContentLoader.registerListener(CONTENT_LOADER_ID, this);
        mContentView.setContentListener(new ContentView.ContentListener() {
            @Override
            public void onErrorClick(View error) {
                // Retrying after an error reloads only the preview URL, not the local favorite
                // lookup.
                loadData();
            }
        });
        content.setWebChromeClient(new WebViewChromeClient());
        content.setWebViewClient(new CloudWebView.CloudWebViewClient() {

        });
        content.getSettings().setJavaScriptEnabled(true);
        // Exposes the @JavascriptInterface methods of this fragment to page script as "zytApp".
        content.addJavascriptInterface(this, "zytApp");
        // Starts the loader, whose completion fills the header and loads the preview, so the
        // WebView stays empty until the local query finishes.
        reloadContent();

    }

    /**
     * Called by page script with a question id. WebView runs bridge methods off the main thread,
     * so the UI work is posted to mHandler. Only the question id is URL-encoded; the other query
     * values are appended as they are.
     */
    @JavascriptInterface
    public void questionDetail(String hint) {
        final Map<String, String> params = new HashMap<String, String>();
        final Paper paper = mCallback.getPaper();
        String uid = mCallback.getZytUserId();
        String token = mCallback.getZytToken();
        String subject = paper.subject;
        params.put("qid", hint);
        params.put("subject", subject);
        params.put("uid", uid);
        params.put("token", token);
        // The signature covers the same four values as the query string, so the two must be
        // changed together.
        String sign = Utils.sign(params, token, mCallback.getZytMobile());
        final String url = "https://www.papers.example/app_tk/exam/question" + "?qid=" + Uri.encode(hint) + "&subject=" + subject + "&uid=" + uid + "&token=" + token + "&sign=" + sign;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showLoadingView();
                content.loadUrlWithCookie(url);
                // Set after the load starts so the next back press reloads the preview instead of
                // leaving the fragment.
                isShowingDetail = true;
            }
        });

    }

    @Override
    public boolean onFragmentBackPressed() {
        // Returns true to consume the back press when it only leaves the detail view.
        boolean result;
        if (isShowingDetail) {
            result = true;
            loadData();
            isShowingDetail = false;
        } else {
            result = super.onFragmentBackPressed();
        }
        return result;
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Cancels any pending network request when the fragment pauses.
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void onDestroy() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        // Cancels the background tasks so their onSuccess does not touch views after destruction.
        if (mSaveTask != null) {
            mSaveTask.cancel(true);
            mSaveTask = null;
        }
        if (mDeleteTask != null) {
            mDeleteTask.cancel(true);
            mDeleteTask = null;
        }
        super.onDestroy();
    }

    /**
     * Resets the icon to "not collected" until the loader reports a saved copy.
     */
    private void reloadContent() {
        mContentLoader.forceLoad();
        isFavorite = false;
        updateCollectImg();
        isFavorite = false;
    }

    /**
     * Saves the paper as a favorite of the current user by stamping the time and user id, then
     * writing it to the content provider.
     */
    class ContentSaveTask extends TrackAsyncTask<Object, Void, Boolean> {
        String url;
        boolean opResult;

        @Override
        protected void onSuccess(Boolean aBoolean) {
            super.onSuccess(aBoolean);
            CloudToast.create(getActivity(), getString(R.string.collection_ok), Toast.LENGTH_LONG).show();
            isFavorite = true;
            updateCollectImg();
            mSaveTask = null;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Needs exactly one Paper argument; otherwise nothing is written and null is returned.
            if (params != null && params.length == 1) {
                Paper paperData = (Paper) params[0];
                paperData.setFavoriteTime(System.currentTimeMillis());
                User user = mCallback.getCurrentUser();
                String uid = String.valueOf(user.mId);
                paperData.setFavoriteUser(uid);
                //if the record already exist ,then delete them first
                String where = "id=? AND user_id=? ";
                // Deleting first keeps at most one row per paper id and user, so saving twice
                // replaces the row instead of duplicating it.
                getActivityContext().getContentResolver().delete(CloudContact.Paper.CONTENT_URI, where, new String[]{paperData.id, uid});
                getActivityContext().getContentResolver().insert(CloudContact.Paper.CONTENT_URI, paperData.contentValues());
                return true;
            }
            return null;
        }
    }

    /**
     * Removes the current user's saved row for this paper; the same id and user filter as the save
     * task.
     */
    class ContentDeleteTask extends TrackAsyncTask<Object, Void, Boolean> {

        @Override
        protected void onSuccess(Boolean aBoolean) {
            super.onSuccess(aBoolean);
            CloudToast.create(getActivity(), getString(R.string.cancel_collection_ok), Toast.LENGTH_LONG).show();
            isFavorite = false;
            updateCollectImg();
            mDeleteTask = null;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            if (params != null && params.length == 1) {
                Paper paperData = (Paper) params[0];
                User user = mCallback.getCurrentUser();
                String uid = String.valueOf(user.mId);
                String where = "id=? AND user_id=? ";
                getActivityContext().getContentResolver().delete(CloudContact.Paper.CONTENT_URI, where, new String[]{paperData.id, uid});
                return true;
            }
            return null;
        }
    }


    /**
     * The icon reflects only the isFavorite field, so callers must set that field before calling
     * this.
     */
    private void updateCollectImg() {
        if (isFavorite) {
            impCollect.setImageResource(R.drawable.paper_collected);
        } else {
            impCollect.setImageResource(R.drawable.paper_collect);
        }
    }

    private void initView(View view) {
        if (content != null) {
            content.setFocusableInTouchMode(true);
            content.requestFocus();
            // Consumes the back key on key-up only when this fragment handles it, such as leaving
            // a question detail, or the activity does.
            content.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK &&
                            (onFragmentBackPressed() || onActivityBackPressed());
                }
            });
        }
        mImgFloatingView.setVisibility(View.GONE);
        mLayCollectView.setVisibility(View.GONE);
    }

    /**
     * Null is ignored, leaving the header as it was.
     */
    private void showPaper(Paper paperData) {
        if (paperData != null) {
            tvTag.setText(getSpanString(getDivider(getActivityContext()), paperData));
            tvTitle.setText(paperData.title);
        }
    }

    /**
     * The export runs only after the user confirms the dialog, and it runs on the calling thread.
     */
    public void onFloatingClick() {
        PaperExportDialog dialog = PaperExportDialog.newInstance();
        dialog.show(getActivity().getFragmentManager(), PaperExportDialog.class.getSimpleName());
        dialog.setOnDialogListener(new PaperExportDialog.OnDialogListener() {
            @Override
            public void onConfirm() {
                mSendPDFRunnable.run();
            }
        });
    }

    /**
     * Builds an ACTION_SEND chooser payload with a PDF MIME type and the given file or content Uri
     * as the stream.
     */
    private void shareDocument(Uri uri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Here is a PDF from PdfSend");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(shareIntent);
    }


    public void showLoadingView() {
        mContentView.showLoadingView();
    }

    /**
     * Loads the signed preview page for the current paper. The map goes into Utils.sign and the
     * query string is built separately, so any parameter change must be made in both.
     */
    private void loadData() {
        Paper paperData = mCallback.getPaper();
        String uid = mCallback.getZytUserId();
        String id = paperData.id;
        String subject = paperData.subject;
        Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                .put("uid", Utils.emptyConverter(uid))
                .put("id", Utils.emptyConverter(id))
                .put("subject", Utils.emptyConverter(String.valueOf(subject)))
                .put("showAnswer", String.valueOf(false))
                .put("token", mCallback.getZytToken())
                .put("key", "android").build();
        final String token = mCallback.getZytToken();
        String sign = Utils.sign(maps, token, mCallback.getZytMobile());
        String url = "https://www.papers.example/app_tk/exam/preview" +
                "?uid=" + uid +
                "&id=" + id +
                "&subject=" + subject +
                "&showAnswer=" + false +
                "&key=android" +
                "&token=" + token +
                "&sign=" + sign;
        content.loadUrlWithCookie(url);
        // The loading view is replaced when WebViewChromeClient sees progress reach 100.
        showLoadingView();
    }


    /**
     * Runs on a background thread and looks up the current user's saved copy of the current paper.
     * A null or empty paper id skips the query and gives an empty result.
     */
    class ContentLoader extends AsyncTaskLoader<ContentLoadResult> {

        public ContentLoader(Context context) {
            super(context);
        }

        @Override
        public ContentLoadResult loadInBackground() {
            User user = mCallback.getCurrentUser();
            String paperId = mCallback.getPaper().id;
            ContentLoadResult loadResult = new ContentLoadResult();
            Cursor cursor;
            if (!TextUtils.isEmpty(paperId)) {
                String where = "id=? AND user_id=? ";
                cursor = getContext().getContentResolver().query(CloudContact.Paper.CONTENT_URI, null,
                        where, new String[]{paperId, String.valueOf(user.mId)},
                        BaseColumns._ID + " DESC limit 1");
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            loadResult.paper = new Paper(cursor);
                        }
                    }
                    cursor.close();
                }
            }
            return loadResult;
        }
    }

    /**
     * Holds the saved paper if one was found; null means this user has not saved it.
     */
    static class ContentLoadResult {
        Paper paper;
    }

    @Override
    public void onLoadComplete(Loader<ContentLoadResult> loader, ContentLoadResult data) {
        // A found row both fills the header from the stored copy and marks the paper as a
        // favorite. Otherwise the header uses the paper from the callback.
        if (loader.getId() == CONTENT_LOADER_ID) {
            if (data.paper != null) {
                showPaper(data.paper);
                isFavorite = true;
            } else {
                isFavorite = false;
                showPaper(mCallback.getPaper());
            }
            updateCollectImg();
        }
        // Runs for every completed load, so the preview always loads after the favorite state is
        // known.
        loadData();
    }

    public static final String TAG = PaperDetailFragment.class.getSimpleName();
    public static final int CONTENT_LOADER_ID = 0;


    @Override
    public void onClick(View v) {
        if (v == mImgFloatingView) {
            onFloatingClick();
        } else if (v == mLayCollectView) {
            onCollect();
        }
    }

    public void onCollect() {
        // Cancels any running task first so a fast double tap cannot leave a save and a delete
        // racing.
        if (mSaveTask != null) {
            mSaveTask.cancel(true);
        }

        if (mDeleteTask != null) {
            mDeleteTask.cancel(true);
        }
        Paper paperData = mCallback.getPaper();
        // The action is chosen from the current state: saved papers are deleted and unsaved ones
        // are saved. Each task's onSuccess flips the state and the icon.
        if (isFavorite) {
            mDeleteTask = new ContentDeleteTask();
            mDeleteTask.executeParallel(paperData);
        } else {
            mSaveTask = new ContentSaveTask();
            mSaveTask.executeParallel(paperData);
        }
    }

    /**
     * Builds "year | term | area | grade", with the divider image placed before each part except
     * the year. Returns an empty builder if there is no bitmap.
     */
    private SpannableStringBuilder getSpanString(Bitmap bitmap, Paper paper) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        if (bitmap != null) {
            Drawable drawable = new BitmapDrawable(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            spannableStringBuilder.append(buildSpannableString(paper.year, null));
            spannableStringBuilder.append(buildSpannableString(PaperUtils.parseTerm(getActivityContext(), paper.term), drawable));
            spannableStringBuilder.append(buildSpannableString(paper.area, drawable));
            spannableStringBuilder.append(buildSpannableString(PaperUtils.parseGrade(getActivityContext(), paper.grade), drawable));
        }
        return spannableStringBuilder;
    }

    private SpannableString buildSpannableString(String text, Drawable drawable) {
        SpannableString spanText;
        // Empty or null parts give an empty string, so a missing area drops both its text and its
        // divider.
        if (!TextUtils.isEmpty(text)) {
            String leftSpace = "";
            if (drawable != null) {
                // The added leading space is the character the image span replaces. For example,
                // "Beijing" becomes " Beijing" with the divider drawn over index 0.
                leftSpace = " ";
            }
            spanText = new SpannableString(leftSpace + text);
            if (drawable != null) {
                spanText.setSpan(new VerticalImageSpan(drawable), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } else {
            spanText = new SpannableString("");
        }
        return spanText;
    }

    private Bitmap getDivider(Context context) {
        if (context != null) {
            // Rebuilt only when missing or recycled. A null context returns whatever is cached,
            // which may be null, and getSpanString then yields empty text.
            if (mDividerBitmap == null || mDividerBitmap.isRecycled()) {
                mDividerBitmap = Bitmap.createBitmap(Dp2Px(context, 20), Dp2Px(context, 20),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mDividerBitmap);
                mDividerBitmap.eraseColor(Color.WHITE);
                Paint paint = new Paint();
                paint.setColor(PaperFavoriteAdapter.DEFAULT_DIVIDER_COLOR);
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(Dp2Px(context, 2));
                // Draws a vertical line down the center of a white square. For example, at density
                // 2.0 the square is 40 px and the line is drawn at x = 20 with a 4 px stroke.
                canvas.drawLine(mDividerBitmap.getWidth() / 2, 0, mDividerBitmap.getWidth() / 2, mDividerBitmap.getHeight(), paint);
            }
        }
        return mDividerBitmap;
    }

    public int Dp2Px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 20dp at density
        // 1.5 gives 30.5, which becomes 30, and 2dp at density 1.75 gives 4.0, which becomes 4.
        return (int) (scale * dp + 0.5);
    }

    class WebViewChromeClient extends CloudWebView.CloudWebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Swaps the loading view for the content once the page reports full progress; this
            // applies to both the preview and question pages.
            if (newProgress >= 100) {
                mContentView.showContentView();
            }
        }
    }
}
