// Plain stand-in for the chips widget library (no registry serves it): called members only.
package com.android.ex.chips.recipientchip;

import com.android.ex.chips.RecipientEntry;

/**
 * A recipient chip: a span over the recipient's text, holding its entry.
 */
public interface DrawableRecipientChip {
    CharSequence getValue();

    long getContactId();

    long getDataId();

    RecipientEntry getEntry();
}
