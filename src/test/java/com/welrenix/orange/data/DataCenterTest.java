package com.welrenix.orange.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.welrenix.orange.BackendStandIn;
import com.welrenix.orange.entity.archive.ArchiveList;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.util.xmlUtil.CoverHandler;
import com.welrenix.orange.util.xmlUtil.MediaHandler;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.xml.sax.helpers.DefaultHandler;

/** The cover and channel lists as the app fetches them, from the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataCenterTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendStandIn.start();
	}

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Globals.FILE_PATH_COVER).mkdirs();
		new File(Globals.FILE_PATH_CACHE_XML).mkdirs();
	}

	/** DataCenter.execute, then the parse its caller does; the stream must have come. */
	private static void fetch(String url, int type, DefaultHandler handler) throws Exception {
		// ArrayBlockingQueue rejects null, so a null stream is queued as the text "no stream";
		// that also keeps it apart from a timeout, where poll returns null.
		final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
		DataCenter.execute(url, type, new CallBack() {
			@Override
			public void DataCallBack(InputStream is) {
				result.add(is == null ? "no stream" : is);
			}
		});
		Object is = result.poll(60, TimeUnit.SECONDS);
		// The message is what arrived: "no stream" for a null stream, or "null" when nothing came
		// within 60 seconds.
		assertTrue(String.valueOf(is), is instanceof InputStream);
		assertTrue(XmlSAXParser.excuteXmlParser(handler, (InputStream) is));
	}

	@Test
	public void coverGivesANewSidAndTheUpdate() throws Exception {
		// An empty sid makes the cover request act as a first start, so the reply must leave a
		// non-empty sid in Globals.
		Globals.sid = "";
		CoverHandler handler = new CoverHandler();
		fetch(Globals.k_url_cover + "?pdsn=x&pdname=androidphone&sid=&ver=1.0&params=480x800", Globals.TYPE_COVER, handler);
		assertFalse(Globals.sid.equals(""));
		// String compareTo is lexical: a server version "1.1" passes, while "1.0" itself fails.
		assertTrue(Globals.server_version.compareTo("1.0") > 0);
		assertTrue(Globals.download_url.endsWith(".apk"));
		assertFalse(handler.getTipList().isEmpty());
		// Both lists come from one reply and must have the same length.
		assertEquals(handler.getTipList().size(), handler.getCoverTipList().size());
	}

	@Test
	public void channelListPagesToItsEnd() throws Exception {
		// a seeded channel url, with the empty sid of a first start
		MediaHandler handler = new MediaHandler();
		fetch(Globals.url + "archivelist/channelid/374/sid/", Globals.TYPE_NORMAL, handler);
		ArchiveList list = handler.getArchiveList();
		assertEquals("374", list.getChannel().id);
		assertEquals("0", list.getChannel().isLeaf);
		Item first = list.getAlItem().get(0);
		assertNotNull(first.getLitpic());
		int items = list.getAlItem().size();
		String next = list.getNextPageUrl();
		// The last page reports "" as its next-page URL, which ends the loop.
		while (!next.equals("")) {
			// A new handler for each page, so each size added covers only that page; items holds
			// the running total.
			handler = new MediaHandler();
			fetch(next, Globals.TYPE_NORMAL, handler);
			items += handler.getArchiveList().getAlItem().size();
			next = handler.getArchiveList().getNextPageUrl();
		}
		// Passes only if at least one later page added at least one item.
		assertTrue(items > list.getAlItem().size());
	}

	/** What DataCenter.execute hands its callback, as text, or null for no stream. */
	private static String read(String url, int type) throws Exception {
		// As in fetch, a null stream is queued as the text "null" and mapped back to null on
		// return; a read failure is queued as the exception's text, which then fails the caller's
		// comparison.
		final BlockingQueue<String> result = new ArrayBlockingQueue<String>(1);
		DataCenter.execute(url, type, new CallBack() {
			@Override
			public void DataCallBack(InputStream is) {
				try {
					result.add(is == null ? "null" : new String(is.readAllBytes(), "UTF-8"));
				} catch (Exception e) {
					result.add(e.toString());
				}
			}
		});
		String text = result.poll(60, TimeUnit.SECONDS);
		return text.equals("null") ? null : text;
	}

	private static File cached(String url, int type, String text, long age) throws Exception {
		// Writes into the exact file DataCenter caches this url and type under, then backdates it
		// by age milliseconds so the cache sees a file that old.
		File file = DataCenter.getFile(url, type);
		java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
		file.setLastModified(System.currentTimeMillis() - age);
		return file;
	}

	@Test
	public void listsComeFromAnHourOldCacheUnlessNewOrRefreshedAndCoversFromTheNetworkFirst() throws Exception {
		String list = Globals.url + "archivelist/channelid/340/sid/";
		String gone = Globals.url + "archivelist/channelid/99999/sid/";
		// nothing cached: the network, and its bytes are kept
		String fresh = read(list, Globals.TYPE_NORMAL);
		assertTrue(fresh.contains("巷子里的牛肉面"));
		assertTrue(DataCenter.getFile(list, Globals.TYPE_NORMAL).exists());
		// younger than an hour: the file
		cached(list, Globals.TYPE_NORMAL, "<root>kept</root>", 0);
		assertEquals("<root>kept</root>", read(list, Globals.TYPE_NORMAL));
		// unless the channel has new articles, or a refresh asks
		Globals.hasNew = true;
		assertEquals(fresh, read(list, Globals.TYPE_NORMAL));
		Globals.hasNew = false;
		// The network read just above rewrote the cache with the fresh bytes, so the kept file is
		// written again before the refresh check.
		cached(list, Globals.TYPE_NORMAL, "<root>kept</root>", 0);
		Globals.isRefresh = true;
		assertEquals(fresh, read(list, Globals.TYPE_NORMAL));
		Globals.isRefresh = false;
		// older than an hour: the network again
		cached(list, Globals.TYPE_NORMAL, "<root>old</root>", Globals.timeMillis + 60000);
		assertEquals(fresh, read(list, Globals.TYPE_NORMAL));
		// an old file still serves when the server has nothing; a cover always asks first
		cached(gone, Globals.TYPE_NORMAL, "<root>old</root>", Globals.timeMillis + 60000);
		assertEquals("<root>old</root>", read(gone, Globals.TYPE_NORMAL));
		// A cover file of age zero is still only the fallback: the network is asked first and,
		// getting nothing, the file is returned.
		cached(gone, Globals.TYPE_COVER, "<root>cover</root>", 0);
		assertEquals("<root>cover</root>", read(gone, Globals.TYPE_COVER));
		new File(DataCenter.getFile(gone, Globals.TYPE_COVER).getPath()).delete();
		// With the cover file deleted and nothing from the server, the callback gets a null
		// stream, which read returns as null.
		assertNull(read(gone, Globals.TYPE_COVER));
	}
}
