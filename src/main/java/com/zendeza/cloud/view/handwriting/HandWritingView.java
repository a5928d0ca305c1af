/*
 * Hosts a handwriting editor: a white inner layout with an ImageView above a MyEditText, plus
 * drawing overlays created on demand and aligned to that layout, chosen by WritingMode between a
 * word pad (HandWritingPaintView) and a doodle view. A finished word's strokes in currentWord are
 * cropped and scaled to the text line height by fitWordToWidth, then inserted as an image span at
 * the cursor and recorded in data at the same position. setImageBitmap fits a background image to
 * the screen, and getBitmap paints the doodle layer onto it. While writing is disabled, touches
 * reach no child.
 */
package com.zendeza.cloud.view.handwriting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendeza.cloud.R;
import com.zendeza.cloud.util.ScreenUtils;
import com.zendeza.cloud.view.handwriting.data.HandWritingData;
import com.zendeza.cloud.view.handwriting.data.HandWritingWordData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class HandWritingView extends RelativeLayout {


    /**
     * Static, so shared by every instance; initViews overwrites lineHeight and lineGap with 33 and
     * 8 scaled by density and truncated, for example 66 and 16 at density 2.
     */
    public static float strokeWidth = 4f;
    public static float minStrokeWidth = 2.5f;
    public static int lineHeight = 50;
    public static float lineGap = 12f;
    public static int minWidth = 150;
    public static float paddingDp = 2.5f;

    public enum WritingMode {NONE, FINGER, DOODLE}

    /**
     * canInsertLine allows up to maxLineCount * 10 = 100 lines.
     */
    private final int maxLineCount = 10;
    private final String emptyText = "";
    private final int spaceChar = 32;
    private final int placeholderChar = 65532;

    private RelativeLayout.LayoutParams fullLayoutParams;
    private ImageView imageView;
    MyEditText editText;
    HandWritingPaintView fingerPaintView;
    private TuyaFingerPaintView doodleView;
    /**
     * Takes effect only when setWritingMode runs; setImageBitmap reapplies the current value.
     */
    private WritingMode writingMode = WritingMode.DOODLE;

    private Bitmap canvasBitmap;
    private Paint bitmapPaint;
    HandWritingCallback callback;
    /**
     * The word being written; insertWordImage stores it in data and replaces it with a fresh one
     * of type 0.
     */
    HandWritingWordData currentWord = new HandWritingWordData();


    private ArrayList<Bitmap> bitmapList = null;

    private HandWritingData data = null;
    int lastTextWidth;
    private boolean enableWriting = true;

    /**
     * Pixel padding, 1 until initViews computes it; fitBitmap subtracts it on both sides.
     */
    private int padding = 1;
    private Context context;

    /**
     * Each helper is given this view; scheduleUpdate posts message 2 to handler.
     */
    private Handler handler = new RefreshHandler(this);
    private Html.ImageGetter imageGetter = new TextImageGetter(this);
    private WordTouchListener fingerListener = new WordTouchListenerImpl(this);
    private FingerListener fingerPaintListener = new FingerListenerImpl(this);
    private DoodleListener doodleListener = new DoodleListenerImpl(this);

    /**
     * Sizes a background to the screen minus padding. Null or recycled input gives a blank white
     * bitmap of that size. A narrower bitmap is drawn unscaled, centered horizontally at the top,
     * onto a new white one at least that size: target 1070 by 2000 with an 800 by 600 input gives
     * 1070 by 2000 with destination left 135, right 935, bottom 600. A mutable bitmap at least as
     * wide is returned as is. Null context or a zero target side gives 200 by 200, not erased.
     */
    private Bitmap fitBitmap(Bitmap bitmap) {
        Bitmap result;
        if (context != null) {
            int width = ScreenUtils.getScreenWidth(context) - padding * 2;
            int height = ScreenUtils.getScreenHeight(context) - padding * 2;

            if (width != 0 && height != 0) {
                if (bitmap == null || bitmap.isRecycled()) {
                    result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    result.eraseColor(Color.WHITE);
                    return result;
                }
                if (!bitmap.isMutable()) {
                    if (bitmap.getWidth() < width) {
                        if (bitmap.getHeight() > height) {
                            result = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        } else {
                            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        }
                        result.eraseColor(Color.WHITE);
                        int left = (result.getWidth() - bitmap.getWidth()) / 2;
                        int top = 0;
                        int right = left + bitmap.getWidth();
                        int bottom = top + bitmap.getHeight();
                        Rect dstRect = new Rect(left, top, right, bottom);
                        Canvas finalCanvas = new Canvas(result);
                        finalCanvas.drawBitmap(bitmap, null, dstRect, bitmapPaint);
                    } else {
                        // An immutable bitmap at least as wide is round-tripped through JPEG at
                        // quality 100 and copied, giving a mutable ARGB_8888 version of the same
                        // size.
                        byte[] bmpData = null;
                        try {
                            try {
                                // Compress the bitmap.
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                                bmpData = byteArrayOutputStream.toByteArray();
                                result = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length).copy(Bitmap.Config.ARGB_8888, true);

                            } catch (OutOfMemoryError e) {
                                // bmpData is set only if compression finished, so the retry
                                // decodes those bytes at half width and height; an out-of-memory
                                // error before that leaves null.
                                if (bmpData != null) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inSampleSize = 2;
                                    result = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length, options).copy(Bitmap.Config.ARGB_8888, true);
                                } else {
                                    result = null;
                                }
                            }
                        } catch (Throwable e) {
                            // any failure while re-decoding leaves no bitmap
                            result = null;
                        }
                    }
                } else {
                    result = bitmap;
                    if (bitmap.getWidth() < width) {
                        if (bitmap.getHeight() > height) {
                            result = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        } else {
                            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        }
                        result.eraseColor(Color.WHITE);
                        int left = (result.getWidth() - bitmap.getWidth()) / 2;
                        int top = 0;
                        int right = left + bitmap.getWidth();
                        int bottom = top + bitmap.getHeight();
                        Rect dstRect = new Rect(left, top, right, bottom);
                        Canvas finalCanvas = new Canvas(result);
                        finalCanvas.drawBitmap(bitmap, null, dstRect, bitmapPaint);

                    } else if (bitmap.getWidth() < width) {
                        result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        result.eraseColor(Color.WHITE);
                    }
                }
            } else {
                result = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            }
        } else {
            result = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        }
        return result;
    }

    /**
     * Needs at least one x,y pair. After moveTo to the first pair, groups of four floats are read
     * as control point then end point while more than six remain, and the last pair is joined by a
     * straight line. Example: 10 floats (5 points) give moveTo p0, quadTo with control p0 and end
     * p1, then lineTo p4, so p2 and p3 are skipped. ratio scales every coordinate.
     */
    private void drawSmoothPath(Path path, float[] xys, final float ratio) {
        path.moveTo(xys[0] * ratio, xys[1] * ratio);
        int i = 0;
        for (i = 0; i < xys.length - 6; i += 4) {
            path.quadTo(xys[i] * ratio, xys[i + 1] * ratio, xys[i + 2] * ratio, xys[i + 3] * ratio);
        }
        path.lineTo(xys[xys.length - 2] * ratio, xys[xys.length - 1] * ratio);
    }

    private void initViews() {
        lineHeight = (int)(33 * getResources().getDisplayMetrics().density);
        lineGap = (int)(8 * getResources().getDisplayMetrics().density);

        // Rounds dp to pixels: 2.5 at density 2 gives 5.5, truncated to 5.
        padding = (int) (paddingDp * getResources().getDisplayMetrics().density + 0.5);
        setPadding(padding, padding, padding, padding);

        // Background rows are lineHeight high and minWidth wide.
        data = new HandWritingData();
        data.setBgHeight(lineHeight);
        data.setBgWidth(minWidth);

        //outer layout, parent is HandWritingView
        LayoutParams outerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        RelativeLayout innerRelativeLayout = new RelativeLayout(getContext());
        innerRelativeLayout.setBackgroundColor(Color.WHITE);
        innerRelativeLayout.setId(R.id.relative_layout);

        //inner view, parent is innerRelativeLayout
        LayoutParams imageLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        imageView.setId(R.id.image_view);
        innerRelativeLayout.addView(imageView, imageLayoutParams);

        LayoutParams editTextLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        //below the imageView
        editTextLayoutParams.addRule(RelativeLayout.BELOW, R.id.image_view);
        editText = new MyEditText(getContext());
        // The line spacing set next uses multiplier 0, so every text line is exactly lineHeight +
        // lineGap pixels high, 82 at density 2.
        editText.setTextSize(20 * getResources().getDisplayMetrics().density);
        //line spacing
        editText.setLineSpacing(lineHeight + lineGap, 0);
        editText.setMaxLines(100);
        editText.setId(R.id.my_edit_text);
        innerRelativeLayout.addView(editText, editTextLayoutParams);
        addView(innerRelativeLayout, outerLayoutParams);


        //After Adding views in HandWritingView, we adds fullLayoutParams field: layout parameters on the paint views
        fullLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Aligning all four edges to the inner layout makes each overlay cover exactly the image
        // and text area; the same params object serves both overlays.
        fullLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.relative_layout);
        fullLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.relative_layout);
        fullLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.relative_layout);
        fullLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.relative_layout);

        // Used for scaled bitmap drawing in fitBitmap and getBitmap.
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
    }


    //insert the word image into editText
    @SuppressWarnings("deprecation")
    final void insertWordImage() {
        // fitWordToWidth rescales currentWord in place; if it returns 0 nothing is inserted, yet
        // the word is still replaced, so its strokes are dropped. The span comes from imageGetter
        // for the img tag and goes in at the cursor, the word is added to wordsData at that same
        // character offset, and the cursor moves one position past it.
        if (fingerPaintView.hasStrokes() && canInsertLine()) {
            lastTextWidth = fitWordToWidth();
            if (lastTextWidth > 0) {
                Spanned spanned = Html.fromHtml("<img src=''/>", imageGetter, null);
                if (spanned != null) {
                    int cursorPos = editText.getSelectionStart();
                    editText.getEditableText().insert(cursorPos, spanned);
                    currentWord.setTextWidth(lastTextWidth);
                    data.getWordsData().add(cursorPos, currentWord);
                    editText.setSelection(cursorPos + 1);
                }
            }
            currentWord = new HandWritingWordData();
            currentWord.setType(0);
        }
    }

    final void clearFingerPaint() {
        if (fingerPaintView != null) {
            // Clears only the pad; currentWord keeps its paths.
            fingerPaintView.reset();
            fingerPaintView.invalidate();
        }
    }

    final void setPathOfSingleText(Path path) {
        // Rebuilds from currentWord at ratio 1, so after fitWordToWidth the path is already in
        // line-height-scaled coordinates.
        path.reset();
        int pathCount = currentWord.getPathList().size();
        for (int i = 0; i < pathCount; i++) {
            float[] xys = currentWord.getPathList().get(i);
            drawSmoothPath(path, xys, 1);
        }
    }

    /**
     * Overlays are created on first use and added once with fullLayoutParams, above the inner
     * layout. FINGER shows pad and text, DOODLE shows the doodle view and hides text, and any
     * other mode hides all three, leaving only the image. Listeners are set again on each call.
     */
    public void setWritingMode(WritingMode mode) {
        writingMode = mode;
        if (writingMode == WritingMode.FINGER) {
            if (doodleView != null) {
                doodleView.setVisibility(GONE);
            }
            if (fingerPaintView == null) {
                fingerPaintView = new HandWritingPaintView(getContext());
                addView(fingerPaintView, fullLayoutParams);
            }
            fingerPaintView.setVisibility(VISIBLE);
            fingerPaintView.setEnabled(true);
            fingerPaintView.setListener(fingerPaintListener);
            fingerPaintView.setOnTouchEventLitsener(fingerListener);
            if (editText != null) {
                editText.setVisibility(VISIBLE);
            }
        } else if (writingMode == WritingMode.DOODLE) {
            if (fingerPaintView != null) {
                fingerPaintView.setVisibility(GONE);
            }
            if (doodleView == null) {
                doodleView = new TuyaFingerPaintView(getContext());
                addView(doodleView, fullLayoutParams);
            }
            if (editText != null) {
                editText.setVisibility(GONE);
            }
            doodleView.setVisibility(VISIBLE);
            doodleView.setListener(doodleListener);
            doodleView.setEnabled(true);
        } else {
            if (doodleView != null) {
                doodleView.setVisibility(GONE);
            }
            if (fingerPaintView != null) {
                fingerPaintView.setVisibility(GONE);
            }
            if (editText != null) {
                editText.setVisibility(GONE);
            }
        }
        this.invalidate();
    }

    public boolean isWritingEnabled() {
        return enableWriting;
    }

    protected void scheduleUpdate() {
        // Removing pending message 2 first makes rapid calls collapse into one message, delivered
        // 380 ms after the last call.
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 380);
    }

    /**
     * Crops currentWord's strokes to the pad's drawn bounds plus 1 px sideways and 4 px
     * vertically, scales the crop height to lineHeight, and returns the resulting image width.
     * Example with pad height 1000 and lineHeight 66: bounds 100,200 to 160,240 give xOff 99, yOff
     * 196, width 62, height 48; the minimum-size step moves yOff to 175 and height to 150; ratio
     * is 0.44; width is (int)(27.28 + 16) = 43.
     */
    protected int fitWordToWidth() {
        int newWidth = 0;
        if (currentWord.getType() == 0) {
            int xOff = (int) fingerPaintView.getDrawLeft() -1;
            int yOff = (int) fingerPaintView.getDrawTop() - 4;
            int bottom = (int) fingerPaintView.getDrawBottom() + 4;
            int right = (int) fingerPaintView.getDrawRight() +1;
            int drawWidth = right - xOff;
            int drawHeight = bottom - yOff;

            // Also catches a pad with no accepted points, whose empty bounds give a negative
            // width.
            if (drawHeight <= 1 || drawWidth <= 1) {
                return 0;
            }

            float border = strokeWidth * 2;

            //make minimal height/width
            if (drawHeight < minWidth && drawWidth < minWidth) {
                // The added height is split by the free space above the stroke over all free space
                // above and below it, keeping the word's vertical position; in the example 102 *
                // 196 / 952 = 21.
                yOff -= (float) (minWidth - drawHeight) * yOff / (fingerPaintView.getHeight() - bottom + yOff);
                drawHeight = minWidth;
            }
            if (drawHeight < drawWidth) {
                // Same proportional split, here growing a wide crop until it is square.
                yOff -= (float) (drawWidth - drawHeight) * yOff / (fingerPaintView.getHeight() - bottom + yOff);
                drawHeight = drawWidth;
            }

            float ratio = ((float) lineHeight) / drawHeight;
            // border is twice strokeWidth, 8, counted on both sides of the width but only shifted
            // into x below.
            newWidth = (int) (drawWidth * ratio + (border * 2));

            if (newWidth <= 0) {
                return newWidth;
            }

            // Arrays are changed in place, so a second call would transform them again; x gets the
            // left border, y gets none.
            int pathCount = currentWord.getPathList().size();
            for (int i = 0; i < pathCount; i++) {
                float[] xys = currentWord.getPathList().get(i);
                int pointCount = xys.length;
                for (int j = 0; j < pointCount; j = j + 2) {
                    xys[j] -= xOff;
                    xys[j + 1] -= yOff;
                    xys[j] *= ratio;
                    xys[j + 1] *= ratio;
                    xys[j] += border;
                }
            }
        }

        return newWidth;
    }

    protected boolean canInsertLine() {
        // True only while the text has fewer than 100 lines.
        return editText != null && editText.getLineCount() < maxLineCount * 10;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When disabled, touches are not dispatched at all, so no child sees them; when enabled,
        // ancestors are asked not to intercept.
        requestDisallowInterceptTouchEvent(enableWriting);
        return enableWriting ? super.dispatchTouchEvent(ev) : false;
    }

    public void pauseDoodle(){
        // Only a visible doodle view is paused or resumed.
        if(doodleView != null && doodleView.getVisibility() == View.VISIBLE){
            doodleView.pause();
        }
    }

    public void resumeDoodle(){
        if(doodleView != null && doodleView.getVisibility() == View.VISIBLE){
            doodleView.resume();
        }
    }

    public void clearAll(){
        if (editText != null) {
            // Clears text and drawings; data and currentWord are left as they are.
            editText.setText(emptyText);
        }
        if (fingerPaintView != null) {
            fingerPaintView.reset();
            fingerPaintView.invalidate();
        }
        if (doodleView != null) {
            doodleView.clear();
            doodleView.invalidate();

        }
    }

    /**
     * Draws the doodle bitmap stretched over the whole background into canvasBitmap itself, so the
     * result persists and repeated calls draw it again. Returns null unless the background exists,
     * is not recycled and is mutable.
     */
    public Bitmap getBitmap() {
        if (canvasBitmap == null || canvasBitmap.isRecycled() || !canvasBitmap.isMutable()) {
            return null;
        }
        Canvas finalCanvas = new Canvas(canvasBitmap);
        Rect dstRect = new Rect(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight());
        if (doodleView != null) {
            Bitmap tuyaBitmap = doodleView.getBitmap();
            if (tuyaBitmap != null && !tuyaBitmap.isRecycled()) {
                finalCanvas.drawBitmap(tuyaBitmap, null, dstRect, bitmapPaint);
            }
        }
        return canvasBitmap;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public HandWritingView(Context context) {
        super(context);
        // Context is stored before initViews; fitBitmap reads screen size through it later.
        this.context = context;
        initViews();
    }

    public HandWritingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public HandWritingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    public void setEnableWriting(boolean enableWriting) {
        this.enableWriting = enableWriting;
    }

    public void setHandWritingCallback(HandWritingCallback callback) {
        this.callback = callback;
    }

    /**
     * Reapplies the mode first so overlays exist; text and drawings are cleared only when the
     * fitted bitmap is usable, otherwise the old image stays shown while canvasBitmap has already
     * been replaced.
     */
    public void setImageBitmap(Bitmap bitmap) {
        setWritingMode(writingMode);
        canvasBitmap = fitBitmap(bitmap);
        if (canvasBitmap != null && !canvasBitmap.isRecycled() && imageView != null) {
            clearAll();
            imageView.setImageBitmap(canvasBitmap);
        }
    }

}
