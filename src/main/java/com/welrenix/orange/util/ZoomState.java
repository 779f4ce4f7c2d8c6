/*
 * Holds the zoom and pan values that ImageZoomView reads when it draws. Each setter only marks the
 * state as changed. Observers are not told until the caller calls notifyObservers, so several
 * setters can be batched into one redraw.
 */
package com.welrenix.orange.util;

import java.util.Observable;

/**
 * 图片的缩放和平移状态；pan为看到的中心点在图片上的相对位置（0.5为居中），zoom为1时整张图片正好放下。
 * 每个setter都会标记已改变，调用notifyObservers()后观察者重画。
 */
public class ZoomState extends Observable {

	/**
	 * All three values start at 0, and a zoom of 0 makes ImageZoomView draw the image at zero size
	 * until setZoom is called.
	 */
	private float mZoom;
	private float mPanX;
	private float mPanY;

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public float getZoom() {
		return mZoom;
	}

	public void setPanX(float panX) {
		mPanX = panX;
		setChanged();
	}

	public void setPanY(float panY) {
		mPanY = panY;
		setChanged();
	}

	public void setZoom(float zoom) {
		mZoom = zoom;
		setChanged();
	}
}
