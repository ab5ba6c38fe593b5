/*
 * Turns media-button key releases from external devices into volume and mute calls on a
 * SoundManager, reached through static references that another class assigns.
 */
package com.lanvino.common.controller.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.lanvino.common.suainterface.SoundManager;

public class MediaButtonReceiver extends BroadcastReceiver
{
    /**
     * Assigned by PhoneController when it is built. While either field is null, button presses are ignored.
     */
    public static IPhoneCtrlEvents mPhoneController;
    public static SoundManager mSoundManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // Any other broadcast action is ignored.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        Log.v("MediaButtonReceiver", "Intent.ACTION_MEDIA_BUTTON - KeyEvent: " + event.toString());
        int action = event.getAction();
        // Only key-up is acted on, so each press changes volume or mute once instead of on both
        // down and up.
        if (KeyEvent.ACTION_UP == action)
        {
            if (mPhoneController != null && mSoundManager != null)
            {
                switch (event.getKeyCode())
                {
                case KeyEvent.KEYCODE_VOLUME_UP:                //Volume + from external device
                // The previous-track and next-track keys are reused as volume up and volume down.
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    mSoundManager.increaseVolume();
                    break;

                case KeyEvent.KEYCODE_VOLUME_DOWN:              //Volume - from external device
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    mSoundManager.decreaseVolume();
                    break;

                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    mSoundManager.muteVolume();
                    break;

                // The headset hook and mute keys both go to muteMicrophone.
                case KeyEvent.KEYCODE_HEADSETHOOK:              //KEYCODE_HEADSETHOOK is very frequent button
                case KeyEvent.KEYCODE_MUTE:
                    mSoundManager.muteMicrophone();
                    break;

                // Any other key, such as play or pause, is ignored.
                default:
                    break;
                }
            }
        }
    }
}
