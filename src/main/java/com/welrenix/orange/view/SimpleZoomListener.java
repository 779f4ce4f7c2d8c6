package com.welrenix.orange.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.welrenix.orange.util.ZoomState;

/**
 * 全屏看图时的触摸：单指平移，两指缩放，写入ZoomState后通知重画。
 * 每个事件也交给GestureDetector，双击由它退出全屏。
 */
public class SimpleZoomListener implements View.OnTouchListener {

	private GestureDetector mGestureDetector;
	private ZoomState mState;
	private OnViewChangeListener onViewChangeListener;
	private float mX;
	private float mY;
	private float mDistance; // 两指间距，0为不在缩放

	public SimpleZoomListener(Context context, GestureDetector gestureDetector) {
		mGestureDetector = gestureDetector;
	}

	/**
	 * 为null时只转发事件，不改状态
	 */
	public void setZoomState(ZoomState state) {
		mState = state;
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		onViewChangeListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		if (mState == null) {
			return true;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mX = event.getX();
			mY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mDistance = spacing(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 剩下的手指接着平移
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mX = event.getX(index);
			mY = event.getY(index);
			mDistance = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1 && mDistance > 0) {
				float distance = spacing(event);
				mState.setZoom(mState.getZoom() * distance / mDistance);
				mDistance = distance;
			} else {
				float dx = (event.getX() - mX) / v.getWidth();
				float dy = (event.getY() - mY) / v.getHeight();
				mState.setPanX(mState.getPanX() - dx / mState.getZoom());
				mState.setPanY(mState.getPanY() - dy / mState.getZoom());
				mX = event.getX();
				mY = event.getY();
			}
			mState.notifyObservers();
			break;
		}
		return true;
	}

	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
