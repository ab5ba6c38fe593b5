package com.lanvino.common.observers;

import com.lanvino.common.controller.accounts.VoiceMail;

/**
 * Told of message-waiting (voice mail) changes.
 */
public interface IMwiObserver {
	void onMwiChange(VoiceMail voiceMail);
}
