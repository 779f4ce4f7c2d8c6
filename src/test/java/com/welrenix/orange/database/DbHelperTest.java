package com.welrenix.orange.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welrenix.orange.BackendStandIn;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.xmlUtil.MainParser;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main grid's refresh (MainActivity.GridTask) over the seeded channels, from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendStandIn.start();
	}

	@Test
	public void everySeededChannelGetsItsCover() {
		DbHelper helper = new DbHelper(RuntimeEnvironment.getApplication());
		ArrayList<HashMap<String, Object>> seeded = helper.getList();
		// A new database holds eight seeded channels.
		assertEquals(8, seeded.size());
		for (HashMap<String, Object> row : seeded) {
			MainParser handler = new MainParser();
			assertTrue(XmlSAXParser.excuteXmlParser(handler, HttpUtil.doGetRequestStream(Globals.url
					+ "channelcover?channel_id=" + row.get("id") + "&sid=" + Globals.sid)));
			Channel channel = handler.getChannel();
			// sort comes from the seeded row, not from the reply, and is set before update writes
			// the channel.
			channel.sort = (Integer) row.get("sort");
			helper.update(channel);
		}
		for (HashMap<String, Object> row : helper.getList()) {
			assertTrue(Integer.parseInt(row.get("count").toString()) > 0);
			// The stored image URL is checked against the Globals.dbImageUrl prefix, not against
			// the value in the reply.
			assertTrue(row.get("imageUrl").toString().startsWith(Globals.dbImageUrl));
			// MainActivity and ShopActivity read these with toString()
			for (String key : new String[] {"title", "url", "isLeaf", "mediaicon"}) {
				assertNotNull(key, row.get(key));
			}
		}
	}
}
