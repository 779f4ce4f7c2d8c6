/*
 * Sends one feedback text twice through Faceback.send, after a single BackendStandIn.start for the
 * class, and checks that an address with an @ gets a reply starting "1&" and a bare name "0&".
 */
package com.welrenix.orange.net;

import static org.junit.Assert.assertTrue;

import com.welrenix.orange.BackendStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Feedback as FeedbackActivity reads the reply: "1&message" taken, "0&message" refused. */
@RunWith(RobolectricTestRunner.class)
public class FacebackTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendStandIn.start();
	}

	@Test
	public void feedbackIsTakenOrRefused() {
		assertTrue(Faceback.send("列表刷新太慢", "reader@example.com").startsWith("1&"));
		assertTrue(Faceback.send("列表刷新太慢", "reader").startsWith("0&"));
	}
}
