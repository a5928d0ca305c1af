/*
 * Draws finger strokes into an offscreen bitmap with a brush-like edge; initBitmap must run first
 * to create the bitmap, canvas and density-scaled paint. onTouchEvent sends down, move and up
 * events to startStroke, continueStroke and finishStroke. Each move strokes a quadrilateral whose
 * far edge is offset by (speedX, speedY), and updateSpeed adjusts that offset from how far and in
 * which direction the finger moved. Every point and its offset are appended as x,y pairs to
 * pathPoints and pointsSpeed, and onDraw copies the bitmap to the screen.
 */
package com.zendeza.cloud.view.handwriting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * 在页面上使用手指画图的类，及其父类
 */
public class PaintView extends View {

	// 画笔对象
	protected Paint paint = new Paint();
	// 画布相关
	protected Canvas canvas;
	/**
	 * Strokes accumulate here rather than on the screen canvas, and onDraw blits this bitmap each
	 * frame.
	 */
	protected Bitmap bitmap;
	// 触笔坐标
	private float lastX;
	private float lastY;
	// 控制触笔是否正在触碰屏幕
	protected boolean drawing;
	// 背景颜色
	protected int backgroundColor = Color.TRANSPARENT;
	// 手指按下或触摸屏幕弹起时的监听
	protected FingerListener listener;


	// 路径
	protected Path path = new Path();
	// 路径上保存的控制点
	protected ArrayList<Float> pathPoints = new ArrayList<Float>();
	// 路径上点的速度信息
	protected ArrayList<Float> pointsSpeed = new ArrayList<Float>();

	// 控制点的坐标
	private float ctrlX;
	/**
	 * The control point is the previous point plus the previous offset, i.e. the far corner of the
	 * last quadrilateral.
	 */
	private float ctrlY;
	// 基础笔宽，也用作移动距离的判断阈值
	private float baseWidth = 8;
	// 调整速率
	private float speedStep = 0.67F;
	// 控制点相对当前点的位移距离
	private float speedX = 10;
	/**
	 * These are raw pixel defaults until initBitmap multiplies them by density.
	 */
	private float speedY = 4.67F;
	// 移动过快的阈值
	private float speedLimit = 26.67F;

	private int pointCount;

	// 高度
	private int bgHeight;

	// 屏幕密度
	private float density;

	// 是否有改动
	private boolean changed;

	public PaintView(Context context) {
		super(context);
	}

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PaintView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 完成绘制笔画
	 */
	protected void finishStroke() {
		// The offsets are restored to their density-scaled defaults so each new stroke starts at
		// full width.
		this.speedX = 10 * this.density;
		this.speedY = 4.67F * this.density;
		this.setChanged(true);
		if (this.listener != null) {
			this.listener.onStrokeFinish();
		}
	}

	/**
	 * 开始绘制笔画
	 *
	 * @param sx 起始点x坐标
	 * @param sy 起始点y坐标
	 */
	protected void startStroke(float sx, float sy) {
		this.lastX = sx;
		this.lastY = sy;
		// The first control point is the start point plus the current offset, which gives the
		// first move its far corner.
		this.ctrlX = this.lastX + this.speedX;
		this.ctrlY = this.lastY + this.speedY;
		setLastPoint(this.lastX, this.lastY);
		setLastSpeed(this.speedX, this.speedY);
		if (this.listener != null) {
			this.listener.onStrokeStart();
		}
	}

	/**
	 * 初始画布
	 */
	protected void initBitmap(int width, int height) {
		try {
			// 初始化画布
			this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// The background colour is read here and in clearCanvas only, so setBackgroundColor
			// shows up after the next clear.
			this.bitmap.eraseColor(getBackgroundColor());
			this.bgHeight = height;
			// 获取屏幕密度
			this.density = getResources().getDisplayMetrics().density;
			this.pointCount = 0;
			// 初始化画笔
			this.canvas = new Canvas();
			this.canvas.setBitmap(this.bitmap);
			this.paint = new Paint(Paint.DITHER_FLAG);
			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setStrokeWidth(this.baseWidth * this.density);
			this.paint.setAntiAlias(true);
			this.paint.setColor(Color.BLACK);
			this.paint.setStrokeCap(Paint.Cap.ROUND);
			this.paint.setStrokeJoin(Paint.Join.ROUND);
			this.paint.setMaskFilter(new BlurMaskFilter(0.2F * this.density, BlurMaskFilter.Blur.SOLID));
			this.paint.setPathEffect(new CornerPathEffect(2 * this.density));
			// 初始化笔锋粗细
			this.speedX = (10 * this.density);
			this.speedY = (4.67F * this.density);
			this.speedStep = (0.67F * this.density);
			this.speedX = (10 * this.density);
			this.speedY = (4.67F * this.density);
			this.path = new Path();
		} catch (OutOfMemoryError e) {

		}
	}

