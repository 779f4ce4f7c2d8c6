package com.welrenix.orange.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.welrenix.orange.AppDriver;
import com.welrenix.orange.HomeSteps;
import com.welrenix.orange.R;
import com.welrenix.orange.data.Globals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home grid: its tiles, refresh, opening, reordering and removing channels (J4-J8, J52). */
@RunWith(RobolectricTestRunner.class)
public class HomeGridTest {

	@Test
	public void gridShowsChannelsWithPicturesAndPrefetchesTheStore() throws Exception {
		final MainActivity home = HomeSteps.home();
		// the channel cover wrote the server's article count into the row
		assertEquals("4", HomeSteps.column("374", "count"));
		assertTrue(HomeSteps.column("374", "imageUrl").endsWith("/img/channel/374.png"));
		// the tile picture comes from the stand-in and is kept in the cover folder
		AppDriver.waitFor("the tile picture", new Callable<Boolean>() {
			public Boolean call() {
				ImageView logo = (ImageView) HomeSteps.tile(home, "一旅风情").findViewById(R.id.mainadapter_image);
				return logo.getDrawable() instanceof BitmapDrawable;
			}
		});
		assertTrue(pictures(Globals.FILE_PATH_COVER) > 0);
		// first refresh: nothing stored before, so no new-article badge
		assertEquals(View.INVISIBLE, HomeSteps.tile(home, "一旅风情").findViewById(R.id.mainadapter_count).getVisibility());
		String shop = new String(Files.readAllBytes(new File(Globals.FILE_PATH_COVER + "shop.xml").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(shop.contains("旅行美食"));
	}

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
