package com.lanvino.common.util.rogers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebViewStateChangeMoniterTest {

	@Test
	public void titleStateIsDecodedIntoPageKindAndHash() {
		WebViewStateChangeMoniter monitor = new WebViewStateChangeMoniter();

		monitor.parseTitle("e911:4f2a", "https://selfcare.invalid/e911");

		assertTrue(monitor.mIsE911Page);
		assertFalse(monitor.mIsRulePage);
		assertEquals("4f2a", monitor.mPageHash);
	}
}
