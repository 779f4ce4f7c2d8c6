/*
 * A ListView that turns a short vertical swipe into a one-row step. On release, a drag of more
 * than 20 pixels down reselects the first visible row, and a drag of more than 20 pixels up
 * selects the row after it. dragStartY, taken at the first down event of a gesture, is the
 * reference for both this release test and the move limit.
 */
package com.welrenix.orange.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class CollectListView extends ListView {

	private int dragStartY = 0;

	private int currentPosition = 0;

	private int lastPosition = 0;

	private boolean isSaveStartY;

	public CollectListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The start Y is taken once per gesture; the flag is cleared on ACTION_UP or ACTION_CANCEL.
			if (!isSaveStartY) {
				dragStartY = (int) event.getY();
				isSaveStartY = true;
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			int moveY = (int) event.getY();
			// A move more than 300 pixels from the start returns false without reaching ListView,
			// so the list does not scroll for that move.
			if (Math.abs(moveY - dragStartY) > 300) {
				return false;
			}
		}
			break;

		case MotionEvent.ACTION_CANCEL:
			isSaveStartY = false;
			break;
		case MotionEvent.ACTION_UP:
			isSaveStartY = false;
			int upY = (int) event.getY();
			currentPosition = this.getFirstVisiblePosition();
			lastPosition = this.getLastVisiblePosition();
			int num = 0;
			if (this.getAdapter() != null)
				num = this.getAdapter().getCount();
			if (upY - dragStartY > 20) {
				if (currentPosition >= 0) {
					this.setSelection(currentPosition);
				}
				// Neither swipe branch passes the up event on to ListView.
				return false;
			} else if (dragStartY - upY > 20) {

				// Example: with first visible row 4, last visible row 7 and 20 rows, this selects
				// 5; if the last visible row is 19, the final one, it selects 18 instead.
				currentPosition++;
				if (lastPosition == num - 1) {
					this.setSelection(lastPosition - 1);
				} else {
					this.setSelection(currentPosition);
				}
				return false;
			}
			break;
		}
		// Exceptions from ListView's own handling are swallowed, and the event is then reported as
		// not handled.
		try {
			return super.onTouchEvent(event);
		} catch (Exception e) {
		}
		return false;
	}

}
