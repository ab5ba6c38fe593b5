// Plain stand-in for the chips widget library (no registry serves it): called members only.
package com.android.ex.chips;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * An edit field of recipients: picking a suggestion turns its token into a chip, and so does a
 * typed separator (the tokens before it), the keyboard's Done or the loss of focus (the typed
 * tokens), each a chip of its typed destination; touching a chip selects it and lists the
 * contact's other destinations to swap it for.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    protected DrawableRecipientChip mSelectedChip;
    protected ListPopupWindow mAlternatesPopup;
    protected ListPopupWindow mAddressPopup;
    protected Dialog mCopyDialog;
    protected Collection<DrawableRecipientChip> mRemovedSpans;
    private Tokenizer mTokenizer;
    private int mCheckedItem = -1;
    private int mSeparatorEnd = -1;

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAlternatesPopup = new ListPopupWindow(context);
        mAddressPopup = new ListPopupWindow(context);
        mCopyDialog = new Dialog(context);
        setOnItemClickListener(this);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // the tokenizer ends a token at a separator, so it finds the token's end there
                int last = start + count - 1;
                mSeparatorEnd = count > before && mTokenizer != null && mTokenizer.findTokenEnd(s, last) == last
                        ? last + 1 : -1;
            }

            @Override
            public void afterTextChanged(Editable s) {
                int end = mSeparatorEnd;
                mSeparatorEnd = -1;
                if (end > 0) {
                    commitTokens(end);
                }
            }
        });
    }

    /**
     * Turns each typed token before end that is no chip yet into a chip of it: one that a separator
     * ends keeps that separator (the text before the cursor keeps its length), the last one takes
     * the chip's own.
     */
    private void commitTokens(int end) {
        Editable text = getText();
        for (int start = 0; mTokenizer != null && start < end; ) {
            int tokenEnd = Math.min(mTokenizer.findTokenEnd(text, start), end);
            String token = text.subSequence(start, tokenEnd).toString().trim();
            CharSequence chip = token.length() == 0 || text.getSpans(start, tokenEnd, DrawableRecipientChip.class).length > 0
                    ? null : createChip(RecipientEntry.constructTopLevelEntry(token, 0, token, 0, null, -1, -1, null, true, false), false);
            if (chip != null) {
                int at = text.toString().indexOf(token, start), length = chip.length() - (tokenEnd < text.length() ? 2 : 0);
                text.replace(at, at + token.length(), chip, 0, length);
                tokenEnd += length - token.length();
                end += length - token.length();
            }
            start = tokenEnd + 1;
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            commitTokens(getText().length());
        }
        super.onEditorAction(actionCode);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            commitTokens(getText().length());
        }
    }

    @Override
    public void setTokenizer(Tokenizer t) {
        mTokenizer = t;
        super.setTokenizer(t);
    }

    /**
     * The chip text for an entry: the display name (or the destination when there is none),
     * covered by a chip span, then a separator.
     */
    protected CharSequence createChip(RecipientEntry entry, boolean pressed) {
        String label = entry.getDisplayName() != null && entry.getDisplayName().length() > 0
                ? entry.getDisplayName() : entry.getDestination();
        if (label == null) {
            return null;
        }
        SpannableString chipText = new SpannableString(label + ", ");
        chipText.setSpan(new VisibleRecipientChip(entry, pressed), 0, label.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return chipText;
    }

    protected ListAdapter createAlternatesAdapter(DrawableRecipientChip chip) {
        return null;
    }

    public DrawableRecipientChip[] getSortedRecipients() {
        final Editable text = getText();
        DrawableRecipientChip[] chips = text.getSpans(0, text.length(), DrawableRecipientChip.class);
        Arrays.sort(chips, new Comparator<DrawableRecipientChip>() {
            @Override
            public int compare(DrawableRecipientChip a, DrawableRecipientChip b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return chips;
    }

    public void replaceChip(DrawableRecipientChip chip, RecipientEntry entry) {
        Editable text = getText();
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        if (start < 0 || end < 0) {
            return;
        }
        text.removeSpan(chip);
        CharSequence newChip = createChip(entry, false);
        if (newChip != null) {
            // The old chip's separator stays, so the new text goes in without its own.
            text.replace(start, end, newChip, 0, newChip.length() - 2);
        }
        if (mSelectedChip == chip) {
            mSelectedChip = null;
        }
    }

    public DrawableRecipientChip selectChip(DrawableRecipientChip chip) {
        final DrawableRecipientChip selected = chip;
        ListAdapter alternates = createAlternatesAdapter(chip);
        if (alternates != null) {
            mCheckedItem = -1;
            mAlternatesPopup.setAnchorView(this);
            mAlternatesPopup.setAdapter(alternates);
            mAlternatesPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mAlternatesPopup.dismiss();
                    ListAdapter adapter = mAlternatesPopup.getListView() != null
                            ? mAlternatesPopup.getListView().getAdapter() : null;
                    if (adapter instanceof IAlternatesAdapter) {
                        RecipientEntry entry = ((IAlternatesAdapter) adapter).getRecipientEntry(position);
                        if (entry != null) {
                            replaceChip(selected, entry);
                        }
                    }
                }
            });
            mAlternatesPopup.show();
        }
        return chip;
    }

    public void clearSelectedChip() {
        mSelectedChip = null;
        mAlternatesPopup.dismiss();
    }

    public void onCheckedItemChanged(int position) {
        mCheckedItem = position;
    }

    public void expand() {
    }

    public void shrink() {
    }

    protected void removeMoreChip() {
    }

    /** Drops text left between chips that is not part of any chip. */
    protected void sanitizeBetween() {
    }

    protected int putOffsetInRange(float x, float y) {
        return getOffsetForPosition(x, y);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || mTokenizer == null) {
            return;
        }
        Object item = parent.getAdapter().getItem(position);
        if (!(item instanceof RecipientEntry)) {
            return;
        }
        Editable text = getText();
        int end = getSelectionEnd();
        int start = mTokenizer.findTokenStart(text, end);
        CharSequence chip = createChip((RecipientEntry) item, false);
        if (chip != null && start >= 0 && end >= start) {
            clearComposingText();
            text.replace(start, end, chip);
        }
        dismissDropDown();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void replaceText(CharSequence text) {
        // Picking a suggestion is handled by onItemClick, which puts in a chip.
    }

    private static class VisibleRecipientChip extends ReplacementSpan implements DrawableRecipientChip {
        private final RecipientEntry mEntry;
        private final boolean mPressed;
        private final RectF mRect = new RectF();

        VisibleRecipientChip(RecipientEntry entry, boolean pressed) {
            mEntry = entry;
            mPressed = pressed;
        }

        @Override
        public CharSequence getValue() {
            return mEntry.getDestination();
        }

        @Override
        public long getContactId() {
            return mEntry.getContactId();
        }

        @Override
        public long getDataId() {
            return mEntry.getDataId();
        }

        @Override
        public RecipientEntry getEntry() {
            return mEntry;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return (int) (paint.measureText(text, start, end) + paint.getTextSize());
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                Paint paint) {
            int color = paint.getColor();
            float pad = paint.getTextSize() / 2;
            mRect.set(x, top, x + paint.measureText(text, start, end) + 2 * pad, bottom);
            paint.setColor(mPressed ? 0xff777777 : 0xffdddddd);
            canvas.drawRoundRect(mRect, pad, pad, paint);
            paint.setColor(color);
            canvas.drawText(text, start, end, x + pad, y, paint);
        }
    }
}
