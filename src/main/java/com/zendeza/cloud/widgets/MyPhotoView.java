/*
 * Sets a bitmap through the PhotoView superclass and then, when the attacher behind it exists,
 * calls update so it adjusts to the new image.
 */
package com.zendeza.cloud.widgets;

import android.content.Context;
import android.graphics.Bitmap;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class MyPhotoView extends PhotoView {


    public MyPhotoView(Context context) {
        super(context);
    }

    public void setImage(Bitmap bm) {
        super.setImageBitmap(bm);
        PhotoViewAttacher mAttacher = (PhotoViewAttacher) getIPhotoViewImplementation();
        if (mAttacher != null) mAttacher.update();
    }

}
