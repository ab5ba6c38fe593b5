package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * A screen as a user meets it: a control can be seen (a size inside the window or a scrolling
 * parent, and a word or art), and a tap lands at its place on the screen, dispatched to the
 * window's root as a touch is.
 */
public class UserView {

	/** Fails unless the view is shown with a size, inside its window or a parent that scrolls. */
	public static void assertShown(String what, View view) {
		assertTrue(what + " is not shown", view != null && view.isShown());
		assertTrue(what + " has no size: " + view.getWidth() + "x" + view.getHeight(), view.getWidth() > 0 && view.getHeight() > 0);
		for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent())
			if (parent instanceof ScrollView || parent instanceof AbsListView)
				return;
		View root = view.getRootView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		assertTrue(what + " lies outside the window at " + at[0] + "," + at[1], at[0] >= 0 && at[1] >= 0
				&& at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight());
	}

	/** Fails unless the view is shown with a word (a text view) or art (an image, or a background). */
	public static void assertShownWithWordOrArt(String what, View view) {
		assertShown(what, view);
		Drawable art = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
		boolean word = view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0;
		assertTrue(what + " shows neither word nor art", word || art != null || (!(view instanceof TextView) && view.getBackground() != null));
	}

	/** Fails unless the control is shown with its art and, in the group that holds it, its word. */
	public static void assertShownWithWord(String what, View control, String word) {
		assertShownWithWordOrArt(what, control);
		TextView label = wordIn((View) control.getParent(), word);
		assertNotNull(what + " shows no word " + word, label);
		assertShown(what + "'s word", label);
	}

	private static TextView wordIn(View view, String word) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(word))
			return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = wordIn(((ViewGroup) view).getChildAt(i), word);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Fails unless the text view has the room its whole text takes on one line, counting a
	 * character at 0.8 of the text's size: more than a phone's letters and digits take, which
	 * leaves room for a button's own padding, which the host does not read (nor is its text
	 * measure a phone's).
	 */
	public static void assertShownWhole(String what, TextView view) {
		assertShown(what, view);
		int room = view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight();
		float needs = 0.8f * view.getTextSize() * view.getText().length();
		assertTrue(what + " '" + view.getText() + "' needs " + needs + " pixels and has " + room, needs <= room);
	}

	/**
	 * The colour a user sees at the view's middle: its background's there (a picture's pixel as
	 * its colour filter paints it, or a colour), or, where that is clear, its parent's.
	 */
	public static int colourAtMiddle(View view) throws IOException {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			Drawable background = v.getBackground() == null ? null : v.getBackground().getCurrent();
			if (background instanceof ColorDrawable && Color.alpha(((ColorDrawable) background).getColor()) == 0xFF)
				return ((ColorDrawable) background).getColor();
			if (background instanceof BitmapDrawable) {
				BufferedImage png = ImageIO.read(v.getResources().openRawResource(shadowOf(background).getCreatedFromResId()));
				int argb = png.getRGB(png.getWidth() / 2, png.getHeight() / 2);
				if (argb >>> 24 != 0xFF)
					continue;
				if (background.getColorFilter() == null)
					return argb;
				PorterDuffColorFilter filter = (PorterDuffColorFilter) background.getColorFilter();
				assertEquals(PorterDuff.Mode.SRC_ATOP, filter.getMode());
				return filter.getColor();
			}
		}
		throw new AssertionError("nothing is drawn under " + view);
	}

	/** Fails unless the selected button is drawn in another colour than each of the others, each keeping its word readable. */
	public static void assertSelectedApart(String what, TextView selected, TextView... others) throws IOException {
		assertReadable(what, selected);
		for (TextView other : others) {
			assertReadable(what, other);
			assertNotEquals(what + ": " + other.getText() + " looks like the selected " + selected.getText(), colourAtMiddle(selected), colourAtMiddle(other));
		}
	}

	/** Fails unless the button's word stands out from what is drawn under it (a contrast of 3 or more). */
	private static void assertReadable(String what, TextView button) throws IOException {
		assertShownWithWordOrArt(what, button);
		double text = luminance(button.getCurrentTextColor()), under = luminance(colourAtMiddle(button));
		assertTrue(what + ": " + button.getText() + "'s word is hard to read", (Math.max(text, under) + 0.05) / (Math.min(text, under) + 0.05) >= 3);
	}

	private static double luminance(int colour) {
		double[] weights = { 0.2126, 0.7152, 0.0722 };
		int[] parts = { Color.red(colour), Color.green(colour), Color.blue(colour) };
		double luminance = 0;
		for (int i = 0; i < 3; i++) {
			double c = parts[i] / 255.0;
			luminance += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		return luminance;
	}

	/** The first view inside that a user sees a word or art on: a text view's text or an image's picture. */
	public static View wordOrArt(View view) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 || view instanceof ImageView && ((ImageView) view).getDrawable() != null)
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = wordOrArt(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** A finger's tap at the centre of the view, dispatched to its window's root; then the app runs. */
	public static void tap(View view) {
		drag(view, 0);
	}

	/** A finger put on the centre of the view, moved dx to the right and lifted; then the app runs. */
	public static void drag(View view, float dx) {
		View root = view.getRootView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		MotionEvent[] finger = { MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0),
				MotionEvent.obtain(now, now + 25, MotionEvent.ACTION_MOVE, x + dx, y, 0),
				MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + dx, y, 0) };
		for (MotionEvent event : finger) {
			if (dx != 0 || event.getAction() != MotionEvent.ACTION_MOVE)
				root.dispatchTouchEvent(event);
			event.recycle();
		}
		// a list performs the click of a tapped row once the pressed state has been shown
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}
}
