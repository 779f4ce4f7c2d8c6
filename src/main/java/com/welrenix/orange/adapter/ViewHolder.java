/*
 * A package-private holder with one public TextView field, txtView.
 */
package com.welrenix.orange.adapter;

import android.widget.TextView;

class ViewHolder {
	public TextView txtView;
}
