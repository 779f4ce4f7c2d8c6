/*
 * A single Robolectric test that feeds hand-built touch events straight to
 * SimpleZoomListener.onTouch. It checks that spreading two fingers raises the zoom of the
 * ZoomState and notifies its observers. It also checks that, once the fingers lift, two quick taps
 * still reach the GestureDetector given to the listener as a double tap. The test sees results
 * only through the state's observer and the detector's double-tap callback.
 */
package com.welrenix.orange.view;

import static org.junit.Assert.assertTrue;

import java.util.Observable;
import java.util.Observer;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.welrenix.orange.util.ZoomState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleZoomListenerTest {

	private static MotionEvent event(long time, int action, float[] xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 200;
		}
		// Each pointer sits at y 200, so the distance between two pointers is just the gap between
		// their x values. Pointer ids run 0..n-1.
		return MotionEvent.obtain(0, time, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void fullScreenPinchZoomsAndDoubleTapStillLeaves() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] doubleTapped = { false };
		GestureDetector detector = new GestureDetector(activity,
				new GestureDetector.SimpleOnGestureListener());
		detector.setOnDoubleTapListener(new GestureDetector.SimpleOnGestureListener() {
			public boolean onDoubleTap(MotionEvent e) {
				doubleTapped[0] = true;
				return true;
			}
		});
		ZoomState state = new ZoomState();
		state.setPanX(0.5f);
		state.setPanY(0.5f);
		// Starts centred and unzoomed, so any zoom after the pinch comes from the gesture.
		state.setZoom(1f);
		final boolean[] notified = { false };
		state.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				notified[0] = true;
			}
		});
		SimpleZoomListener listener = new SimpleZoomListener(activity, detector);
		listener.setZoomState(state);
		View image = new View(activity);

		// 两指从相距100拉到相距200
		listener.onTouch(image, event(0, MotionEvent.ACTION_DOWN, new float[] { 150 }));
		// The pointer index 1, shifted into the index bits of the action, marks the second finger
		// as the one going down.
		listener.onTouch(image, event(10, MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] { 150, 250 }));
		// The gap grows from 250-150 = 100 to 300-100 = 200, a ratio of 2, so a zoom that starts
		// at 1 should end above 1.9.
		listener.onTouch(image, event(20, MotionEvent.ACTION_MOVE, new float[] { 100, 300 }));
		assertTrue(state.getZoom() > 1.9f);
		assertTrue(notified[0]);

		listener.onTouch(image, event(30, MotionEvent.ACTION_POINTER_UP
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] { 100, 300 }));
		listener.onTouch(image, event(40, MotionEvent.ACTION_UP, new float[] { 100 }));
		// Comes 960 ms after the last lift, so the pinch cannot pair with this tap. The next down
		// comes 150 ms after this one, within the default 300 ms double-tap timeout.
		listener.onTouch(image, event(1000, MotionEvent.ACTION_DOWN, new float[] { 100 }));
		listener.onTouch(image, event(1050, MotionEvent.ACTION_UP, new float[] { 100 }));
		// GestureDetector reports onDoubleTap on the second tap's down, so no final up is needed.
		listener.onTouch(image, event(1150, MotionEvent.ACTION_DOWN, new float[] { 100 }));
		assertTrue(doubleTapped[0]);
	}
}
