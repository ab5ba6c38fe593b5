package com.lanvino.voip.ui.im.chips;

import com.android.ex.chips.RecipientEntry;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;

import java.io.Serializable;

/**
 * What a chip of the recipients editor needs to be rebuilt after the screen's state was saved.
 */
class SavedChip implements Serializable {
	private static final long serialVersionUID = 1L;

	String entryDisplayName;
	String entryDestination;
	int entryDestinationType;
	String entryDestinationLabel;
	long entryContactId;
	long entryDataId;
	String entryThumbnailUriAsString;
	boolean entryIsValid;
	int selectionStart;
	int selectionEnd;
	boolean selected;

	SavedChip(DrawableRecipientChip chip, int selectionStart, int selectionEnd) {
		RecipientEntry entry = chip.getEntry();
		entryDisplayName = entry.getDisplayName();
		entryDestination = entry.getDestination();
		entryDestinationType = entry.getDestinationType();
		entryDestinationLabel = entry.getDestinationLabel();
		entryContactId = entry.getContactId();
		entryDataId = entry.getDataId();
		entryThumbnailUriAsString = entry.getPhotoThumbnailUri() != null ? entry.getPhotoThumbnailUri().toString() : null;
		entryIsValid = entry.isValid();
		this.selectionStart = selectionStart;
		this.selectionEnd = selectionEnd;
	}
}
