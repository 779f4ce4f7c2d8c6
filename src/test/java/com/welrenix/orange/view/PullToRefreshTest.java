/*
 * Robolectric tests that pull the pull-to-refresh views with fake vertical drags and count the
 * refresh callbacks. setUp builds a fresh Activity before each test. layout puts the view into
 * that Activity and lays it out at 480x800, and then drag sends a down, three moves and an up
 * through dispatchTouchEvent. The list test expects one onRefresh from a pull down, with the data
 * rows one position lower. The web view test expects a pull each way, reported in that order as
 * reversed and then not reversed.
 */
package com.welrenix.orange.view;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	// 放进窗口（ListView未挂上窗口时不接受触摸）并排好版
	private void layout(View view) {
		activity.setContentView(view);
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	// 从y0竖直拖到y1再松手
	private static void drag(View view, int y0, int y1) {
		// For drag(list, 20, 700) the steps are 20, 88, 360, 700 and 700. The last two are equal,
		// so the up lands where the final move ended.
		int[] ys = { y0, y0 + (y1 - y0) / 10, y0 + (y1 - y0) / 2, y1, y1 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Every event shares downTime 0, is 50 ms after the one before, and keeps x at 200, so
			// only y changes.
			MotionEvent ev = MotionEvent.obtain(0, i * 50, action, 200, ys[i], 0);
			view.dispatchTouchEvent(ev);
			ev.recycle();
		}
	}

	@Test
	public void pullDownOnListRefreshesAndRowsFollowHeader() {
		PullToRefreshListView list = new PullToRefreshListView(activity, null);
		list.setAdapter(new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		// The count sits in a one-element array because the anonymous listener cannot reassign a
		// captured local.
		final int[] refreshes = { 0 };
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refreshes[0]++;
			}
		});
		layout(list);
		drag(list, 20, 700);
		assertEquals(1, refreshes[0]);
		// 头部占第0行，数据从第1行开始
		assertEquals("a", list.getItemAtPosition(1));
	}

	@Test
	public void webViewPullDownAtTopIsPreviousAndPullUpAtBottomIsNext() {
		PullToRefreshWebView web = new PullToRefreshWebView(activity, null);
		final List<Boolean> pulls = new ArrayList<Boolean>();
		web.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh(boolean isReversed) {
				pulls.add(isReversed);
			}
		});
		layout(web);
		drag(web, 100, 700);
		// Ends the first refresh before the pull in the other direction, which the test expects to
		// be reported as a second refresh.
		web.onRefreshComplete();
		drag(web, 700, 100);
		assertEquals(2, pulls.size());
		assertEquals(true, pulls.get(0));
		assertEquals(false, pulls.get(1));
	}
}
