/*
 * Robolectric tests for two paging layouts, each driven by one fast right-to-left swipe over three
 * clickable child pages. The tests read and set static fields of Configure, so setUp resets them
 * first: screen width 480, page 0, drag flag off. ScrollLayout is expected to move
 * Configure.curentPage to 1 and report page 1, unless Configure.isMove is set, in which case
 * neither happens. MyScrollLayout is expected to report view 1 to its own listener while
 * Configure.curentPage stays 0.
 */
package com.welrenix.orange.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollLayoutTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Configure.screenWidth = 480;
		Configure.curentPage = 0;
		Configure.isMove = false;
	}

	// 三页，每页是可点的宫格；从右往左快速划过
	private static void swipeLeft(ViewGroup layout) {
		// Adds pages to whatever layout it is given, so each test calls it only once.
		for (int i = 0; i < 3; i++) {
			View page = new View(layout.getContext());
			page.setClickable(true);
			layout.addView(page);
		}
		// The layout width matches the 480 given to Configure.screenWidth in setUp.
		layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 480, 800);
		// Steps of 60 to 80 px, 20 ms apart, move 300 px left in 80 ms, which is more than half
		// the 480 px width.
		int[] xs = { 400, 340, 260, 180, 100 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent ev = MotionEvent.obtain(0, i * 20, action, xs[i], 300, 0);
			layout.dispatchTouchEvent(ev);
			ev.recycle();
		}
	}

	@Test
	public void flingTurnsHomeGridPageAndTellsListener() {
		ScrollLayout layout = new ScrollLayout(activity, null);
		final List<Integer> pages = new ArrayList<Integer>();
		layout.setPageListener(new ScrollLayout.PageListener() {
			public void page(int page) {
				pages.add(page);
			}
		});
		swipeLeft(layout);
		assertEquals(1, Configure.curentPage);
		// Only the last page reported is checked, so earlier calls to the listener do not fail the
		// test.
		assertEquals(1, (int) pages.get(pages.size() - 1));
	}

	@Test
	public void noPagingWhileIconIsDragged() {
		// Set before the layout is built and swiped, so the swipe happens while an icon counts as
		// dragged.
		Configure.isMove = true;
		ScrollLayout layout = new ScrollLayout(activity, null);
		final List<Integer> pages = new ArrayList<Integer>();
		layout.setPageListener(new ScrollLayout.PageListener() {
			public void page(int page) {
				pages.add(page);
			}
		});
		swipeLeft(layout);
		assertEquals(0, Configure.curentPage);
		assertTrue(pages.isEmpty());
	}

	@Test
	public void helpPagesTellTheirListenerOnly() {
		MyScrollLayout layout = new MyScrollLayout(activity, null);
		final List<Integer> pages = new ArrayList<Integer>();
		layout.SetOnViewChangeListener(new OnViewChangeListener() {
			public void OnViewChange(int view) {
				pages.add(view);
			}
		});
		swipeLeft(layout);
		assertEquals(1, (int) pages.get(pages.size() - 1));
		assertEquals(0, Configure.curentPage);
	}
}
