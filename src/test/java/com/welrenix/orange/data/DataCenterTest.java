package com.welrenix.orange.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
		final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
		DataCenter.execute(url, type, new CallBack() {
			@Override
			public void DataCallBack(InputStream is) {
				result.add(is == null ? "no stream" : is);
			}
		});
		Object is = result.poll(60, TimeUnit.SECONDS);
		assertTrue(String.valueOf(is), is instanceof InputStream);
		assertTrue(XmlSAXParser.excuteXmlParser(handler, (InputStream) is));
	}

	@Test
	public void coverGivesANewSidAndTheUpdate() throws Exception {
		Globals.sid = "";
		CoverHandler handler = new CoverHandler();
		fetch(Globals.k_url_cover + "?pdsn=x&pdname=androidphone&sid=&ver=1.0&params=480x800", Globals.TYPE_COVER, handler);
		assertFalse(Globals.sid.equals(""));
		assertTrue(Globals.server_version.compareTo("1.0") > 0);
		assertTrue(Globals.download_url.endsWith(".apk"));
		assertFalse(handler.getTipList().isEmpty());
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
		while (!next.equals("")) {
			handler = new MediaHandler();
			fetch(next, Globals.TYPE_NORMAL, handler);
			items += handler.getArchiveList().getAlItem().size();
			next = handler.getArchiveList().getNextPageUrl();
		}
		assertTrue(items > list.getAlItem().size());
	}
}
