package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.HomeSteps;
import com.welrenix.orange.R;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.view.Configure;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The home grid: its tiles, refresh, opening, reordering and removing channels (J4-J8, J52). */
@RunWith(RobolectricTestRunner.class)
public class HomeGridTest {

	/**
	 * Opening the home screen alone, with no tap, refreshes the tiles, fetches a picture into the
	 * cover folder and keeps the store's XML there too.
	 */
	@Test
	public void gridShowsChannelsWithPicturesAndPrefetchesTheStore() throws Exception {
		final MainActivity home = HomeSteps.home();
		// the channel cover wrote the server's article count into the row
		assertEquals("4", HomeSteps.column("374", "count"));
		assertTrue(HomeSteps.column("374", "imageUrl").endsWith("/img/channel/374.png"));
		// the tile picture comes from the stand-in and is kept in the cover folder
		AppDriver.waitFor("the tile picture", new Callable<Boolean>() {
			public Boolean call() {
				// Checked on each poll; true once the tile's image view holds a BitmapDrawable.
				ImageView logo = (ImageView) HomeSteps.tile(home, "374").findViewById(R.id.mainadapter_image);
				return logo.getDrawable() instanceof BitmapDrawable;
			}
		});
		// At least one file in the cover folder must have a PNG or JPEG header, as counted by
		// pictures().
		assertTrue(pictures(Globals.FILE_PATH_COVER) > 0);
		// first refresh: nothing stored before, so no new-article badge
		assertEquals(View.INVISIBLE, HomeSteps.tile(home, "374").findViewById(R.id.mainadapter_count).getVisibility());
		// Read as UTF-8 so the Chinese group title can be matched.
		String shop = new String(Files.readAllBytes(new File(Globals.FILE_PATH_COVER + "shop.xml").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(shop.contains("旅行美食"));
	}

	@Test
	public void refreshRewritesTheRowsAndOfflineSaysNoNet() throws Exception {
		MainActivity home = HomeSteps.home();
		HomeSteps.setColumn("374", "count", "1");
		AppDriver.tap(home.findViewById(R.id.refreshImage));
		// While the refresh runs, a ProgressDialog with the refresh text is showing; text() fails
		// if the dialog is already gone.
		assertEquals(home.getString(R.string.refresh), text(ShadowDialog.getLatestDialog()));
		// the channel cover rewrites the row with the server's count
		HomeSteps.refreshed(home, "374", "4");
		// The dialog is dismissed once the rows have been rewritten.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With no active network, the refresh button only shows a toast.
		offline();
		AppDriver.tap(home.findViewById(R.id.refreshImage));
		assertEquals(home.getString(R.string.noNet), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Stored counts are set against the server's counts before a refresh. The badge is the server
	 * count minus the stored one, capped at 99. It stays hidden when the difference is not
	 * positive, or when the stored count is 0, which counts as nothing stored.
	 */
	@Test
	public void badgeCountsArticlesNewSinceTheStoredCountUpTo99() throws Exception {
		MainActivity home = HomeSteps.home();
		HomeSteps.setColumn("374", "count", "1"); // 4 now
		HomeSteps.setColumn("340", "count", "-200"); // 3 now
		HomeSteps.setColumn("434", "count", "9"); // 2 now
		HomeSteps.setColumn("721", "count", "0"); // 2 now
		AppDriver.tap(home.findViewById(R.id.refreshImage));
		HomeSteps.refreshed(home, "374", "4");
		// 374: 4 now minus 1 stored gives 3.
		assertEquals("3", badge(home, "374"));
		// 340: 3 minus -200 gives 203, shown as 99.
		assertEquals("99", badge(home, "340"));
		// 434: 2 minus 9 is negative, so no badge.
		assertNull(badge(home, "434"));
		// 721: a stored 0 is treated like the first refresh, so no badge even though 2 articles
		// exist.
		assertNull(badge(home, "721"));
		// a tile with new articles makes its list ask the server
		HomeSteps.tap(home, "374");
		// The badge's number travels to the list as the newCount extra and sets Globals.hasNew.
		assertEquals(3, AppDriver.nextStarted().getIntExtra("newCount", 0));
		assertTrue(Globals.hasNew);
		HomeSteps.tap(home, "721");
		// A tile without a badge passes 0 and clears hasNew; the default of -1 proves the extra
		// was set.
		assertEquals(0, AppDriver.nextStarted().getIntExtra("newCount", -1));
		assertFalse(Globals.hasNew);
	}

	/**
	 * Returns a tile's badge text, or null when the badge or any view above it is not visible.
	 */
	private static String badge(MainActivity home, String id) {
		TextView count = (TextView) HomeSteps.tile(home, id).findViewById(R.id.mainadapter_count);
		return count.isShown() ? count.getText().toString() : null;
	}

	@Test
	public void tilesOpenTheListFavouritesStoreAndWeiboList() throws Exception {
		// a Sina account bound on this session before: its channel row and its tile
		Activity cover = HomeSteps.cover();
		// A leaf channel with id 1 and blank addresses, written straight into the database as the
		// bound account's row.
		Channel sina = new Channel();
		sina.id = "1";
		sina.title = "新浪微博";
		sina.url = sina.content = sina.imageUrl = sina.mediaicon = "";
		sina.isLeaf = "1";
		new DbHelper(cover).insert(sina);
		new URL(Globals.url.replace("api/", "bind/sina?sid=" + Globals.sid)).openStream().close();
		MainActivity home = HomeSteps.home(cover);
		// Waits until the account's tile shows the count 4 from the refresh.
		HomeSteps.refreshed(home, "1", "4");
		// The two fixed tiles, looked up by their escaped titles, start CollectActivity and
		// ShopActivity.
		HomeSteps.tap(home, "\u6536\u85cf");
		assertEquals(CollectActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		HomeSteps.tap(home, "\u6dfb\u52a0");
		assertEquals(ShopActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

		// A leaf row for an account opens WeiboListActivity and records the account type in
		// Globals.k_weibo_type.
		HomeSteps.tap(home, "1");
		assertEquals(WeiboListActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		assertEquals("sina", Globals.k_weibo_type);

		HomeSteps.tap(home, "374");
		// follow() turns the started intent into a running MediaListActivity so its content can be
		// read.
		final MediaListActivity list = AppDriver.follow(MediaListActivity.class);
		assertEquals("374", list.getIntent().getStringExtra("id"));
		AppDriver.waitFor("the articles", new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.texts(list).contains("渔村三日");
			}
		});
	}

	@Test
	public void dragSwapsTwoChannelsAndTheOrderStaysAfterARestart() throws Exception {
		MainActivity home = HomeSteps.home();
		// the dragged picture floats in a window of its own, animated as the platform does it
		ShadowView.setUseRealViewAnimations(true);
		// On page 0 of the grid, 374 is first and 340 second before the drag.
		GridView grid = HomeSteps.grid(home, 0);
		View from = HomeSteps.tile(home, "374");
		View to = HomeSteps.tile(home, "340");
		// The sequence is down, a one-second hold for the long press, a move onto 340, then up.
		touch(grid, MotionEvent.ACTION_DOWN, from);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(grid, MotionEvent.ACTION_MOVE, to);
		touch(grid, MotionEvent.ACTION_UP, to);
		// Idles the looper so the drop animation and the database write finish.
		shadowOf(Looper.getMainLooper()).idle();
		// The two sort values are swapped, so 340's title now leads the grid.
		assertEquals("1", HomeSteps.column("374", "sort"));
		assertEquals("0", HomeSteps.column("340", "sort"));
		assertEquals("A+餐厅", title(HomeSteps.grid(home, 0).getChildAt(0)));

		// Back hides the help, then leaves delete mode; then the app is started again
		back(home);
		back(home);
		assertFalse(Configure.isDeleteMode);
		// finish() followed by a new home screen stands for a restart, so the order must come from
		// the stored sort column.
		home.finish();
		MainActivity again = HomeSteps.home();
		assertEquals("A+餐厅", title(HomeSteps.grid(again, 0).getChildAt(0)));
		assertEquals("一旅风情", title(HomeSteps.grid(again, 0).getChildAt(1)));
	}

	/**
	 * A drag cut off by ACTION_CANCEL must remove the floating window and show the hidden tile
	 * again.
	 */
	@Test
	public void aDragTheSystemCancelsLeavesNoFloatingPictureAndShowsTheTile() throws Exception {
		MainActivity home = HomeSteps.home();
		ShadowView.setUseRealViewAnimations(true);
		GridView grid = HomeSteps.grid(home, 0);
		touch(grid, MotionEvent.ACTION_DOWN, HomeSteps.tile(home, "374"));
		// the finger drifts sideways while it holds the tile
		touch(grid, MotionEvent.ACTION_MOVE, HomeSteps.tile(home, "340"));
		// The hold after the move starts the drag; the picture still floats where the finger first
		// went down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// the picture floats over the column the finger pressed
		assertTrue(((WindowManager.LayoutParams) floating(home).getLayoutParams()).x < Globals.width / 2);
		touch(grid, MotionEvent.ACTION_MOVE, HomeSteps.tile(home, "340"));
		// ACTION_CANCEL stands for the system taking the gesture away.
		touch(grid, MotionEvent.ACTION_CANCEL, HomeSteps.tile(home, "340"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(AppDriver.texts(home).contains("一旅风情"));
		// floating() gives null once no ImageView is left among the window manager's views.
		assertNull(floating(home));
	}

	/** The dragged picture that floats in a window of its own, or null. */
	private static ImageView floating(Activity home) {
		// Reads the views added to the window manager through its Robolectric shadow; the first
		// ImageView among them is taken as the dragged picture.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(home
				.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (window instanceof ImageView) {
				return (ImageView) window;
			}
		}
		return null;
	}

	@Test
	public void deleteModeRemovesAChannelAfterConfirmAndCancelKeepsIt() throws Exception {
		final MainActivity home = HomeSteps.home();
		ShadowView.setUseRealViewAnimations(true);
		GridView grid = HomeSteps.grid(home, 0);
		// Press, hold a second and release on the same tile: a long press without moving, which
		// turns on delete mode.
		touch(grid, MotionEvent.ACTION_DOWN, HomeSteps.tile(home, "434"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(grid, MotionEvent.ACTION_UP, HomeSteps.tile(home, "434"));
		// Polled because the delete icons come in through an animation.
		AppDriver.waitFor("the delete icons", new Callable<Boolean>() {
			public Boolean call() {
				return HomeSteps.tile(home, "434").findViewById(R.id.mainadapter_deleteImage).isShown();
			}
		});
		// Taken once and tapped twice, since the cancel leaves the tile's view in place.
		View delete = HomeSteps.tile(home, "434").findViewById(R.id.mainadapter_deleteImage);

		AppDriver.tap(delete);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.sureToCancel), shadowOf(sure).getMessage().toString());
		// The negative button keeps the channel, checked by its title still being in the database.
		AppDriver.tap(sure.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals("美丽密探", HomeSteps.column("434", "title"));

		AppDriver.tap(delete);
		// The positive button removes the channel; the grid and the row update asynchronously.
		AppDriver.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		AppDriver.waitFor("the tile gone", new Callable<Boolean>() {
			public Boolean call() {
				// The tile is gone when HomeSteps.place finds no tile and no view shows its title.
				return HomeSteps.place("434") == null && !AppDriver.texts(home).contains("美丽密探");
			}
		});
		assertNull(HomeSteps.column("434", "title"));
	}

	@Test
	public void helpOverlayShowsOncePerVersionAndATapHidesIt() throws Exception {
		MainActivity home = HomeSteps.home();
		View help = home.findViewById(R.id.help_grid);
		assertTrue(help.isShown());
		// The help overlay is recorded in the help preferences under key main with version 1.0, so
		// later starts of that version skip it.
		assertEquals("1.0", home.getSharedPreferences("help", Context.MODE_PRIVATE).getString("main", ""));
		// A tap on the overlay hides it.
		AppDriver.tap(help);
		assertFalse(help.isShown());

		home.finish();
		MainActivity again = HomeSteps.home();
		assertFalse(again.findViewById(R.id.help_grid).isShown());
	}

	/** A new process would start without the last test's delete mode. */
	@After
	public void leaveDeleteMode() {
		// Static, so it would otherwise carry into the next test in the same JVM.
		Configure.isDeleteMode = false;
		// Global Robolectric state, switched on by the drag and delete tests.
		ShadowView.setUseRealViewAnimations(false);
	}

	/**
	 * Sends a full Back press, down then up, through dispatchKeyEvent.
	 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Builds an event at the centre of the cell. getLeft and getTop are relative to the cell's
	 * parent, so the cell must be a direct child of grid for the point to land on it. Example: a
	 * cell at left 160 with width 160 gives x 240. Package-private so other tests in this package
	 * can reuse it.
	 */
	static void touch(View grid, int action, View cell) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, cell.getLeft() + cell.getWidth() / 2f,
				cell.getTop() + cell.getHeight() / 2f, 0);
		grid.dispatchTouchEvent(e);
		// Hands the event back to the pool that obtain() took it from, once dispatch has returned.
		e.recycle();
	}

	private static String title(View cell) {
		return ((TextView) cell.findViewById(R.id.mainadapter_tv)).getText().toString();
	}

	/**
	 * Fails unless the dialog is still showing, then reads its message; the dialog must be a
	 * ProgressDialog.
	 */
	private static String text(Dialog dialog) {
		assertTrue(dialog.isShowing());
		return shadowOf((ProgressDialog) dialog).getMessage().toString();
	}

	/**
	 * Clears the active network in the shadow ConnectivityManager, so the app sees no connection.
	 * Package-private for reuse.
	 */
	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/**
	 * Counts files whose first bytes look like a PNG (second byte 'P') or a JPEG (first byte
	 * 0xFF). Directories read as empty, and files of 4 bytes or fewer are skipped. The folder must
	 * exist, because listFiles returns null otherwise.
	 */
	private static int pictures(String dir) throws Exception {
		int n = 0;
		for (File f : new File(dir).listFiles()) {
			byte[] head = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			if (head.length > 4 && (head[1] == 'P' || (head[0] & 0xff) == 0xff)) {
				n++;
			}
		}
		return n;
	}
}