	/**
	 * 继续笔画绘制
	 */
	protected void continueStroke(float currX, float currY) {
		// 确定控制点位置
		updateSpeed(currX - this.lastX, currY - this.lastY);
		// The offset is read after updateSpeed, so this segment already uses the adjusted width.
		float w0 = speedX;
		float h0 = speedY;

		// 绘制梯形
		this.path.reset();
		// The quadrilateral runs last point → current point → current+offset → control point. For
		// example, last (0,0), control (20,9.34), current (5,5) and offset (20,9.34) give corners
		// (0,0), (5,5), (25,14.34) and (20,9.34).
		this.path.moveTo(this.lastX, this.lastY);
		this.path.lineTo(currX, currY);
		this.path.lineTo(currX + w0, currY + h0);
		this.path.lineTo(this.ctrlX, this.ctrlY);
		this.path.close();
		this.canvas.drawPath(this.path, this.paint);
		this.path.reset();
		// This pass draws the same four corners in the reverse order.
		this.path.moveTo(this.lastX, this.lastY);
		this.path.lineTo(this.ctrlX, this.ctrlY);
		this.path.lineTo(currX + w0, currY + h0);
		this.path.lineTo(currX, currY);
		this.path.close();
		this.canvas.drawPath(this.path, this.paint);

		// 保存当前点作为下一个点的起始点
		this.lastX = currX;
		this.lastY = currY;
		// The new control point becomes the far corner of the next quadrilateral.
		this.ctrlX = (currX + w0);
		this.ctrlY = (currY + h0);

		// 记录路径
		setLastPoint(this.lastX, this.lastY);
		setLastSpeed(w0, h0);
	}

	/**
	 * 重置画布
	 */
	public void reset() {
		clearCanvas();
		clearRecords();
	}

	/**
	 * 保存路径上的点
	 *
	 * @param x
	 * @param y
	 */
	protected void setLastPoint(float x, float y) {
		// Point i is stored at indices 2i and 2i+1, in step with the entries setLastSpeed adds for
		// the same call.
		if (this.pathPoints != null) {
			this.pathPoints.add(Float.valueOf(x));
			this.pathPoints.add(Float.valueOf(y));
		}
	}

	public void clearCanvas() {
		if (this.bitmap != null) {
			this.bitmap.eraseColor(getBackgroundColor());
		}
	}

	/**
	 * 保存路径上的点的速度信息
	 */
	protected void setLastSpeed(float xSpeed, float ySpeed) {
		if (this.pointsSpeed != null) {
			this.pointsSpeed.add(Float.valueOf(xSpeed));
			this.pointsSpeed.add(Float.valueOf(ySpeed));
		}
	}
	/**
	 * 清除路径上的点记录
	 */
	public void clearRecords() {
		// pointsSpeed is cleared under the pathPoints check, which relies on both lists being
		// non-null together.
		if (this.pathPoints != null) {
			this.pathPoints.clear();
			this.pointsSpeed.clear();
		}
	}

