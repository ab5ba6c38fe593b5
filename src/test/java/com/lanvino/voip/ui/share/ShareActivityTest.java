package com.lanvino.voip.ui.share;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start, the More tab's share item opens the share screen: e-mail offers the
 * branded message to the mail apps, and Twitter says when no Twitter app is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	private static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvCustomToastText)).getText().toString();
	}

	@Test
	public void shareItemsReachTheirHandlers() throws Exception {
		Method start = Class.forName("com.lanvino.voip.ui.MainActivityTabsTest").getDeclaredMethod("startMainActivity");
		start.setAccessible(true);
		MainActivity main = (MainActivity) start.invoke(null);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		ListView more = (ListView) main.findViewById(R.id.lvMainMore);
		int share = more.getAdapter().getCount() - 1; // the last item: nothing follows it without sign-out
		more.performItemClick(more.getAdapter().getView(share, null, more), share, share);
		ShadowLooper.idleMainLooper();
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), sent.getComponent().getClassName());

		ShareActivity act = Robolectric.buildActivity(ShareActivity.class, sent).setup().get();
		act.findViewById(R.id.ShareActivity_Email).performClick();
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(LocalString.getBrandedString(act.getString(R.string.tSocialMediaShareEmailSubject)),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));

		act.findViewById(R.id.ShareActivity_Twitter).performClick();
		assertEquals(act.getString(R.string.tSocialMediaShareTwitterClientNotFound), toastText());
	}
}
