/*
 * A layout that shows one bitmap in a full-size child ImageView, first turning an immutable bitmap
 * into a mutable ARGB_8888 copy. The copy is made by a PNG round-trip, and decoding is retried at
 * lower resolution whenever memory runs out. Every gesture callback returns false or does nothing,
 * so this view consumes no gestures.
 */
package com.zendeza.cloud.view.handwriting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;

/**
 * 带书写功能的图片
 */
public class ImageEditView extends RelativeLayout implements GestureDetector.OnGestureListener {
	public static final String TAG = ImageEditView.class.getSimpleName();
	
	private ImageView imageView;
	// 绘制的画笔
    private Paint paint = null;
    
    protected Bitmap bitmap;

	public ImageEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ImageEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		// A ViewGroup skips onDraw by default, so this flag is what lets the transparent clear in
		// onDraw run.
		setWillNotDraw(false);
		LayoutParams lp1 = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

		imageView = new ImageView(getContext());
		// With MATRIX scaling and no matrix set, the bitmap is drawn at its own pixel size from
		// the top-left corner.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setAdjustViewBounds(true);
		addView(imageView, lp1);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// CLEAR mode ignores the colour and wipes this view's canvas to transparent before the
		// child ImageView draws.
		canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
		super.onDraw(canvas);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void setBitmap(Bitmap src) {
		if (src == null || src.isRecycled()) {
			return;
		}
		if(!src.isMutable()) {
			// 不可变的位图需转成可变副本，内存不足时逐步降低采样率
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			src.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] bytes = baos.toByteArray();
			// The caller's bitmap is recycled here, so the caller must not use it after passing it
			// in.
			src.recycle();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (true) {
				try {
					if(bytes != null) {
						bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options).copy(Bitmap.Config.ARGB_8888, true);
					} else {
						bitmap = null;
					}
					break;
				} catch (OutOfMemoryError e) {
					// Each failed decode doubles the sample size, 1 → 2 → 4, so each retry halves
					// width and height and keeps a quarter of the pixels.
					options.inSampleSize *= 2;
				}
			}
		} else {
			bitmap = src;
		}
		imageView.setImageBitmap(bitmap);
	}
	
}
