package com.lanvino.common.util;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.briaccs.voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Brand template variables in the texts: the About dialog's copyright line names the application and the
 * installed package's version.
 */
@RunWith(RobolectricTestRunner.class)
public class BrandedStringTest {

	@Test
	public void aboutCopyrightLineGetsEveryVariable() {
		Context context = RuntimeEnvironment.getApplication();
		Utils.init(context, true);
		LocalString.setContext(context);

		String text = LocalString.getBrandedString(LocalString.getStr(R.string.tBrandedAboutCopyrightContent));

		assertFalse(text, text.contains("${"));
		assertFalse(text, text.contains("null"));
	}
}
