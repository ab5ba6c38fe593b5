/*
 * A chip-based recipient input built on RecipientEditTextView. An inner tokenizer splits typed
 * text at commas or semicolons, and each resolved entry becomes a DrawableRecipientChip span in
 * the editable text. Chips come from autocomplete, from createChip(CharSequence, RecipientEntry),
 * or from SavedChip records during state restore; before the base class draws a chip, a photo URI
 * may be filled in from the contacts controller's cache. setControllerReferences must run before
 * chips are built, because mContacts is dereferenced there and in createAlternatesAdapter.
 * Optional callbacks fire on clear, on picking a suggestion and on clicking a contact view.
 */
package com.lanvino.voip.ui.im.chips;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.QwertyKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Recipient editor built on RecipientEditTextView, showing each recipient as a chip.
 */
public class RecipientsEditor extends RecipientEditTextView{

    /**
     * Besides serving autocomplete, this instance is used directly by createChip(CharSequence,
     * RecipientEntry) to locate the start of appended text.
     */
    private final RecipientsEditorTokenizer mTokenizer = new RecipientsEditorTokenizer();
    /**
     * Separator that terminateToken appends when a token has none; nothing in this class reassigns
     * it, so it stays ','.
     */
    private char mLastSeparator = ',';

    private OnClearRunnable      mOnClearRunnable;
    private OnSelectChipRunnable mOnSelectChipRunnable;
    private OnShowContactRunnable mOnShowContactRunnable;


    private IContactsUICtrlEvents mContacts;
    private IPhoneUIEvents        mPhone;

    public RecipientsEditor(Context context, AttributeSet attrs) {
    	//two params constructor, so the editor can be inflated from layout xml
        super(context, attrs);
        setTokenizer(mTokenizer);
        // A threshold of 1 starts suggestions after the first typed character.
        setThreshold(1);
    }

    public void setOnClearRunnable(OnClearRunnable mOnClearRunnable) {
        this.mOnClearRunnable = mOnClearRunnable;
    }

    public void setOnSelectChipRunnable(OnSelectChipRunnable mOnSelectChipRunnable) {
        this.mOnSelectChipRunnable = mOnSelectChipRunnable;
    }

    public void setOnShowContactRunnable(OnShowContactRunnable mOnShowContactRunnable) {
        this.mOnShowContactRunnable = mOnShowContactRunnable;
    }

    public void setControllerReferences(IContactsUICtrlEvents contacts, IPhoneUIEvents phone)
    {
        // mContacts feeds the photo lookup and the alternates adapter; mPhone is only passed on to
        // the adapter.
        mContacts=contacts;
        mPhone=phone;
    }

    /** Returns a collection of data Ids for each chip inside this View. */
    public HashSet<Long> getAddedNumberDataIDs() {
        // A set, so chips sharing a data id are counted once; getSpans also includes removed
        // spans.
        final HashSet<Long> phoneNumbers = new HashSet<Long>();
        DrawableRecipientChip[] chips = getSpans();
        for (int i = 0; i < chips.length; i++) {
            long id = chips[i].getDataId();
            phoneNumbers.add(id);
        }
        return phoneNumbers;
    }

    /**
     * returns the numbers of all chips, including removed (hidden) ones
     */
    public ArrayList<String> getNumbers()
    {
        // Keeps duplicates and order: attached chips first, then those from mRemovedSpans.
        final ArrayList<String> numbers = new ArrayList<String>();
        DrawableRecipientChip[] chips = getSpans();
        for (int i = 0; i < chips.length; i++) {
            numbers.add(chips[i].getValue().toString());
        }
        return numbers;
    }

    /**
     * @return the count of recipient chips
     */
    public int getRecipientsCount()
    {
        DrawableRecipientChip[] chips = getSpans();
        // Includes removed spans, so it can exceed the number of chips visible while the editor is
        // shrunk.
        return chips.length;
    }

