/*
 * Holds the views of one settings row: the title and description text, a check box, a sign image
 * and a radio-style image.
 */
package com.welrenix.orange.holder;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingHolder {
	public TextView settingTv; // 标题
	public TextView descTv; // 描述
	public CheckBox cboBtn; // 可勾选的按钮
	public ImageView signIv; // 标志图片，如 ⇨
	public ImageView rdoBtn; // 目前用于单选模式
}
