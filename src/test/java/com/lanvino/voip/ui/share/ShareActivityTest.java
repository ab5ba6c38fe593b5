package com.lanvino.voip.ui.share;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.widget.ListView;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.MainActivityTabsTest;
import com.lanvino.voip.ui.PreferencesActTest;
import com.lanvino.voip.ui.phone.IncomingCallScreenTest;
import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the program's start, the More tab's share item opens the share screen: e-mail offers the
 * branded message to the mail apps, and Twitter says when no Twitter app is installed, or hands the
 * Twitter app the share text with a short link from the URL shortener (the stand-in
 * stubserver.urlshortener.UrlShortenerServer).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	/** From the start, the More tab's share item and the share screen it opens. */
	private static ShareActivity openShareScreen() throws Exception {
		MainActivity main = (MainActivity) MainActivityTabsTest.startMainActivity();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		ListView more = (ListView) main.findViewById(R.id.lvMainMore);
		int share = more.getAdapter().getCount() - 1; // the last item: nothing follows it without sign-out
		more.performItemClick(more.getAdapter().getView(share, null, more), share, share);
		ShadowLooper.idleMainLooper();
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), sent.getComponent().getClassName());

		return Robolectric.buildActivity(ShareActivity.class, sent).setup().get();
	}

	@Test
	public void shareItemsReachTheirHandlers() throws Exception {
		ShareActivity act = openShareScreen();
		act.findViewById(R.id.ShareActivity_Email).performClick();
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(LocalString.getBrandedString(act.getString(R.string.tSocialMediaShareEmailSubject)),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));

		act.findViewById(R.id.ShareActivity_Twitter).performClick();
		assertEquals(act.getString(R.string.tSocialMediaShareTwitterClientNotFound), PreferencesActTest.toastText());
	}

	@Test
	public void twitterGetsTheShareTextWithAShortLink() throws Exception {
		ShareActivity act = openShareScreen();
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
		shadowOf(act.getPackageManager()).addActivityIfNotPresent(twitter);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(act.getPackageManager()).addIntentFilterForActivity(twitter, send);
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process shortener = new ProcessBuilder(java, "-Djavax.net.ssl.keyStore=target/logserver/keystore.p12", "-Djavax.net.ssl.keyStorePassword=logserver",
				"-cp", "target/classes", "stubserver.urlshortener.UrlShortenerServer", "443").redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(shortener.getInputStream()));
			assertEquals("listening 443", out.readLine());
			act.findViewById(R.id.ShareActivity_Twitter).performClick();
			IncomingCallScreenTest.waitFor("the Twitter app started", () -> shadowOf(act).peekNextStartedActivity() != null);
			Intent tweet = shadowOf(act).getNextStartedActivity();
			String[] shortened = out.readLine().split(" ");
			assertEquals(act.getString(R.string.tGooglePlayUrl) + Utils.getPackageName(), shortened[1]);
			assertEquals("com.twitter.android", tweet.getPackage());
			assertEquals(act.getString(R.string.tSocialMediaShareTwitterText) + " " + shortened[2], tweet.getStringExtra(Intent.EXTRA_TEXT));
		} finally {
			shortener.destroy();
			shortener.waitFor();
		}

		act.findViewById(R.id.ShareActivity_Twitter).performClick();
		assertFalse(act.findViewById(R.id.ShareActivity_Email).isClickable());
		IncomingCallScreenTest.waitFor("the connection error", () -> act.getString(R.string.tServerConnectionError).equals(PreferencesActTest.toastText()));
		for (int button : new int[] { R.id.ShareActivity_Facebook, R.id.ShareActivity_Twitter, R.id.ShareActivity_Email })
			assertTrue(act.findViewById(button).isClickable());
	}
}