    /**
     * Converts an entry to a chip CharSequence.
     *
     * @param entry          The Entry containing the contact information used to
     *                       create the chip.
     * @param pressed        Whether or not the chip has been selected
     * @return the CharSequence that should be inserted for this chip
     */
    @Override
	protected CharSequence createChip(RecipientEntry entry, boolean pressed) 
    {
    	//enrich entry with thumbnail
    	if (!pressed && entry.getPhotoThumbnailUri() == null)
    	{
    		// The contact cache is looked up by an int id, hence the narrowing cast.
    		int contactId = (int)entry.getContactId();
    		ContactData cd = mContacts.getCachedContactData(contactId);
    		if(cd!=null&&cd.getHasPhoto())
    		{
                //only the photo uri is set here, not the photo itself
                entry.setPhotoUri(cd.getPhotoURI());
    		}
    	}
    	
    	return super.createChip(entry, pressed);
    }

    /**
     * special method, used by "editor save state"
     * it will create chip without movement focus
     * into or out it.
     * @param chipElements
     */
    protected void createChip(SavedChip chipElements)
    {
    	 Editable appendTo = getText();
    	 CharSequence chip;
    	 // Rebuilds a top-level entry from the saved fields; the result is a plain chip because
    	 // pressed is false.
    	 chip = createChip(RecipientEntry.constructTopLevelEntry(chipElements.entryDisplayName,
                 40,
                 chipElements.entryDestination,
                 chipElements.entryDestinationType,
                 chipElements.entryDestinationLabel,
                 chipElements.entryContactId,
                 chipElements.entryDataId,
                 chipElements.entryThumbnailUriAsString,
                 chipElements.entryIsValid,
                 false), false);

    	 // getSpanStart and getSpanEnd give -1 for spans not attached to the text, so chips that
    	 // were not in the text at save time are skipped here.
    	 if(chip!=null&&chipElements.selectionStart>=0&&chipElements.selectionEnd>=0)
    	 {
    		// The replaced range runs one character past the saved span end; a span saved as 0..10
    		// replaces characters 0 through 10.
    		appendTo.replace(chipElements.selectionStart, chipElements.selectionEnd+1, chip);
    		//if we found that it was selected then apply selection
    		if(chipElements.selected)
    		{
        		// Of the chips overlapping the saved range, only one whose start and end match the
        		// saved offsets exactly gets reselected.
        		DrawableRecipientChip[] chips =
                        appendTo.getSpans(chipElements.selectionStart,
                        		chipElements.selectionEnd,
                                DrawableRecipientChip.class);

                for (int i=0;i<chips.length;i++)
                {
                	 if(getText().getSpanStart(chips[i])==chipElements.selectionStart
                			 &&
                			getText().getSpanEnd(chips[i])==chipElements.selectionEnd
                		)
                	 {
                		 // Clearing first leaves at most one chip selected.
                		 clearSelectedChip();
                		 mSelectedChip= selectChip(chips[i]);
                	 } 
                }
    		}
    		
    	 }
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event)
    {
        // Back pressed while the keyboard is up wipes the editor and fires the clear callback;
        // returning false still lets the key reach the IME and normal dispatch.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            clear();
        }
        return false;
    }


    private class RecipientsEditorTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        @Override
        public int findTokenStart(final CharSequence text, final int cursor) {
            // If the cursor sits right after a separator, step over it so the token before it is
            // found instead of an empty one. For "a, b," with cursor 5, i drops to 4, the scan
            // stops after the comma at index 1, the space is skipped and 3 is returned.
            int i = cursor;
            if (i > 0) {
                final char c = text.charAt(i - 1);
                if (c == ',' || c == ';') {
                    i--;
                }
            }
            while (i > 0) {
                final char c = text.charAt(i - 1);

                if (c == ',' || c == ';') {
                    break;
                }
                i--;
            }

            // Leading spaces are skipped, but never past the cursor.
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }

            return i;
        }

        @Override
        public int findTokenEnd(final CharSequence text, final int cursor) {
            // Returns the index of the first separator at or after the cursor, or the text length
            // if there is none.
            final int len = text.length();
            int i = cursor;

            while (i < len) {
                final char c = text.charAt(i);
                if (c == ',' || c == ';') {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }

        @Override
        public CharSequence terminateToken(final CharSequence text) {
            int i = text.length();

            // Trailing spaces are ignored when checking whether the token already ends with a
            // separator; if it does, the text comes back unchanged, spaces included.
            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }

            char c;
            if (i > 0 && ((c = text.charAt(i - 1)) == ',' || c == ';')) {
                return text;
            } else {
                if (text instanceof Spanned) {
                    // Otherwise the separator and one space are appended, turning "bob" into "bob,
                    // ", and the spans of the original are copied so chip spans survive.
                    final SpannableString sp = new SpannableString(text + String.valueOf(mLastSeparator) + " ");
                    TextUtils.copySpansFrom((Spanned)text, 0, text.length(),
                            Object.class, sp, 0);
                    return sp;
                } else {
                    return text + String.valueOf(mLastSeparator) + " ";
                }
            }
        }
    }

    public void clear() {
        clearFocus();
        clearComposingText();
        // Spans are removed before the text is emptied, and the callback runs only after the
        // editor is empty.
        getText().clearSpans();
        setText("");

        if (mOnClearRunnable != null) {
            mOnClearRunnable.run();
        }
    }

    public void clearPopups() {
        mAlternatesPopup.dismiss();
        mAddressPopup.dismiss();
        mCopyDialog.dismiss();
    }

    /**
     * Creates a chip and appends to the end of a given text
     *
     * @param contactPlusNumber string, formatted according createChip routines
     * @param entry entry the chip is created from
     */
    public void createChip(final CharSequence contactPlusNumber, final RecipientEntry entry) {
        // An unfocused editor is expanded for the insertion and shrunk again at the end, so it
        // returns to its collapsed form.
        if (!hasFocus()) {
            expand();
        }

        clearComposingText();

        final Editable appendTo = getText();

        appendTo.append(contactPlusNumber);

        final int end = getSelectionEnd();
        // The token is found by scanning back from the selection end with the same tokenizer that
        // splits typed text.
        final int start = mTokenizer.findTokenStart(appendTo, end);

        // Marks the token range as replaced, with an empty string as the original text.
        QwertyKeyListener.markAsReplaced(appendTo, start, end, "");

        CharSequence chip = createChip(entry, /*pressed*/ false);

        // The appended text is swapped for the chip only when a chip was built and both offsets
        // are valid.
        if (chip != null && start >= 0 && end >= 0) {
            appendTo.replace(start, end, chip);
        }

        sanitizeBetween();

        if (!hasFocus()) {
            shrink();
        }
    }


    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // The base class turns the suggestion into a chip before the callback runs.
        super.onItemClick(parent, view, position, id);
        if (mOnSelectChipRunnable != null) {
            mOnSelectChipRunnable.run();
        }
    }


    @Override
    public void onClick(final View view) {
        mCopyDialog.dismiss();

        if (mOnShowContactRunnable != null) {
            // The clicked view's tag must hold a RecipientEntry; its contact id and destination
            // are passed to the callback.
            mOnShowContactRunnable.run(((RecipientEntry) view.getTag()).getContactId(), ((RecipientEntry) view.getTag()).getDestination());
        }
    }


    @Override
    protected ListAdapter createAlternatesAdapter(final DrawableRecipientChip chip) {
        // Alternates are listed by the app's adapter for this chip's contact and data id, with
        // both controllers handed over.
        return new ChipsAlternatesAdapter(getContext(), mContacts, mPhone, (int)chip.getContactId(), chip.getDataId(), this);
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reacts only to a real change to a positive width.
        if (w > 0 && w != oldw)
        {
            if (!hasFocus())
            {   //shrink and expand afterwards for proper chips arrangement within editor
                // Each chip is rebuilt from its own entry so its drawable matches the new width.
                DrawableRecipientChip[] drcs = getSortedRecipients();
                if (drcs != null)
                {
                    for (DrawableRecipientChip drc: drcs) {
                        replaceChip(drc, drc.getEntry());
                    }
                }
                expand();
                shrink();
            }

            // Open popups are given the new width, and show() is called again so they are laid out
            // at it.
            if (mAddressPopup != null && mAddressPopup.isShowing()) {
                mAddressPopup.setWidth(w);
                mAddressPopup.show();
            }
            if (mAlternatesPopup != null && mAlternatesPopup.isShowing()) {
                mAlternatesPopup.setWidth(w);
                mAlternatesPopup.show();
            }
        }
    }

    /**
     * Merges chips attached to the text with mRemovedSpans, attached ones first.
     */
    private DrawableRecipientChip[] getSpans() {
        ArrayList<DrawableRecipientChip> chipsList = new ArrayList<DrawableRecipientChip>();

        Editable text = getText();
        DrawableRecipientChip[] chips = text.getSpans(0, getText().length(), DrawableRecipientChip.class);

        for (int i = 0; i < chips.length; i++) {
            chipsList.add(chips[i]);
        }

        if (mRemovedSpans != null) {
            chipsList.addAll(mRemovedSpans);
        }

        return chipsList.toArray(new DrawableRecipientChip[chipsList.size()]);
    }

    /**
     * X of the last ACTION_DOWN; -1 until the first touch.
     */
    private float startX = -1;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {

			// Detect when user scrolls text to prevent inserting by click on list
			int offset = putOffsetInRange(event.getX(), event.getY());
			// If the text offsets under the down and up x positions differ at the same y, the
			// gesture was a horizontal scroll; the event is dropped before the base class can act
			// on it.
			if(offset!=putOffsetInRange(startX, event.getY())) {
				return false;
			}
		}

		return super.onTouchEvent(event);
	}

    /******************************************************
     * save and restore state related
     ******************************************************/
    public void onSaveScreenState(ScreenStateStorage.ScreenState state) {
        // Runs first so the saved text and chip offsets are taken without the more chip.
        removeMoreChip(); //hide "+more" chip

        ArrayList<SavedChip> chipList = new ArrayList<SavedChip>();
        DrawableRecipientChip[] drcs = getSortedRecipients();
        int selectionStart, selectionEnd;
        for (DrawableRecipientChip drc: drcs) {
            // Chips not attached to the text yield -1 here, which the restore path skips.
            selectionStart = getText().getSpanStart(drc);
            selectionEnd = getText().getSpanEnd(drc);
            chipList.add(new SavedChip(drc, selectionStart, selectionEnd));
        }

        // Both keys are read back by onRestoreScreenState.
        state.setData("RecipientEditorText", getText().toString());
        state.setData("RecipientEditorChips", chipList);
    }

    /**
     * The text is restored before the chips, so the saved offsets line up with it when each chip
     * replaces its range.
     */
    public void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
        if (state == null) return;

        Object textRaw = state.getData("RecipientEditorText");
        if (textRaw != null && textRaw instanceof String) {
            getText().clear();
            getText().append((String)textRaw);
        }

        Object chipsRaw = state.getData("RecipientEditorChips");
        if (chipsRaw != null && chipsRaw instanceof ArrayList<?>) {
            // The list is assumed to hold only SavedChip elements; the cast is unchecked.
            for (SavedChip chipElement: (ArrayList<SavedChip>)chipsRaw) {
                createChip(chipElement);
            }
        }

        // Restored chips are laid out expanded, so an unfocused editor is shrunk back to its
        // collapsed view.
        if (!hasFocus()) { //proceed to appropriate view mode
            shrink();
        }
    }

}
