package com.lanvino.voip.ui.contact;

/**
 * Told which photo option was picked in a PhotoDialogChoose.
 */
public interface IContactPhotoOptionChooseCallback {
	void onContactPhotoOptionChoosen(PhotoChooseType item);
}
