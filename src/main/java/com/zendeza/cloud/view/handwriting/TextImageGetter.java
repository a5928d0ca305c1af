/*
 * Supplies the Html image for an inserted word. It draws the view's single-word path into a new
 * bitmap that is lastTextWidth wide and one shared line height tall, in the finger pad's colour,
 * and returns it as a drawable with matching bounds. The source string is never read, so every img
 * tag gets the current word.
 */
package com.zendeza.cloud.view.handwriting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Renders the word being inserted into a {@link HandWritingView} as the image of its
 * {@code <img>} tag: the word's strokes, already scaled to the line height, in the pad's colour.
 */
class TextImageGetter implements Html.ImageGetter {

    private final HandWritingView mView;

    TextImageGetter(HandWritingView view) {
        mView = view;
    }

    @Override
    public Drawable getDrawable(String source) {
        // Both sides are at least 1 px, because createBitmap rejects a zero width or height.
        int width = Math.max(1, mView.lastTextWidth);
        int height = Math.max(1, HandWritingView.lineHeight);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Path path = new Path();
        mView.setPathOfSingleText(path);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(HandWritingView.strokeWidth);
        paint.setColor(mView.fingerPaintView.getFingerColor());
        new Canvas(bitmap).drawPath(path, paint);
        BitmapDrawable drawable = new BitmapDrawable(mView.getResources(), bitmap);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }
}