	/**
	 * 更新速度
	 *
	 * @param movedX x方向的移动距离
	 * @param movedY y方向的移动距离
	 */
	void updateSpeed(float movedX, float movedY) {
		// Movement is measured by the larger axis distance, so a move of (30, 4) counts as 30.
		float movementSpeed = Math.max(Math.abs(movedX), Math.abs(movedY));
		// A fast move pulls each offset one step toward or past zero. For example, at density 2 an
		// offset of 20 becomes 18.66.
		if (movementSpeed > this.speedLimit) {
			if (this.speedX > 0) {
				this.speedX -= this.speedStep;
			} else {
				this.speedX += this.speedStep;
			}
			if (this.speedY > 0) {
				this.speedY -= this.speedStep;
			} else {
				this.speedY += this.speedStep;
			}
			if (movementSpeed < this.speedLimit / 4) {
				if (this.speedX > 0) {
					this.speedX += this.speedStep;
				} else {
					this.speedX -= this.speedStep;
				}
				if (this.speedY > 0) {
					this.speedY += this.speedStep;
				} else {
					this.speedY -= this.speedStep;
				}
			}
		}
		// A mostly rightward move thins the vertical offset, and the next rule does the same to
		// the horizontal offset for a downward move.
		if ((movedX > this.baseWidth) && (Math.abs(movedY) < this.baseWidth)) {
			this.speedY -= this.speedStep;
		}
		if ((Math.abs(movedX) < this.baseWidth) && (movedY > this.baseWidth)) {
			this.speedX -= this.speedStep;
		}
		// lastX is still the previous point here, so this comparison tests whether the previous
		// offset pointed right.
		if ((movedX < -this.baseWidth) && (movedY > this.baseWidth)) {
			if (this.lastX < this.ctrlX) {
				this.speedX -= this.speedStep * 1;
				this.speedY -= this.speedStep * 2;
			} else {
				this.speedX += this.speedStep * 1;
				this.speedY += this.speedStep * 2;
			}
		}
		if ((movedX > this.baseWidth) && (movedY > this.baseWidth)) {
			if (this.lastX < this.ctrlX) {
				this.speedX += this.speedStep * 3;
				this.speedY -= this.speedStep * 3;
			} else {
				this.speedX -= this.speedStep * 3;
				this.speedY += this.speedStep * 3;
			}
		}
		if (movedY < -this.baseWidth) {
			if (this.lastX < this.ctrlX) {
				this.speedX -= this.speedStep * 3;
			} else {
				this.speedX += this.speedStep * 3;
			}
		}
		// The clamps keep the offsets within ±10·density and ±4.67·density, the same as their
		// starting magnitudes, so a stroke can narrow or flip but never widen.
		if (this.speedX < -10 * this.density) {
			this.speedX = (-10 * this.density);
		}
		if (this.speedX > 10 * this.density) {
			this.speedX = (10 * this.density);
		}
		if (this.speedY < -4.67F * this.density) {
			this.speedY = (-4.67F * this.density);
		}
		if (this.speedY > 4.67F * this.density) {
			this.speedY = (4.67F * this.density);
		}
	}

	public boolean isDrawing() {
		return drawing;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getBgHeight() {
		return bgHeight;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Returns the larger offset magnitude.
	 */
	public float getCurrSpeed() {
		return Math.max(Math.abs(this.speedX), Math.abs(this.speedY));
	}

	public float getCurrSpeedX() {
		return this.speedX;
	}

	public float getCurrSpeedY() {
		return this.speedY;
	}

	public ArrayList<Float> getPathPoints() {
		return this.pathPoints;
	}

	public int getPenColor() {
		return this.paint.getColor();
	}

	public ArrayList<Float> getPointsSpeed() {
		return this.pointsSpeed;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bitmap is drawn unscaled at the origin, so initBitmap must already have created it.
		canvas.drawBitmap(this.bitmap, 0.0F, 0.0F, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events with more than one pointer are refused, so only single-finger strokes draw.
		if (event.getPointerCount() > 1) return false;
		try {
			float lastX = event.getX();
			float lastY = event.getY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					this.drawing = true;
					startStroke(lastX, lastY);
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					continueStroke(lastX, lastY);
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					finishStroke();
					this.drawing = false;
					invalidate();
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			// Any exception during a stroke erases the whole bitmap and all recorded points.
			reset();
		}
		// Returning true, including for ACTION_DOWN, is what makes the following move and up
		// events arrive here.
		return true;
	}


	@Override
	public void setBackgroundColor(int color) {
		// This replaces View.setBackgroundColor without calling super, so the view's own
		// background stays unchanged and only later bitmap erases use the colour.
		this.backgroundColor = color;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * 启用画笔特效
	 *
	 * @param isEffect
	 */
	public void setEmBoss(boolean isEffect) {
		if (this.paint != null) {
			if (isEffect) {
				// The emboss filter replaces the blur filter set in initBitmap, and turning the
				// effect off leaves no mask filter rather than restoring the blur.
				this.paint.setMaskFilter(new EmbossMaskFilter(new float[]{1.0F, 1.0F, 1.0F}, 0.4F, 6.0F, 3.5F));
			} else {
				this.paint.setMaskFilter(null);
			}
		}
	}

	/**
	 * 设置笔宽度
	 */
	public void setFingerWidth(float width) {
		if (this.paint != null) {
			// The width is taken in raw pixels, unlike initBitmap, which scales the base width by
			// density.
			this.paint.setStrokeWidth(width);
		}
	}

	/**
	 * 指点监听器
	 */
	public void setListener(FingerListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置笔的颜色
	 *
	 * @param penColor 笔的颜色
	 */
	public void setPenColor(int penColor) {
		if (this.paint != null) {
			this.paint.setColor(penColor);
		}
	}

}
