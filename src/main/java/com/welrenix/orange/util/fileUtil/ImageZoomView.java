/*
 * Draws one bitmap scaled and centred according to a ZoomState, and registers as that state's
 * observer so each notifyObservers triggers invalidate and a redraw. setImage and setZoomState can
 * be called in either order, because onDraw draws nothing until both are set.
 */
package com.welrenix.orange.util.fileUtil;

import java.util.Observable;
import java.util.Observer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.welrenix.orange.util.ZoomState;

/**
 * 按ZoomState缩放、平移显示一张图片，状态改变时重画
 */
public class ImageZoomView extends View implements Observer {

	/**
	 * Bitmap filtering smooths the image when it is scaled up or down.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Reused on every draw to avoid allocating during onDraw.
	 */
	private final Rect mRectDst = new Rect();
	private Bitmap mBitmap;
	private ZoomState mState;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		// Detaches from the previous state so its later changes stop redrawing this view.
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		if (mState != null) {
			mState.addObserver(this);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mState == null) {
			return;
		}
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		int bitmapWidth = mBitmap.getWidth();
		int bitmapHeight = mBitmap.getHeight();
		// zoom为1时整张图片按比例放进视图
		float scale = Math.min((float) viewWidth / bitmapWidth,
				(float) viewHeight / bitmapHeight) * mState.getZoom();
		// 视图中心对准图片上的(panX, panY)
		float left = viewWidth / 2f - mState.getPanX() * bitmapWidth * scale;
		// Example: a 400x800 view and a 200x100 bitmap at zoom 1 give scale min(2, 8) = 2. With
		// pan 0.5, left is 200 - 0.5*200*2 = 0 and top is 400 - 0.5*100*2 = 300, so the image
		// fills the rectangle (0, 300, 400, 500).
		float top = viewHeight / 2f - mState.getPanY() * bitmapHeight * scale;
		mRectDst.set(Math.round(left), Math.round(top),
				Math.round(left + bitmapWidth * scale),
				Math.round(top + bitmapHeight * scale));
		// A null source rectangle draws the whole bitmap into mRectDst.
		canvas.drawBitmap(mBitmap, null, mRectDst, mPaint);
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}
}
