/*
 * An EditText that maps a touch point to a character offset through its text Layout. On every draw
 * it also renders that Layout into a private offscreen bitmap.
 */
package com.zendeza.cloud.view.handwriting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditText extends EditText {
	
	Context context;

	

	public MyEditText(Context context) {
		super(context);
		this.context = context;
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}
	
	private int getLineAtY(float y)
	  {
	    // The y value is clamped into the content area and shifted by the scroll, for example y=5
	    // with top padding 10 becomes row 0 plus scrollY.
	    float top = Math.max(0.0F, y - getTotalPaddingTop());
	    float bottom = getHeight() - getTotalPaddingBottom() - 1;
	    float scrolledY = getScrollY() + Math.min(bottom, top);
	    return getLayout().getLineForVertical((int)scrolledY);
	  }
	
	
	private int getOffsetAtX(int line, float x)
	  {
	    // Clamping works as in getLineAtY: left padding is removed, the value is capped at the
	    // last content pixel, and horizontal scroll is added.
	    float left = Math.max(0.0F, x - getTotalPaddingLeft());
	    float right = getWidth() - getTotalPaddingRight() - 1;
	    float scrolledX = getScrollX() + Math.min(right, left);
	    return getLayout().getOffsetForHorizontal(line, scrolledX);
	}
	
	  /**
	   * 返回坐标处的文字偏移量，布局尚未生成时返回 -1
	   */
	  public int getOffsetAt(float x, float y)
	  {
	    // The offset stays -1 when no Layout exists yet, because the layout lookups need one.
	    int offset = -1;
	    if (null != getLayout())
	    {
	      int line = getLineAtY(y);
	      offset = getOffsetAtX(line, x);
	    }
	    return offset;
	  }
	  
	  
	  private Canvas canvas = new Canvas();
	  private Bitmap bitmap;
	  
	  {
	    // The instance initializer runs before any constructor body, so onDraw always has a bitmap
	    // to recycle on its first call.
	    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	  }

	  protected void onDraw(Canvas paramCanvas)
	  {
	    super.onDraw(paramCanvas);
	    // The previous frame's bitmap is freed, and a new one sized to the whole Layout is
	    // allocated on every draw.
	    bitmap.recycle();
	    bitmap = Bitmap.createBitmap(getLayout().getWidth(), getLayout().getHeight(), Bitmap.Config.ARGB_8888);
	    this.canvas.setBitmap(bitmap);
	    this.canvas.clipRect(0, 0, getLayout().getWidth(), getLayout().getHeight());
	    getLayout().draw(this.canvas);
	  }
}
