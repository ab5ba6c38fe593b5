// Plain stand-in for the chips widget library (no registry serves it): called members only.
package com.android.ex.chips;

/**
 * Adapter of the other destinations of a chip's contact, shown when the chip is selected.
 */
public interface IAlternatesAdapter {
    RecipientEntry getRecipientEntry(int position);
}
