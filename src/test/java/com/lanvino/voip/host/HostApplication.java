package com.lanvino.voip.host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.squareup.okhttp.OkHttpClient;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;

import standin.contacts.ContactsProvider;
import standin.media.MediaProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The application object the host gives the app (robolectric.properties; the manifest names none,
 * so on a phone it is a plain Application), for the start and every test: as it comes up, the
 * device gets what a phone has and Robolectric lacks - a device id, a contacts provider, a media
 * provider holding a couple of ringtones that its media player plays, the first one the default
 * ringtone, a ring volume, and URL connections made by OkHttp, as Android's are.
 */
public class HostApplication extends Application {
	/** The JVM takes a URL handler factory once, and this runs for each test of a process. */
	private static boolean sOkHttp;

	@Override
	public void onCreate() {
		super.onCreate();
		if (!sOkHttp) {
			URL.setURLStreamHandlerFactory(new OkHttpClient());
			sOkHttp = true;
		}
		shadowOf((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		register(MediaStore.AUTHORITY, new MediaProvider());
		register(ContactsContract.AUTHORITY, new ContactsProvider());
		// the ring volume a phone comes with (Robolectric's streams start muted)
		((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// a ringtone of 3 s, ready at once
		ShadowMediaPlayer.MediaInfo audio = new ShadowMediaPlayer.MediaInfo(3000, 0);
		for (String title : new String[] { "Chime", "Marimba" }) {
			ContentValues ringtone = new ContentValues();
			ringtone.put(MediaStore.Audio.Media.TITLE, title);
			ringtone.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ringtone);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this, uri), audio);
			if (Settings.System.getString(getContentResolver(), Settings.System.RINGTONE) == null)
				Settings.System.putString(getContentResolver(), Settings.System.RINGTONE, uri.toString());
		}
		// a phone's player plays the default ringtone that setting names; Robolectric's takes the default's URI as it is
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this, Settings.System.DEFAULT_RINGTONE_URI), audio);
	}

	private void register(String authority, ContentProvider provider) {
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		provider.attachInfo(this, info);
		ShadowContentResolver.registerProviderInternal(authority, provider);
	}
}
