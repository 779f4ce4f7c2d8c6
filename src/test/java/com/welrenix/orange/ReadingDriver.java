package com.welrenix.orange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrenix.orange.activity.ArticleActivity;
import com.welrenix.orange.activity.MainActivity;
import com.welrenix.orange.activity.MediaListActivity;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.util.ShopChildAContent;
import com.welrenix.orange.view.Configure;
import com.welrenix.orange.view.PullToRefreshWebView;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.robolectric.android.controller.ActivityController;

/** Article lists, articles and pictures (issue 8): the ways a user goes through them. */
public class ReadingDriver {

	private static ActivityController<MainActivity> home;

	/** From the launcher over the cover to the home grid with its channel tiles. */
	public static MainActivity home() throws Exception {
		// as in a new process: the tests of a class share one JVM and the app's static fields
		Configure.countPages = 0;
		Configure.curentPage = 0;
		Configure.lists.clear();
		Configure.viewList.clear();
		Globals.sid = "";
		Globals.shops = null;
		Globals.shopGroupList = null;
		Globals.shopChildList = null;
		Globals.itemList = null;
		Globals.isRefresh = false;
		Globals.hasNew = false;
		Globals.mediaList = false;
		Globals.editList = false;
		Globals.weibo = false;
		Globals.k_weibo_type = "";
		Globals.mediaListPosition = 0;
		ShopChildAContent.getInstance().setInited(false);
		delete(new File(Globals.FILE_PATH_CACHE));
		Activity cover = AppDriver.launch();
		AppDriver.waitFor("the cover pictures", AppDriver.coverShown(cover));
		AppDriver.tap(cover.findViewById(R.id.flip_imageView));
		home = AppDriver.followController(MainActivity.class);
		stopped = false;
		AppDriver.waitFor("the home tiles", AppDriver.gridShown(home.get()));
		return home.get();
	}

	/** A screen opened above the home grid: it goes to the back. */
	public static void leaveHome() {
		if (!stopped) {
			home.pause().stop();
			// as the system does with a stopped activity's window: it is no longer laid out
			windowStopped(true);
			stopped = true;
		}
	}

	private static boolean stopped;

	/** No cached files, as on a new phone (the app's paths are fixed when its classes load). */
	private static void delete(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					delete(f);
				} else {
					f.delete();
				}
			}
		}
	}

	private static void windowStopped(boolean stop) {
		try {
			Object root = home.get().getWindow().getDecorView().getViewRootImpl();
			Method set = root.getClass().getDeclaredMethod("setWindowStopped", boolean.class);
			set.setAccessible(true);
			set.invoke(root, stop);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The screens above the home grid closed: it comes to the front again. */
	public static MainActivity backHome() {
		windowStopped(false);
		stopped = false;
		home.restart().start().resume();
		idle();
		return home.get();
	}

	/** Presses a key as the user does: the window's root view gets it first. */
	public static void press(Activity activity, int code) {
		View decor = activity.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	/** Taps the row or tile that shows the text, in whichever list or grid holds it. */
	public static void tap(Activity activity, String text) {
		AppDriver.tapItem(row(activity, text));
		idle();
	}

	/** The row or tile of a list or grid that shows the text. */
	public static View row(Activity activity, String text) {
		View row = find(activity.getWindow().getDecorView(), text, true);
		if (row == null) {
			throw new AssertionError("no \"" + text + "\" on " + activity + ": " + AppDriver.texts(activity));
		}
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	/** The drawable resource a view shows as its background, or 0. */
	public static int background(View view) {
		return view.getBackground() == null ? 0
				: shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** The shown text view with the text (inside a list or grid if inList). */
	public static View find(View view, String text, boolean inList) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
				&& view.isShown() && !inList) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text, inList && !(view instanceof AdapterView));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Home tile -> the channel's article list, its rows shown. */
	public static MediaListActivity openChannel(final Activity home, final String title,
			String firstArticle) throws Exception {
		AppDriver.waitFor("the tile " + title, new Callable<Boolean>() {
			public Boolean call() {
				return find(home.getWindow().getDecorView(), title, true) != null;
			}
		});
		AppDriver.tapItem(row(home, title));
		leaveHome();
		MediaListActivity list = AppDriver.follow(MediaListActivity.class);
		waitShown(list, firstArticle);
		return list;
	}

	/** List row -> the article, its page handed to the WebView. */
	public static ArticleActivity openArticle(MediaListActivity list, String title) throws Exception {
		tap(list, title);
		ArticleActivity article = AppDriver.follow(ArticleActivity.class);
		waitLoaded(article);
		return article;
	}

	/** Taps the list's row of the article at the index (row 0 is the pull header). */
	public static void tapRow(Activity activity, int index) throws Exception {
		ListView rows = (ListView) activity.findViewById(R.id.mediaList_listView);
		AppDriver.tapRow(rows, index + rows.getHeaderViewsCount());
		idle();
	}

	/** The pull view that shows the article page now. */
	public static View currentPull(Activity article) {
		android.widget.ViewFlipper flipper = (android.widget.ViewFlipper) article
				.findViewById(R.id.viewFlipper);
		return flipper.getCurrentView().findViewById(R.id.pull_refresh_webview);
	}

	/** The cached article page the WebView loads. */
	public static String page(String fileUrl) throws Exception {
		return new String(Files.readAllBytes(new File(fileUrl.substring(7)).toPath()),
				StandardCharsets.UTF_8);
	}

	/** The article's WebView was given the cached page as a file:// URL. */
	public static void waitLoaded(final Activity article) throws Exception {
		AppDriver.waitFor("the article page", new Callable<Boolean>() {
			public Boolean call() {
				String url = shadowOf(currentWebView(article)).getLastLoadedUrl();
				return url != null && url.startsWith("file://");
			}
		});
	}

	/** The WebView the article flipper shows. */
	public static WebView currentWebView(Activity article) {
		return ((PullToRefreshWebView) currentPull(article)).getRefreshableView();
	}

	public static void waitShown(final Activity activity, final String text) throws Exception {
		AppDriver.waitFor("\"" + text + "\" shown", new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.texts(activity).contains(text);
			}
		});
	}

	/** Drags a view vertically from y0 to y1 and lets go, as a finger pulls. */
	public static void drag(View view, int y0, int y1) {
		int[] ys = { y0, y0 + (y1 - y0) / 10, y0 + (y1 - y0) / 2, y1, y1 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent ev = MotionEvent.obtain(0, i * 50, action, 100, ys[i], 0);
			view.dispatchTouchEvent(ev);
			ev.recycle();
		}
		idle();
	}

	/** Scrolls the list to its last row and lets it lay out. */
	public static void scrollToEnd(final ListView list) throws Exception {
		list.setSelection(list.getCount() - 1);
		AppDriver.waitFor("the list laid out at its end", new Callable<Boolean>() {
			public Boolean call() {
				return !list.isLayoutRequested();
			}
		});
	}

	/**
	 * No network: the device reports none and the backend can't be reached (its stand-in, this
	 * JVM's child, stops; the next AppDriver.device() starts it again).
	 */
	public static void offline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) AppDriver.app()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		backendDown();
	}

	/** The backend can't be reached, whatever the device thinks of its network. */
	public static void backendDown() throws Exception {
		BackendStandIn.stop();
	}


	public static File cacheFile(String url) {
		return new File(Globals.FILE_PATH_CACHE_XML
				+ com.welrenix.orange.util.MD5.toMD5(url));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
