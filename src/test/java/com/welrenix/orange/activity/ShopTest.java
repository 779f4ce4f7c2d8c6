package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.BackendStandIn;
import com.welrenix.orange.HomeSteps;
import com.welrenix.orange.R;
import com.welrenix.orange.ReadingDriver;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.util.ShopChildAContent;
import com.welrenix.orange.util.ShopContentBak;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The channel store: browse, subscribe, search and open (J12-J15), and the 51-channel limit. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	@Test
	public void storeShowsGroupsAdsAndAGroupsChannelsWithTheirCounts() throws Exception {
		MainActivity home = HomeSteps.home();
		// offline with no store kept yet: nothing to show
		new File(Globals.FILE_PATH_COVER + "shop.xml").delete();
		// Drops the active network and keeps the old one so it can be restored.
		NetworkInfo mobile = network(null);
		HomeSteps.tap(home, "\u6dfb\u52a0");
		ShopActivity offline = AppDriver.follow(ShopActivity.class);
		// With nothing kept and no network, the store only shows the noNet toast.
		assertEquals(offline.getString(R.string.noNet), ShadowToast.getTextOfLatestToast());
		AppDriver.tap(offline.findViewById(R.id.closeImage));

		// online, but the backend can't be reached: nothing to show, and the next visit asks again
		network(mobile);
		ReadingDriver.backendDown();
		HomeSteps.tap(home, "\u6dfb\u52a0");
		ShopActivity unreached = AppDriver.follow(ShopActivity.class);
		AppDriver.tap(unreached.findViewById(R.id.closeImage));
		BackendStandIn.start();

		// online: the store comes from the server
		ShopActivity shop = shop(home);
		List<String> texts = AppDriver.texts(shop);
		for (String group : new String[] { "我的ADD+", "旅行美食", "生活娱乐", "微博" }) {
			assertTrue(group, texts.contains(group));
		}
		// three ads flip at the head of the groups; a tap on their row beside them opens no group
		assertEquals(3, ((ViewGroup) shop.findViewById(R.id.shop_flipper)).getChildCount());
		// Row 0 of the group list holds the ads; tapping it leaves the group list shown.
		AppDriver.tapItem(list(shop, R.id.groupList).getChildAt(0));
		assertTrue(list(shop, R.id.groupList).isShown());

		// Opening a group shows its channels in childList, each with its subscriber count and
		// weekly updates, and puts the group's name in the title.
		click(list(shop, R.id.groupList), "生活娱乐");
		row(list(shop, R.id.childList), "家有萌宠");
		texts = AppDriver.texts(shop);
		assertTrue(texts.contains("家有萌宠"));
		assertTrue(texts.contains("930人已添加"));
		assertTrue(texts.contains("更新3篇/周"));
		assertEquals("生活娱乐", ((TextView) shop.findViewById(R.id.shopTitle)).getText().toString());

		// Back returns to the groups; "my ADD+" lists the subscribed channels from the database
		shop.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		click(list(shop, R.id.groupList), "我的ADD+");
		row(list(shop, R.id.childList), "A+餐厅");
	}

	@Test
	public void subscribingAddsTheChannelToHome() throws Exception {
		MainActivity home = HomeSteps.home();
		ShopActivity shop = shop(home);
		click(list(shop, R.id.groupList), "旅行美食");
		View row = row(list(shop, R.id.childList), "城市漫步");
		// The add icon shows on a channel not yet subscribed and hides after subscribing.
		View add = row.findViewById(R.id.shopImage_add);
		assertTrue(add.isShown());
		NetworkInfo mobile = network(null);
		// While offline, the tap only shows a toast, and no row for 912 is written.
		AppDriver.tap(add);
		assertEquals(shop.getString(R.string.noNet), ShadowToast.getTextOfLatestToast());
		assertNull(HomeSteps.column("912", "title"));
		network(mobile);
		AppDriver.tap(add);
		assertEquals(View.INVISIBLE, add.getVisibility());
		assertEquals("城市漫步", HomeSteps.column("912", "title"));
		// The new row gets sort 8, which places it after the channels already on the home screen.
		assertEquals("8", HomeSteps.column("912", "sort"));
		// "my ADD+" lists it at once, at its end
		shop.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		click(list(shop, R.id.groupList), "我的ADD+");
		final ListView mine = list(shop, R.id.childList);
		// Scrolls to the last entry on each poll, because only laid-out rows are searched.
		AppDriver.waitFor("城市漫步 in my ADD+", () -> {
			mine.setSelection(mine.getCount() - 1);
			return AppDriver.find(mine, "城市漫步") != null;
		});

		AppDriver.tap(shop.findViewById(R.id.closeImage));
		assertTrue(shop.isFinishing());
		HomeSteps.backToHome();
		// a moment later the favourites tile that the home screen shows opens the favourites
		Thread.sleep(1000);
		// The decor view is measured and laid out by hand at its current size, so the tiles have
		// positions before one is tapped.
		View window = home.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
		window.layout(0, 0, window.getWidth(), window.getHeight());
		AppDriver.tapItem(favourites(home));
		assertEquals(CollectActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		// The new tile is refreshed with the server count 2 and shown on the grid.
		HomeSteps.refreshed(home, "912", "2");
		assertTrue(AppDriver.texts(home).contains("城市漫步"));
	}

	@Test
	public void searchFindsChannelsByNameAndComplainsOfBlankOrNoMatch() throws Exception {
		ShopActivity shop = shop(HomeSteps.home());
		View search = shop.findViewById(R.id.button_search);
		EditText box = (EditText) shop.findViewById(R.id.editText_search);
		AppDriver.tap(search);
		assertTrue(box.isShown());
		// Spaces alone count as blank input.
		box.setText("  ");
		AppDriver.tap(search);
		assertEquals(shop.getString(R.string.cannot_input_none), ShadowToast.getTextOfLatestToast());
		box.setText("高尔夫");
		AppDriver.tap(search);
		assertEquals(shop.getString(R.string.noSearchChannel), ShadowToast.getTextOfLatestToast());

		// Lower-case a+ finds A+餐厅, so the match ignores case; exactly one result besides header
		// views.
		box.setText("a+");
		AppDriver.tap(search);
		ListView results = list(shop, R.id.childList);
		assertTrue(results.isShown());
		assertEquals(1, results.getAdapter().getCount() - results.getHeaderViewsCount());
		row(results, "A+餐厅");
		// The title shows the query as typed.
		assertEquals("a+", ((TextView) shop.findViewById(R.id.shopTitle)).getText().toString());
		click(results, "A+餐厅");
		Intent list = AppDriver.nextStarted();
		assertEquals(MediaListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("340", list.getStringExtra("id"));
	}

	@Test
	public void storeOpensAdsChannelsRecommendationsAndTheWeiboBind() throws Exception {
		MainActivity home = HomeSteps.home();
		// a channel row: its article list
		ShopActivity shop = shop(home);
		click(list(shop, R.id.groupList), "旅行美食");
		// A channel row starts its list with from set to shop, and the store finishes.
		click(list(shop, R.id.childList), "一旅风情");
		Intent channel = AppDriver.nextStarted();
		assertEquals(MediaListActivity.class.getName(), channel.getComponent().getClassName());
		assertEquals("374", channel.getStringExtra("id"));
		assertEquals("shop", channel.getStringExtra("from"));
		assertTrue(shop.isFinishing());

		// on a later visit the store is kept, and so are the ads at its head: a tap on a picture
		final ShopActivity again = shop(home);
		// The ads appear only once the kept store is laid out, so the view may not exist yet.
		AppDriver.waitFor("the ads", () -> again.findViewById(R.id.shop_flipper) != null
				&& again.findViewById(R.id.shop_flipper).isShown());
		View ad = again.findViewById(R.id.shop_flipper);
		assertEquals(3, ((ViewGroup) ad).getChildCount());
		// A down and an up 50 ms apart at (50, 50) inside the flipper make a tap on the shown ad.
		long t = SystemClock.uptimeMillis();
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		Intent adList = AppDriver.nextStarted();
		assertEquals(MediaListActivity.class.getName(), adList.getComponent().getClassName());
		assertTrue(adList.getStringExtra("url").contains("channelid/374/"));
		assertTrue(again.isFinishing());

		// a group's recommendation picture: an article
		shop = shop(home);
		click(list(shop, R.id.groupList), "生活娱乐");
		ListView children = list(shop, R.id.childList);
		row(children, "家有萌宠");
		// The first clickable view in the group's first row opens an article.
		AppDriver.tap(first(children.getChildAt(0)));
		Intent article = AppDriver.nextStarted();
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		assertTrue(article.getStringExtra("urlIntentID").contains("archive/id/10401"));

		// a weibo channel not yet bound: the bind page
		shop = shop(home);
		click(list(shop, R.id.groupList), "微博");
		click(list(shop, R.id.childList), "新浪微博");
		Intent bind = AppDriver.nextStarted();
		assertEquals(WebViewActivity.class.getName(), bind.getComponent().getClassName());
		// A channel for an unbound account opens a WebViewActivity on the bind page for this
		// session id.
		assertTrue(bind.getStringExtra("url").contains("bind/sina?sid=" + Globals.sid));
	}

	@Test
	public void keptAdsOpenThePageShownAndNoAdsOpenNothing() throws Exception {
		MainActivity home = HomeSteps.home();
		final File kept = new File(Globals.FILE_PATH_COVER + "shop.xml");
		// Waits until the home screen has written the store file.
		AppDriver.waitFor("the store kept", () -> kept.length() > 0);
		String store = new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8);
		// the first ad of the kept store has no picture: two pages, each opening its own ad
		Files.write(kept.toPath(), store.replaceFirst("(</groups><recommend><commend>)<sub .*?</sub>", "$1")
				.getBytes(StandardCharsets.UTF_8));
		// The first sub element after the opening commend tag was cut from the kept XML; the
		// non-greedy match removes only that one. As a result the flipper and its page table each
		// hold two entries, and the tap opens article 10101.
		ShopActivity shop = shop(home);
		View ads = shop.findViewById(R.id.shop_flipper);
		assertEquals(2, ((ViewGroup) ads).getChildCount());
		assertEquals(2, ((ViewGroup) shop.findViewById(R.id.shopad_table)).getChildCount());
		tapAd(ads);
		Intent ad = AppDriver.nextStarted();
		assertEquals(ArticleActivity.class.getName(), ad.getComponent().getClassName());
		assertTrue(ad.getStringExtra("urlIntentID").contains("archive/id/10101"));

		// in a new process the kept store has no ads: a tap on their place opens nothing
		forgetTheStore();
		// Everything from the recommend section to the last closing recommend tag is cut, leaving
		// a store with no ads; forgetTheStore first cleared what was kept in memory.
		Files.write(kept.toPath(), store.replaceFirst("</groups><recommend>.*</recommend>", "</groups>")
				.getBytes(StandardCharsets.UTF_8));
		shop = shop(home);
		tapAd(shop.findViewById(R.id.shop_flipper));
		// No intent is started and the store stays open.
		assertNull(AppDriver.nextStarted());
		assertFalse(shop.isFinishing());
	}

	private static void tapAd(View ads) {
		// Down, then up 50 ms later, at (50, 50) in the view's own coordinates.
		long t = SystemClock.uptimeMillis();
		ads.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		ads.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
	}

	/** The shown tile of the home grid with the favourites picture. */
	private static View favourites(MainActivity home) {
		// Searches every page and every tile on it; a tile counts only if its image is shown and
		// was created from the icon_fav resource.
		ViewGroup pages = (ViewGroup) home.findViewById(R.id.scrollLayout);
		for (int p = 0; p < pages.getChildCount(); p++) {
			ViewGroup grid = (ViewGroup) pages.getChildAt(p);
			for (int i = 0; i < grid.getChildCount(); i++) {
				ImageView logo = (ImageView) grid.getChildAt(i).findViewById(R.id.mainadapter_image);
				if (logo.isShown() && logo.getDrawable() != null
						&& shadowOf(logo.getDrawable()).getCreatedFromResId() == R.drawable.icon_fav) {
					return grid.getChildAt(i);
				}
			}
		}
		// Fails the test instead of returning null.
		throw new AssertionError("no favourites tile shown");
	}

	@Test
	public void moreThan51ChannelsRefusesSubscribingAndBinding() throws Exception {
		MainActivity home = HomeSteps.home();
		DbHelper db = new DbHelper(home);
		// 374 is removed first so that it can be refused below.
		db.delete("374");
		// Fills the table with blank channels up to exactly 51 rows; with 7 rows left, the loop
		// adds x7 to x50.
		for (int i = db.getCount(); i < 51; i++) {
			Channel c = new Channel();
			c.id = "x" + i;
			c.title = c.url = c.imageUrl = c.mediaicon = c.isLeaf = "";
			db.insert(c);
		}
		ShopActivity shop = shop(home);
		click(list(shop, R.id.groupList), "旅行美食");
		// the 52nd is still taken
		AppDriver.tap(row(list(shop, R.id.childList), "城市漫步").findViewById(R.id.shopImage_add));
		// The 52nd subscription is accepted, so the refusal only comes once there are more than 51
		// rows.
		assertEquals(52, db.getCount());
		assertEquals("城市漫步", HomeSteps.column("912", "title"));

		// At 52 rows, adding 374 gives the cannot_add_again toast and writes no row.
		AppDriver.tap(row(list(shop, R.id.childList), "一旅风情").findViewById(R.id.shopImage_add));
		assertEquals(shop.getString(R.string.cannot_add_again), ShadowToast.getTextOfLatestToast());
		assertNull(HomeSteps.column("374", "title"));

		// nor is a weibo account bound
		shop.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		// Cleared so the check below sees a toast raised by the bind tap, not the earlier one.
		ShadowToast.reset();
		click(list(shop, R.id.groupList), "微博");
		click(list(shop, R.id.childList), "新浪微博");
		assertEquals(shop.getString(R.string.cannot_add_again), ShadowToast.getTextOfLatestToast());
		// The bind is refused, so the store stays open.
		assertFalse(shop.isFinishing());
	}

	/** A new process starts with no store kept in memory. */
	@After
	public void forgetTheStore() {
		// The singleton holds the store between visits in three lists and two flags; resetting
		// them makes the next visit start with nothing kept.
		ShopContentBak kept = ShopChildAContent.getInstance();
		kept.shops.clear();
		kept.shopl.clear();
		kept.shopChannelList.clear();
		kept.setInited(false);
		kept.setIsFirst(true);
		// Static as well, so it is set back to false.
		Globals.editList = false;
	}

	/** Sets the active network (null: none); returns the one before. */
	private static NetworkInfo network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Read before the change so a caller can restore it with another call.
		NetworkInfo before = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return before;
	}

	/** The home screen's add tile, then the store with its groups. */
	private static ShopActivity shop(MainActivity home) throws Exception {
		HomeSteps.tap(home, "\u6dfb\u52a0");
		final ShopActivity shop = AppDriver.follow(ShopActivity.class);
		// Waits for either the group texts or a group's channel list, because the store may reopen
		// at the group shown last.
		AppDriver.waitFor("the store", () -> AppDriver.texts(shop).contains("旅行美食")
				|| shop.findViewById(R.id.childList).isShown());
		if (shop.findViewById(R.id.childList).isShown()) {
			// it opens at the group shown last; Back leads to the groups
			shop.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		}
		// Returns only once the group list shows, so callers can click a group at once.
		AppDriver.waitFor("the store's groups", () -> shop.findViewById(R.id.groupList).isShown());
		return shop;
	}

	private static ListView list(ShopActivity shop, int id) {
		return (ListView) shop.findViewById(id);
	}

	/** The shown row of the list holding that text, once laid out. */
	private static View row(final ListView list, final String text) throws Exception {
		// A one-element array lets the lambda pass the found row out.
		final View[] row = new View[1];
		AppDriver.waitFor("the row " + text, () -> {
			// Checks only the laid-out children, each with every text in its subtree, and only
			// while the list is shown.
			for (int i = 0; i < list.getChildCount(); i++) {
				List<String> texts = new ArrayList<String>();
				collect(list.getChildAt(i), texts);
				if (list.isShown() && texts.contains(text)) {
					row[0] = list.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return row[0];
	}

	private static void click(ListView list, String text) throws Exception {
		AppDriver.tapItem(row(list, text));
	}

	/** The first clickable view inside a view. */
	private static View first(View view) {
		// Depth-first in child order: a view with a click listener is returned before its children
		// are searched, and null is returned when none has one.
		if (view.hasOnClickListeners()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = first(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Adds, in pre-order, the text of every TextView in the subtree, including subclasses such as
	 * buttons and edit boxes.
	 */
	private static void collect(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
