/*
 * An ImageView that scales its drawable uniformly to cover the whole view from the top-left
 * corner, cropping whatever extends past the right or bottom edge.
 */
package com.zendeza.cloud.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {

	private Matrix mMatrix;

	public ScaleImageView(Context context) {
		super(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

	public void setScaleType(ScaleType scaleType) {
		// Only MATRIX is accepted because onDraw positions the image solely through the image
		// matrix; any other value throws.
		if (scaleType != ScaleType.MATRIX) {
			throw new IllegalArgumentException("scaleType must be matrix");
		} else {
			super.setScaleType(ScaleType.MATRIX);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable mDrawable = getDrawable();
		if (mDrawable != null) {
			float scaleX = getWidth() * 1.0f / mDrawable.getIntrinsicWidth();
			float scaleY = getHeight() * 1.0f / mDrawable.getIntrinsicHeight();
			// The larger factor covers both sides. A 200x100 view with a 100x100 image gives
			// scaleX 2 and scaleY 1, so scale 2 makes a 200x200 image whose lower half is cut off.
			float scale = scaleX > scaleY ? scaleX : scaleY;

			// One matrix is reused across frames and reset before each new scale.
			if (mMatrix == null) {
				mMatrix = new Matrix();
			} else {
				mMatrix.reset();
			}
			mMatrix.postScale(scale, scale);
			setImageMatrix(mMatrix);

		}
		super.onDraw(canvas);
	}

}
