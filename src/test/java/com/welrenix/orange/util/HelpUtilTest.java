/*
 * Checks that HelpUtil.showMainHelp returns true on the first call for an application and false on
 * the next, having stored "1.0" under the "main" key of the "help" preferences.
 */
package com.welrenix.orange.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpUtilTest {

	@Test
	public void helpShowsOncePerManifestVersion() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(HelpUtil.showMainHelp(app));
		assertFalse(HelpUtil.showMainHelp(app));
		assertEquals("1.0", app.getSharedPreferences("help", Context.MODE_PRIVATE)
				.getString("main", null));
	}
}
