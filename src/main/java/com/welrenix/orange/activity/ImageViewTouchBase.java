/*
 * An ImageView subclass that only adds a protected Matrix field and a context-only constructor.
 */
package com.welrenix.orange.activity;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * 单张图片父类
 */
public class ImageViewTouchBase extends ImageView {
	protected Matrix matrix;
	
	public ImageViewTouchBase(Context context) {
		super(context);
	}
}
