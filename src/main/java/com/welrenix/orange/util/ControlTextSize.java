/*
 * Watches an EditText and, after each edit, counts its text in units of two GB2312 bytes. It shows
 * how many of 140 units remain in a TextView, turns that TextView red past 140, and stores the
 * outcome in a flag the caller can read. Only the two-argument constructor binds the views.
 */
package com.welrenix.orange.util;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.welrenix.orange.R;

import java.io.UnsupportedEncodingException;

public class ControlTextSize implements TextWatcher {
	private EditText wb_add_content = null;
	private TextView wb_max_size_text = null;
	private boolean isMore140 = false;

	public ControlTextSize() {
		super();
	}

	public ControlTextSize(EditText wb_add_content,
			TextView wb_max_size_text) {
		super();
		this.wb_add_content = wb_add_content;
		this.wb_max_size_text = wb_max_size_text;
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		if (getCountLength(s.toString()) > 140) {
			wb_max_size_text.setTextColor(Color.RED);
			isMore140 = true;
		} else {
			wb_max_size_text.setTextColor(wb_max_size_text.getResources().getColor(R.color.color3));
			isMore140 = false;
		}
		// The remainder goes negative past the limit: 150 units shows -10.
		wb_max_size_text.setText(String.valueOf(140 - getCountLength(s.toString())));
	}

	/**
	 * 得到字符串长度，按GB2312字节数的一半计算（向上取整），汉字算一个字符
	 */
	private int getCountLength(String str) {
		int length = 0;
		try {
			// An ASCII character is one GB2312 byte and a Chinese character two, so halving and
			// rounding up turns 'ab中' (4 bytes) into 2 and 'a中' (3 bytes) into 2.
			length = str.getBytes("GB2312").length;
			if (length % 2 != 0) {
				length = (length + 1) / 2;
			} else {
				length = length / 2;
			}
		} catch (UnsupportedEncodingException e) {
			// If the charset is not available, the length stays 0.
			e.printStackTrace();
		}
		return length;
	}

	public boolean isMore140() {
		return isMore140;
	}

	public void setMore140(boolean isMore140) {
		this.isMore140 = isMore140;
	}

}
