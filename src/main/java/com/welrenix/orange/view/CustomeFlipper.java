/*
 * A ViewFlipper that always stops flipping when it is detached from the window, even if the
 * framework's own detach handling throws; that exception is swallowed.
 */
package com.welrenix.orange.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ViewFlipper;

public class CustomeFlipper extends ViewFlipper {

	public CustomeFlipper(Context context) {
		super(context);
	}

	public CustomeFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onDetachedFromWindow() {
		Log.d("MainGridDebug","Flipper  onDetachedFromWindow");
		try {
			super.onDetachedFromWindow();
		}catch(Exception e){
			// The return in the catch still runs finally, so stopFlipping happens on both paths.
			return;
		}finally{
			super.stopFlipping();
			Log.d("MainGridDebug","Flipper  stopFlipping");
		}
	}
	
	/**
	 * Lets an owner stop automatic flipping before the view is detached.
	 */
	public void onDestroyFlipper(){
		stopFlipping();
	}

}
