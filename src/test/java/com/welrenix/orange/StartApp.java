package com.welrenix.orange;

import android.app.Activity;

import com.welrenix.orange.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as a tap on its icon does, with Robolectric as the host and the backend
 * stand-in running, until the cover flips to the home grid. Prints each screen and saves its
 * picture under target/screens. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		final Activity cover = AppDriver.launch();
		AppDriver.waitFor("the cover pictures", AppDriver.coverShown(cover));
		// the first cover picture fades in over four seconds
		AppDriver.watch(cover, 4200);
		AppDriver.screen(cover, "1-cover");
		AppDriver.tap(cover.findViewById(R.id.flip_imageView));
		Activity home = AppDriver.follow(MainActivity.class);
		AppDriver.waitFor("the home grid", AppDriver.gridShown(home));
		AppDriver.screen(home, "2-home");
	}
}
