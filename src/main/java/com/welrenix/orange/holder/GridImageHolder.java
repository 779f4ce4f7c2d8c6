/*
 * Holds a grid cell's image view and the progress bar shown while it loads.
 */
package com.welrenix.orange.holder;

import android.widget.ImageView;
import android.widget.ProgressBar;

public class GridImageHolder{
	public ImageView imageView;
	public ProgressBar loading;
}
