package com.welrenix.orange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app as a user does: starts the launcher activity, lets the main looper and the
 * app's own background threads run, and starts each activity the app asks for with the intent it
 * sent. Shared by the tests and by the start runner.
 */
public class AppDriver {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A phone with an SD card, its backend stand-in running. */
	public static void device() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// frames come only as time passes, so the cover's endless cross-fade can't hold the looper
		ShadowChoreographer.setPaused(true);
		BackendStandIn.start();
	}

	/** Starts the activity that the manifest names as the launcher, as a tap on the icon does. */
	public static Activity launch() throws Exception {
		device();
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent
				.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	/** Runs the main looper, and lets time pass, until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The cover has its pictures from the backend: the logo shows over them. */
	public static Callable<Boolean> coverShown(final Activity cover) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return cover.findViewById(R.id.logo_imageview).isShown();
			}
		};
	}

	/** The home grid shows its channel tiles. */
	public static Callable<Boolean> gridShown(final Activity home) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return texts(home).contains("\u4e00\u65c5\u98ce\u60c5");
			}
		};
	}

	/** The next activity the app started, or null. */
	public static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Starts the activity that the app last asked for, with the app's own intent. */
	public static <T extends Activity> T follow(Class<T> expected) throws Exception {
		return followController(expected).get();
	}

	/** As follow, keeping the controller so the test can pause, resume or restart the screen. */
	public static <T extends Activity> ActivityController<T> followController(Class<T> expected)
			throws Exception {
		final Intent[] intent = new Intent[1];
		waitFor("a started " + expected.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				intent[0] = nextStarted();
				return intent[0] != null;
			}
		});
		if (!expected.getName().equals(intent[0].getComponent().getClassName())) {
			throw new AssertionError("started " + intent[0].getComponent() + ", not " + expected);
		}
		return Robolectric.buildActivity(expected, intent[0]).setup();
	}

	/** Taps the view as a user does: only a view that the screen shows. */
	public static void tap(View view) {
		if (!view.isShown()) {
			throw new AssertionError("tapped a view that is not shown: " + view);
		}
		view.performClick();
	}

	/** Taps a shown row or tile of a list or grid, as the list hands a tap on. */
	public static void tapItem(View row) {
		if (!row.isShown() || !(row.getParent() instanceof AdapterView)) {
			throw new AssertionError("tapped a row that is not shown: " + row);
		}
		AdapterView<?> items = (AdapterView<?>) row.getParent();
		int position = items.getPositionForView(row);
		items.performItemClick(row, position, items.getItemIdAtPosition(position));
	}

	/** Scrolls the list to the row at the position, as a user does, and taps it. */
	public static void tapRow(final AdapterView<?> list, final int position) throws Exception {
		waitFor("the row " + position + " shown", new Callable<Boolean>() {
			public Boolean call() {
				if (list.getChildAt(position - list.getFirstVisiblePosition()) == null) {
					list.setSelection(position);
				}
				return list.getChildAt(position - list.getFirstVisiblePosition()) != null;
			}
		});
		tapItem(list.getChildAt(position - list.getFirstVisiblePosition()));
	}

	/** The texts that the screen shows, in view order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** The shown text view under the view whose text is that text, or null. */
	public static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Lets the time pass while the user watches the screen: frame by frame, each laid out and
	 * drawn at its time as the display draws it, so the screen's animations run.
	 */
	public static void watch(Activity activity, long millis) {
		View root = activity.getWindow().getDecorView();
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime",
					SystemClock.uptimeMillis());
			root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()),
					Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
		}
	}

	/** Prints the screen's activity and texts and saves a picture of it under target/screens. */
	public static File screen(Activity activity, String name) throws IOException {
		System.out.println("screen " + name + ": " + activity.getClass().getSimpleName() + " "
				+ texts(activity));
		// a frame passes first, so the screen is laid out and drawn as the display shows it
		watch(activity, 50);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
				Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
