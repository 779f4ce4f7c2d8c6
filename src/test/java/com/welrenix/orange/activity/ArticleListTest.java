package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ListView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.HomeSteps;
import com.welrenix.orange.R;
import com.welrenix.orange.ReadingDriver;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.util.SettingPreference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J16-J18: a channel's article list, its sub-channels, subscribing from it. */
@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {

	@Test
	public void listIsCachedRefreshedByPullAndPagedToItsEnd() throws Exception {
		// final so the polling callback below can read it, while home is reassigned after each
		// return to the grid.
		final MainActivity home0 = ReadingDriver.home();
		MainActivity home = home0;
		// a channel had one article at the last visit: a refresh of home finds two new ones
		count("3");
		// The count write below must come after home's own refresh has ended, or that refresh
		// could write the row back over it.
		AppDriver.waitFor("home's refresh over", new Callable<Boolean>() {
			public Boolean call() {
				return !home0.isRef;
			}
		});
		DbHelper db = new DbHelper(home);
		// With the stored count at 1 and the backend giving 3, the tapped refresh below finds 3 -
		// 1 = 2 new articles, which the list then badges.
		db.getWritableDatabase().execSQL("update channel set count = ? where id = ?",
				new Object[] { "1", "590" });
		db.close();
		AppDriver.tap(home.findViewById(R.id.refreshImage));
		count("3");
		MediaListActivity list = ReadingDriver.openChannel(home, "家有萌宠", "橘猫的一天");
		// the hot article wears the hot badge, the other new one the new badge
		View hot = ReadingDriver.row(list, "橘猫的一天").findViewById(R.id.leftTopImage);
		assertTrue(hot.isShown());
		assertEquals(R.drawable.hot, ReadingDriver.background(hot));
		assertEquals(R.drawable.sign_new, ReadingDriver.background(ReadingDriver.row(list, "带狗狗去游泳")
				.findViewById(R.id.leftTopImage)));
		AppDriver.tap(list.findViewById(R.id.backImage));
		// openChannel stopped home via leaveHome, so backHome restarts it before the next tile can
		// be tapped.
		home = ReadingDriver.backHome();

		list = ReadingDriver.openChannel(home, "一旅风情", "渔村三日");
		String url = list.getIntent().getStringExtra("url");
		// The cache file is named by the MD5 of the list URL the tile passed in the intent.
		File cache = ReadingDriver.cacheFile(url);
		assertTrue(cache.exists());
		AppDriver.tap(list.findViewById(R.id.backImage));
		home = ReadingDriver.backHome();

		// within the hour the list comes from the cache file
		String xml = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
		// Changing a title in the cache file shows, when the list reopens, that it was read from
		// the file and not fetched.
		Files.write(cache.toPath(), xml.replace("渔村三日", "渔村三日（旧）").getBytes(StandardCharsets.UTF_8));
		list = ReadingDriver.openChannel(home, "一旅风情", "渔村三日（旧）");

		// pulling the list down fetches it anew and saves it
		final ListView rows = (ListView) list.findViewById(R.id.mediaList_listView);
		// The drag runs through y = 10, 79, 355, 700, 700, since (700 - 10) / 10 = 69 and (700 -
		// 10) / 2 = 345; the last event lifts the finger.
		ReadingDriver.drag(rows, 10, 700);
		ReadingDriver.waitShown(list, "渔村三日");
		assertTrue(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8)
				.contains("<title>渔村三日</title>"));

		// at the end of the list the next page is appended, after the last one "no more data"
		assertEquals(3, rows.getAdapter().getCount() - 1);
		// The adapter counts a header view besides the rows, so 4 entries here mean the first
		// page's 3 articles.
		ReadingDriver.scrollToEnd(rows);
		AppDriver.waitFor("the second page", new Callable<Boolean>() {
			public Boolean call() {
				// The second page counts as appended once the adapter holds six entries, against
				// four before the scroll.
				return rows.getAdapter().getCount() == 1 + 4 + 1;
			}
		});
		ReadingDriver.scrollToEnd(rows);
		final View noMore = list.findViewById(R.id.noMoreDataImage);
		AppDriver.waitFor("no more data", new Callable<Boolean>() {
			public Boolean call() {
				return noMore.isShown();
			}
		});
		ReadingDriver.waitShown(list, "山顶看星星");
		// The loading text must be gone as well, so the end of the list is not still showing as
		// busy.
		assertFalse(AppDriver.texts(list).contains(list.getString(R.string.isloadingdata)));
	}

	@Test
	public void subChannelChosenFromTheTitleDropDownShowsItsArticles() throws Exception {
		MediaListActivity list = ReadingDriver.openChannel(ReadingDriver.home(), "一旅风情", "渔村三日");
		// Tapping the title area opens the drop-down of sub-channels.
		AppDriver.tap(list.findViewById(R.id.show_media_title_Layout));
		ReadingDriver.waitShown(list, "山野");
		assertTrue(AppDriver.texts(list).contains("海滨"));
		ReadingDriver.tap(list, "山野");
		final MediaListActivity shown = list;
		AppDriver.waitFor("the sub-channel's articles", new Callable<Boolean>() {
			public Boolean call() {
				List<String> texts = AppDriver.texts(shown);
				// Both conditions are needed: the new article must appear and the parent's must be
				// gone, so the list was replaced and not added to.
				return texts.contains("古村的石板路") && !texts.contains("渔村三日");
			}
		});
		assertEquals("一旅风情", ((TextView) list.findViewById(R.id.mediaList_titleTv)).getText().toString());
		// The sub-channel's list is cached under its own URL, which ends in the session's sid.
		assertTrue(ReadingDriver.cacheFile(Globals.k_url_getChannelList + "/374/sid/" + Globals.sid).exists());
	}

	@Test
	public void channelOpenedFromTheStoreIsSubscribedByTheMenuAndJoinsHome() throws Exception {
		MainActivity home = ReadingDriver.home();
		AppDriver.tap(home.findViewById(R.id.button_topadd));
		ReadingDriver.leaveHome();
		// The store opens from home's add button, so home is stopped first.
		ShopActivity shop = AppDriver.follow(ShopActivity.class);
		ReadingDriver.waitShown(shop, "旅行美食");
		ReadingDriver.tap(shop, "旅行美食");
		ReadingDriver.waitShown(shop, "城市漫步");
		ReadingDriver.tap(shop, "城市漫步");
		MediaListActivity list = AppDriver.follow(MediaListActivity.class);
		ReadingDriver.waitShown(list, "老城区的早市");

		ReadingDriver.press(list, KeyEvent.KEYCODE_MENU);
		assertTrue(list.findViewById(R.id.mediaMenuLayout).isShown());
		AppDriver.tap(list.findViewById(R.id.addLayout));
		assertEquals(list.getString(R.string.add_channel_success), ShadowToast.getTextOfLatestToast());
		// The subscribe both stores the row under id 912 and shows a success toast.
		assertTrue(new DbHelper(list).isExists("912"));
		// with its icon, which the store's "my ADD+" reads
		assertTrue(HomeSteps.column("912", "mediaicon").endsWith("/img/channel/912.png"));

		AppDriver.tap(list.findViewById(R.id.backImage));
		home = ReadingDriver.backHome();
		final MainActivity shown = home;
		AppDriver.waitFor("the new tile", new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.texts(shown).contains("城市漫步");
			}
		});
	}

	@Test
	public void withoutAutomaticPicturesARecycledRowShowsOnlyItsOwnButtonAndPicture() throws Exception {
		SettingPreference.setBooleanPreference(AppDriver.app(), SettingPreference.TEXTMODE, false);
		MediaListActivity list = ReadingDriver.openChannel(ReadingDriver.home(), "一旅风情", "渔村三日");
		ListView rows = (ListView) list.findViewById(R.id.mediaList_listView);
		// Unwrapping the header adapter makes positions index the articles alone, as position()
		// expects.
		ListAdapter adapter = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
		View row = ReadingDriver.row(list, "渔村三日");
		View button = row.findViewById(R.id.downloadImage);
		assertTrue(button.isShown());
		// the list hands the row on to another article as a scroll does: first one without a picture
		adapter.getView(position(adapter, "一篇没有图的短记"), row, rows);
		assertFalse(button.isShown());
		// a tap on the button, and the row goes to another pictured article before the picture comes
		adapter.getView(position(adapter, "渔村三日"), row, rows);
		final File pictures = new File(Globals.FILE_PATH_CACHE_JPG);
		// The JPG cache's file count before the tap tells when the download has saved its picture.
		final int before = pictures.list().length;
		AppDriver.tap(button);
		adapter.getView(position(adapter, "古村的石板路"), row, rows);
		AppDriver.waitFor("the picture saved", () -> pictures.list().length > before);
		// the download's thread decodes the picture and hands it to the main thread
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(button.isShown());
		// The picture fetched for 渔村三日 must not show on the row now holding 古村的石板路.
		assertNull(row.findViewById(R.id.mediaList_adapter_logo).getBackground());
	}

	/**
	 * Linear search by title over the unwrapped adapter; a missing title fails the test instead of
	 * returning an index.
	 */
	private static int position(ListAdapter adapter, String title) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (title.equals(((Item) adapter.getItem(i)).getTitle())) {
				return i;
			}
		}
		throw new AssertionError("no " + title);
	}

	@Test
	public void uncachedListOfflineSaysNoNetAndCannotBeSubscribed() throws Exception {
		MainActivity home = ReadingDriver.home();
		ReadingDriver.offline();
		// Offline is set before the tap, so the list has neither a cache file nor a backend.
		ReadingDriver.tap(home, "A+餐厅");
		ReadingDriver.leaveHome();
		MediaListActivity list = AppDriver.follow(MediaListActivity.class);
		final String noNet = list.getString(R.string.noNet);
		AppDriver.waitFor("the no-network toast", new Callable<Boolean>() {
			public Boolean call() {
				return noNet.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After the reset the latest toast can only come from the menu's add, so a missing toast
		// fails the equality.
		ShadowToast.reset();
		ReadingDriver.press(list, KeyEvent.KEYCODE_MENU);
		AppDriver.tap(list.findViewById(R.id.addLayout));
		assertEquals(noNet, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNextPageThatFailsSaysTimeoutAndAddsNothing() throws Exception {
		MediaListActivity list = ReadingDriver.openChannel(ReadingDriver.home(), "一旅风情", "渔村三日");
		// The backend stops after the first page has loaded, so only the next page fails.
		ReadingDriver.backendDown();
		final ListView rows = (ListView) list.findViewById(R.id.mediaList_listView);
		ReadingDriver.scrollToEnd(rows);
		waitTimeout(list);
		// One header, the three first-page rows and one more view: the failed page added no
		// articles.
		assertEquals(1 + 3 + 1, rows.getAdapter().getCount());
		assertFalse(list.findViewById(R.id.noMoreDataImage).isShown());
	}

	@Test
	public void aListThatFailsToLoadSaysTimeoutOnceAndLoadsOnTheNextRefresh() throws Exception {
		MainActivity home = ReadingDriver.home();
		ReadingDriver.backendDown();
		ReadingDriver.tap(home, "一旅风情");
		ReadingDriver.leaveHome();
		MediaListActivity list = AppDriver.follow(MediaListActivity.class);
		waitTimeout(list);
		// a refresh while the backend is still away fails the same way, once
		ShadowToast.reset();
		ReadingDriver.press(list, KeyEvent.KEYCODE_MENU);
		AppDriver.tap(list.findViewById(R.id.refreshLayout));
		waitTimeout(list);
		// the backend back, the next refresh loads the list
		AppDriver.device();
		ReadingDriver.press(list, KeyEvent.KEYCODE_MENU);
		AppDriver.tap(list.findViewById(R.id.refreshLayout));
		ReadingDriver.waitShown(list, "渔村三日");
		// Counted since the reset, only the second failure's toast appears; the successful load
		// adds none.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void aListSavedCutShortSaysTimeout() throws Exception {
		MediaListActivity list = ReadingDriver.openChannel(ReadingDriver.home(), "一旅风情", "渔村三日");
		File cache = ReadingDriver.cacheFile(list.getIntent().getStringExtra("url"));
		AppDriver.tap(list.findViewById(R.id.backImage));
		MainActivity home = ReadingDriver.backHome();
		// the saved list cut short, as a write broken off leaves it, and the backend away
		Files.write(cache.toPath(), Arrays.copyOf(Files.readAllBytes(cache.toPath()), 40));
		AppDriver.waitFor("the home tiles", AppDriver.gridShown(home));
		ReadingDriver.backendDown();
		ShadowToast.reset();
		ReadingDriver.tap(home, "一旅风情");
		ReadingDriver.leaveHome();
		list = AppDriver.follow(MediaListActivity.class);
		waitTimeout(list);
	}

	private static void waitTimeout(MediaListActivity list) throws Exception {
		final String timeout = list.getString(R.string.net_timeout);
		// This only passes if the latest toast's text equals net_timeout; callers reset
		// ShadowToast first when an earlier timeout toast would match already.
		AppDriver.waitFor("the timeout toast", new Callable<Boolean>() {
			public Boolean call() {
				return timeout.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits until home stored the count of 家有萌宠's articles the backend gave. */
	private static void count(final String count) throws Exception {
		AppDriver.waitFor("the channel count " + count, new Callable<Boolean>() {
			public Boolean call() {
				// Each poll opens its own helper and closes both cursor and database in finally,
				// so repeated polls leave none open.
				DbHelper db = new DbHelper(AppDriver.app());
				Cursor c = db.getReadableDatabase()
						.rawQuery("select count from channel where id = ?", new String[] { "590" });
				try {
					return c.moveToFirst() && count.equals(c.getString(0));
				} finally {
					c.close();
					db.close();
				}
			}
		});
	}
}
