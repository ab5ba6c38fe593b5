/*
 * Applies colors read from settings to Android views and drawables: the dialer, the DTMF keypad,
 * navigation tabs, tab rows, toggles, list selectors and any views described by ColoringData. init
 * must run first, because every coloring method reads the static mRes and mSettingsCtrl that they
 * all share. Setting strings are parsed by convertToColorInt, and most visuals are built by
 * createStateList, which maps the pressed and default states (plus selected, checked and activated
 * in non-simple mode) to solid color drawables. Integer.MAX_VALUE serves as the "no color" marker:
 * colorDrawable and colorStateList then leave a drawable unchanged, and createStateList uses a
 * transparent layer. Most public entry points catch and log exceptions instead of throwing them.
 */
package com.lanvino.common.util.coloring;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Utils;

import java.util.Collection;

/**
 * Holds only static state and static methods, so every caller shares one configured pair of
 * resources and settings.
 */
public class ColoringHelper {

    /**
     * colorViews reads these modes: Inverse derives a black or white foreground from the
     * background and takes its pressed color from the brand color; TextOnly skips tinting compound
     * drawables; IconOnly tints them but keeps the text color; LoginButton gets a fixed selector
     * and nothing else.
     */
    public static enum EColoringMode {
        Simple, Inverse, TextOnly, IconOnly, LoginButton
    }

    /**
     * Set by init and used by colorNavigationIcon and colorResBitmapDrawable to load icon
     * resources.
     */
    static Resources mRes;
    /**
     * Source of every color string and null until init runs, so an earlier call fails with a
     * NullPointerException that most methods log.
     */
    static ISettingsCtrlActions mSettingsCtrl;

    /**
     * <p>Colorize dialer screen</p>
     * <b>The last two groups are the *,0,# row and the control row; all groups before them are number rows</b>
     * 
     */
    public static void colorDialer(EditText numberEdit, ImageView numberImg, ViewGroup[] numGroups) {
        // One try block covers the whole screen, so an unexpected layout (a wrong child type or
        // count) is logged and the remaining views stay uncolored. numGroups needs at least two
        // entries, or the negative indexes below throw.
        try {
            // Get colors
            int numberBgColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneNumberBackground));
            int numberTextColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneNumberText));
            int brandDefaultColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorBrandDefault));
            int phoneCallColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneCall));
            // Example: a call color of (220,100,0) lightens to (255,150,50) and is used as the
            // call button's pressed color.
            int phoneCallLightenColor = lightenColor(phoneCallColor);
            int phoneBgColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneBackground));
            int phoneBgExtColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneBackgroundExt));
            int phoneDividersColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneBackgroundDividers));
            int phoneTextColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneText));
            int phoneTextLightenColor = lightenColor(phoneTextColor);
            int selectionColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneSelection));

            // Create selectors
            StateListDrawable numberToneListSelector = createStateList(numberBgColor, brandDefaultColor,
                    Integer.MAX_VALUE, true);
            // Both selectors show the brand color when pressed and the number background
            // otherwise. They are separate instances so that the edit field and the image each own
            // their drawable.
            StateListDrawable numberButtonSelector = createStateList(numberBgColor, brandDefaultColor,
                    Integer.MAX_VALUE, true);

            // Colorize number edit
            numberEdit.setBackgroundDrawable(numberToneListSelector);
            numberEdit.setTextColor(numberTextColor);

            // Colorize number img
            numberImg.setBackgroundDrawable(numberButtonSelector);
            Drawable trimmedDrawable = numberImg.getDrawable();
            // A StateListDrawable icon is replaced by a new list that is transparent except when
            // pressed; any other drawable is tinted in place with SRC_ATOP.
            numberImg.setImageDrawable(colorDrawable(trimmedDrawable, numberTextColor));

            // Colorize numbers
            for (int groupNumber = 0; groupNumber < numGroups.length - 2; groupNumber++) {
                ViewGroup viewGroup = numGroups[groupNumber];

                // The row's own background takes the divider color, while each child button gets
                // its own selector below.
                viewGroup.setBackgroundColor(phoneDividersColor);

                // Colorize buttons
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    // Every child of a number row must be a ViewGroup; otherwise the cast throws
                    // and the remaining rows are left uncolored.
                    ViewGroup subViewGroup = (ViewGroup) viewGroup.getChildAt(i);
                    colorDialerButton(subViewGroup, phoneBgColor, selectionColor, phoneTextColor, phoneTextLightenColor);
                }
            }

            // *,0 and # group
            ViewGroup numGroup = numGroups[numGroups.length - 2];
            numGroup.setBackgroundColor(phoneDividersColor);
            // Expected child order: the star key at 0, the zero key at 1, the sharp key at 2. Only
            // the zero key has the text layout that colorDialerButton expects; the other two hold
            // a single image.
            ViewGroup menuViewGroup = (ViewGroup) numGroup.getChildAt(0);
            ViewGroup numberViewGroup = (ViewGroup) numGroup.getChildAt(1);
            ViewGroup sharpViewGroup = (ViewGroup) numGroup.getChildAt(2);
            colorDialerButton(numberViewGroup, phoneBgColor, selectionColor, phoneTextColor, phoneTextLightenColor);
            colorSignButton(menuViewGroup, phoneBgColor, selectionColor, phoneTextColor);
            colorSignButton(sharpViewGroup, phoneBgColor, selectionColor, phoneTextColor);

            // Other buttons
            ViewGroup controlGroup = numGroups[numGroups.length - 1];
            controlGroup.setBackgroundColor(phoneDividersColor);
            ViewGroup extButton1ViewGroup = (ViewGroup) controlGroup.getChildAt(0);
            ViewGroup callButtonViewGroup = (ViewGroup) controlGroup.getChildAt(1);
            ViewGroup extButton2ViewGroup = (ViewGroup) controlGroup.getChildAt(2);
            // The two extension buttons rest on the extension background and flash the selection
            // color; the call button flashes its lightened color.
            extButton1ViewGroup.setBackgroundDrawable(createStateList(phoneBgExtColor, selectionColor,
                    Integer.MAX_VALUE, true));
            extButton2ViewGroup.setBackgroundDrawable(createStateList(phoneBgExtColor, selectionColor,
                    Integer.MAX_VALUE, true));
            callButtonViewGroup.setBackgroundDrawable(createStateList(phoneCallColor, phoneCallLightenColor,
                    Integer.MAX_VALUE, true));

            // External buttons
            ImageView extButton1View = (ImageView) extButton1ViewGroup.getChildAt(0);
            ImageView extButton2View = (ImageView) extButton2ViewGroup.getChildAt(0);

            // The extension icons are tinted with the plain phone text color, not the lightened
            // one.
            extButton1View.setImageDrawable(colorDrawable(extButton1View.getDrawable(), phoneTextColor));
            extButton2View.setImageDrawable(colorDrawable(extButton2View.getDrawable(), phoneTextColor));

        } catch (Exception e) {
            Log.e("ColoringHelper", "error in colorDialer", e);
        }
    }

    /**
     * Expects child 0 to be a ViewGroup that holds a primary TextView and an echo TextView, plus
     * an optional ImageView at index 2. A null group is skipped without error.
     */
    private static void colorDialerButton(ViewGroup viewGroup, int phoneBgColor, int selectionColor, int phoneTextColor,
            int phoneTextLightenColor) throws Exception {
        if (viewGroup != null) {
            viewGroup.setBackgroundDrawable(createStateList(phoneBgColor, selectionColor, Integer.MAX_VALUE, true));

            ViewGroup textViewGroup = (ViewGroup) viewGroup.getChildAt(0);
            TextView primText = (TextView) textViewGroup.getChildAt(0);
            TextView echoText = (TextView) textViewGroup.getChildAt(1);

            // The image exists only when there are at least three children, so index 2 is read
            // only in that case.
            if (viewGroup.getChildCount() > 2) {// optional image
                ImageView imgView = (ImageView) viewGroup.getChildAt(2);
                imgView.setImageDrawable(colorDrawable(imgView.getDrawable(), phoneTextLightenColor));
            }

            primText.setTextColor(phoneTextColor);
            // The echo text and the optional image use the lightened text color, so they read as
            // secondary to the primary digit.
            echoText.setTextColor(phoneTextLightenColor);
        }
    }

    /**
     * Expects child 0 to be a ViewGroup whose first child is the ImageView to tint with the text
     * color.
     */
    private static void colorSignButton(ViewGroup viewGroup, int phoneBgColor, int selectionColor, int phoneTextColor)
            throws Exception {
        if (viewGroup != null) {
            viewGroup.setBackgroundDrawable(createStateList(phoneBgColor, selectionColor, Integer.MAX_VALUE, true));
            ViewGroup subViewGroup = (ViewGroup) viewGroup.getChildAt(0);
            ImageView imgView = (ImageView) subViewGroup.getChildAt(0);
            imgView.setImageDrawable(colorDrawable(imgView.getDrawable(), phoneTextColor));
        }
    }

    /**
     * <p>
     * Colorize DTMF keypad
     * </p>
     * 
     */
    public static void colorDtmf(ViewGroup viewGroup) {

        // Walks the keypad as rows of cells and expects two TextViews in each cell.
        try {
            int keypadColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorCallKeypadBackground));
            int callTextColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorCallText));
            int selectionColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneSelection));
            // Keeps the selection RGB but sets alpha to 130 of 255 (about 51%), so the keypad
            // color partly shows through while a key is pressed.
            int selectionColorAlpha = Color.argb(130, Color.red(selectionColor), Color.green(selectionColor),
                    Color.blue(selectionColor));

            // Loop over table rows
            int rowCount = viewGroup.getChildCount();
            for (int i = 0; i < rowCount; i++) {

                ViewGroup row = (ViewGroup) viewGroup.getChildAt(i);
                int columnCount = row.getChildCount();

                // Loop over columns and get buttons we need
                for (int j = 0; j < columnCount; j++) {
                    ViewGroup subViewGroup = (ViewGroup) row.getChildAt(j);

                    // Colorize
                    StateListDrawable listSelector = createStateList(keypadColor, selectionColorAlpha,
                            Integer.MAX_VALUE, true);
                    // A new selector is built for each cell, because one drawable instance cannot
                    // serve as the background of several views.
                    subViewGroup.setBackgroundDrawable(listSelector);

                    TextView text1 = (TextView) subViewGroup.getChildAt(0);
                    TextView text2 = (TextView) subViewGroup.getChildAt(1);

                    text1.setTextColor(callTextColor);
                    text2.setTextColor(callTextColor);
                }
            }
        } catch (Exception e) {
            Log.e("ColoringHelper", "error in colorDtmf", e);
        }
    }

    /**
     * Installs a selector that shows ColorSelection while pressed and is transparent otherwise. A
     * null list is ignored, and failures are logged as a warning with the message only.
     */
    public static void colorListSelector(ListView listView) {
        if (listView != null) {
            try {
                int selectionColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorSelection));
                StateListDrawable stateListSelector = createListSelector(selectionColor);
                listView.setSelector(stateListSelector);
            } catch (Exception e) {
                Log.w("ColoringHelper", "Coloring list selector error: " + e.getMessage());
            }
        }
    }

    /**
     * Colorize tab bar
     */
    @SuppressLint("NewApi")
    public static void colorNavigation(ViewGroup sideTabBar, ViewGroup container) {
        // An empty or null container has no tabs to color.
        if (container == null || container.getChildCount() == 0) {
            return;
        }
        try {
            String tabBarSelectionColorString = mSettingsCtrl.getStr(ESetting.ColorTabBarSelection);
            String selectionColorString = mSettingsCtrl.getStr(ESetting.ColorSelection);
            // The Rogers variant reads the tab-bar selection setting; all others read the common
            // selection color.
            int selectionColor = convertToColorInt(Utils.isRogersAny() ? tabBarSelectionColorString
                    : selectionColorString);
            // Forces full opacity, e.g. 0x80FF0000 becomes 0xFFFF0000, so the divider and icon
            // tint are never translucent.
            int selectionTopDividerColor = Color.argb(0xff, Color.red(selectionColor), Color.green(selectionColor),
                    Color.blue(selectionColor));
            int tabBarColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorTabBar));
            int iconResId = Utils.getResourceId("sidetab_tab_button");

            // sideTabBar must contain this id; a null sideTabBar or a missing view throws, and the
            // exception is logged.
            sideTabBar.findViewById(Utils.getResourceId("tab_view_topDivider"))
                    .setBackgroundColor(selectionTopDividerColor);
            container.setBackgroundColor(tabBarColor);
            for (int i = 0; i < container.getChildCount(); i++) {

                View tabView = container.getChildAt(i);
                // Tabs that are invisible or gone keep their current background.
                if (tabView.getVisibility() == View.VISIBLE) {
                    ImageButton iconButton = (ImageButton) tabView.findViewById(iconResId);

                    if (iconButton != null) {
                        Drawable selectorDrawable = iconButton.getBackground();
                        // mutate gives this button its own drawable state, so the color filter
                        // does not reach other drawables loaded from the same resource.
                        selectorDrawable.mutate();
                        selectorDrawable.setColorFilter(selectionTopDividerColor, PorterDuff.Mode.SRC_ATOP);

                        // Fade durations exist only above API 10: the selection appears at once
                        // and fades out over 200 ms.
                        if (Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1) {
                            if (selectorDrawable instanceof StateListDrawable) {
                                ((StateListDrawable) selectorDrawable).setEnterFadeDuration(0);
                                ((StateListDrawable) selectorDrawable).setExitFadeDuration(200);
                            }
                        }
                        iconButton.setBackgroundDrawable(selectorDrawable);
                    }

                }
            }

        } catch (Exception e) {

            Log.e("ColoringHelper", "error in colorNavigation", e);
        }
    }

    /**
     * resIcon[0] is the icon for selected states, tinted with the opaque selection color;
     * resIcon[1] is shown untinted otherwise. On failure the selector is still returned, possibly
     * with fewer states.
     */
    public static Drawable colorNavigationIcon(int[] resIcon) {
        StateListDrawable selector = new StateListDrawable();

        try {
            String tabBarSelectionColorString = mSettingsCtrl.getStr(ESetting.ColorTabBarSelection);
            String selectionColorString = mSettingsCtrl.getStr(ESetting.ColorSelection);
            int selectionColor = convertToColorInt(Utils.isRogersAny() ? tabBarSelectionColorString
                    : selectionColorString);
            int selectionTopDividerColor = Color.argb(0xff, Color.red(selectionColor), Color.green(selectionColor),
                    Color.blue(selectionColor));

            // StateListDrawable uses the first entry that matches, so the combined
            // selected-and-pressed entry comes first and the empty-set fallback comes last.
            selector.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_pressed },
                    colorResBitmapDrawable(resIcon[0], selectionTopDividerColor));
            selector.addState(new int[] { android.R.attr.state_pressed }, mRes.getDrawable(resIcon[1]));
            selector.addState(new int[] { android.R.attr.state_selected }, colorResBitmapDrawable(resIcon[0],
                    selectionTopDividerColor));
            selector.addState(new int[] {}, mRes.getDrawable(resIcon[1]));

        } catch (Exception e) {

            Log.e("ColoringHelper", "error in colorSideTabScreen", e);
        }
        return selector;
    }

    /**
     * Decodes the resource and draws it into a new bitmap of the same size and config through a
     * SRC_ATOP filter. An opaque color therefore replaces the icon's color while its alpha, and so
     * its shape, is kept.
     */
    private static Drawable colorResBitmapDrawable(int resId, int color) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // Gives the decoder a 32 KiB scratch buffer.
        options.inTempStorage = new byte[32 * 1024];
        options.inPreferQualityOverSpeed = false;
        Bitmap bitmap = BitmapFactory.decodeResource(mRes, resId, options);

        Bitmap alteredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(alteredBitmap);
        Paint paint = new Paint();
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        paint.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return new BitmapDrawable(mRes, alteredBitmap);
    }

    /**
     * Colorize tabs row. Use drawable selector from xml and replace color
     * 
     */
    public static void colorTabsRow(int[] buttonsIds, ViewGroup buttons) {
        // Without ids or a container there is nothing to look up.
        if (buttonsIds == null || buttons == null) {
            return;
        }
        try {
            int segControlColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorSegControl));
            String filterBarColorString = mSettingsCtrl.getStr(ESetting.ColorFilterBar);
            String navBarColorString = mSettingsCtrl.getStr(ESetting.ColorNavBar);
            // Rogers builds compare the text against the filter bar color; all others compare it
            // against the nav bar color.
            int filterBarColor = convertToColorInt(Utils.isRogersAny() ? filterBarColorString : navBarColorString);
            int textColor = getInverseColor(filterBarColor);

            if (Utils.isRogersAny()) {
                // getInverseColor returns only white or black, so this triggers only for a pure
                // white or black segment color. Example: a dark bar gives WHITE, a white segment
                // equals it, and the text flips to BLACK.
                textColor = textColor == segControlColor ? getInverseColor(segControlColor) : textColor;
            }

            for (int i = 0; i < buttonsIds.length; i++) {
                // Each id must resolve to a Button in the container; a missing one throws, and the
                // buttons after it stay uncolored.
                Button btn = (Button) buttons.findViewById(buttonsIds[i]);

                Drawable btnDrawable = btn.getBackground();
                btnDrawable.mutate();
                btnDrawable.setColorFilter(segControlColor, PorterDuff.Mode.SRC_ATOP);
                btn.setBackgroundDrawable(btnDrawable);
                btn.setTextColor(textColor);
            }
        } catch (Exception e) {
            Log.e("ColoringHelper", "error in colorTabsRow", e);
        }
    }

    /**
     * Colors a toggle drawable: with the call text color when checked, otherwise with the
     * selection color blended over white.
     */
    public static Drawable colorToggleDrawable(Drawable resToggle, boolean isChecked) throws Exception {
        // Unlike the other public methods, this one lets parse and settings errors propagate to
        // the caller.
        String selectionColorString = mSettingsCtrl.getStr(ESetting.ColorCallSelection);
        String commonSelectionColorString = mSettingsCtrl.getStr(ESetting.ColorSelection);

        int selectionColor = convertToColorInt(Utils.isRogersAny() ? selectionColorString
                : commonSelectionColorString);

        // Blends the selection color over white to get an opaque color. Example: alpha 0x80 gives
        // 128/255, about 0.502; a red channel of 0 becomes 0*0.502 + 255*0.498, which truncates to
        // 126.
        float alpha = ((float) (Color.alpha(selectionColor))) / 255.0f;
        int red = Color.red(selectionColor);
        int green = Color.green(selectionColor);
        int blue = Color.blue(selectionColor);

        int bgRed = (int) (red * alpha + 255 * (1.0 - alpha));
        int bgGreen = (int) (green * alpha + 255 * (1.0 - alpha));
        int bgBlue = (int) (blue * alpha + 255 * (1.0 - alpha));
        int bgColor = Color.argb(255, (bgRed > 255 ? 255 : bgRed), (bgGreen > 255 ? 255 : bgGreen),
                (bgBlue > 255 ? 255 : bgBlue));
        String callTextColorString = mSettingsCtrl.getStr(ESetting.ColorCallText);
        int textColor = convertToColorInt(callTextColorString);

        Drawable colored = null;
        // Checked toggles take the call text color; unchecked ones take the blended pale color.
        if (isChecked) {
            colored = colorDrawable(resToggle, textColor);
        } else {
            colored = colorDrawable(resToggle, bgColor);
        }
        return colored;
    }

    /**
     * Colors a drawable
     * 
     * @param r
     *            Drawable
     * 
     * @param lp
     *            Color
     */
    private static Drawable colorDrawable(Drawable r, int lp) throws Exception {

        // Passes false, so a StateListDrawable is rebuilt rather than tinted.
        return colorDrawable(r, lp, false);
    }

    /**
     * Colors a drawable; a state list is replaced by a new one unless useAlphaFilter is set
     * 
     */
    private static Drawable colorDrawable(Drawable r, int lp, boolean useAlphaFilter) throws Exception {
        // The result is either r itself, tinted in place, or a new StateListDrawable. Callers must
        // use the returned value.
        Drawable colored = r;

        // The no-color marker leaves the drawable exactly as it was.
        if (lp == Integer.MAX_VALUE) {
            return colored;
        }

        // A rebuilt list discards all of r's original states and images.
        if ((r instanceof StateListDrawable) && !useAlphaFilter) {
            colored = colorStateList((StateListDrawable) r, lp);
        } else {
            int defaultColor = lp;
            // mutate detaches r from shared resource state, so the filter does not reach other
            // uses of the same resource.
            colored.mutate();
            colored.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
        }

        return colored;
    }

    @SuppressLint("NewApi")
    private static StateListDrawable colorStateList(StateListDrawable r, int lp) throws Exception {
        // false reaches createStateList as its simple flag, so the rebuilt list also reacts to
        // selected, checked and activated.
        return colorStateList(r, lp, false);
    }

    @SuppressLint("NewApi")
    private static StateListDrawable colorStateList(StateListDrawable r, int lp, boolean useAlphaFilter)
            throws Exception {
        // A null list or the no-color marker returns the input unchanged.
        if (lp == Integer.MAX_VALUE || r == null) {
            return r;
        }
        // The result has a transparent base and focus layer, and lp as the pressed color (also
        // selected and activated when not simple). useAlphaFilter becomes the simple flag.
        return createStateList(Integer.MAX_VALUE, lp, Integer.MAX_VALUE, useAlphaFilter);
    }

    /**
     * Colors the views described by the coloring data; a view id of -1 means the group itself
     * 
     */
    public static void colorViews(ViewGroup viewGroup, Collection<ColoringData> coloringDataList) {
        // Nothing to color when the group or the list is missing or empty.
        if (viewGroup == null || coloringDataList == null || coloringDataList.isEmpty()) {
            return;
        }

        for (ColoringData data : coloringDataList) {
            // Each entry has its own try block, so one bad entry is logged and the rest are still
            // applied.
            try {
                View view = null;
                // A view id of -1 targets the group itself rather than a descendant.
                if (data.getViewID() == -1) {
                    view = viewGroup;
                } else {
                    view = viewGroup.findViewById(data.getViewID());
                }
                if (view == null) {
                    continue;
                }
                boolean fade = data.shouldFade();

                if (data.getMode() == EColoringMode.LoginButton) {
                    // A fixed light gray (200,200,200) default with the brand color when pressed.
                    // No other coloring applies to login buttons.
                    view.setBackgroundDrawable(createStateList(Color.argb(0xff, 200, 200, 200),
                            convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorBrandDefault)), Integer.MAX_VALUE,
                            true));
                    continue;
                }

                // get background color
                int backgroundColor = Integer.MAX_VALUE;
                // A null background key keeps the no-color marker.
                if (data.getBackgroundColor() != null) {
                    backgroundColor = convertToColorInt(mSettingsCtrl.getStr(data.getBackgroundColor()));
                }

                // get foreground color
                int foregroundColor = Integer.MAX_VALUE;
                // focusColor becomes the pressed color of rebuilt state lists and list selectors;
                // by default it equals the background color.
                int focusColor = backgroundColor; // for list selector
                // In Inverse mode the pressed color comes from the brand setting, falling back to
                // the background if the brand color parses to the marker. The foreground becomes
                // black or white by the background's luma.
                if (data.getMode() == EColoringMode.Inverse && backgroundColor != Integer.MAX_VALUE) {
                    focusColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorBrandDefault));
                    focusColor = (focusColor == Integer.MAX_VALUE ? backgroundColor : focusColor);
                    foregroundColor = getInverseColor(backgroundColor);
                } else if (data.getForegroundColor() != null) {
                    foregroundColor = convertToColorInt(mSettingsCtrl.getStr(data.getForegroundColor()));
                }

                // set background color (for simple backgrounds and selectors)
                if (view.getBackground() instanceof StateListDrawable) {
                    // An existing state list is rebuilt with focusColor as its pressed color, and
                    // shouldFade becomes the simple flag: true gives the short state list with a
                    // 300 ms exit fade. A focusColor equal to the marker leaves the background
                    // untouched.
                    view.setBackgroundDrawable(colorStateList((StateListDrawable) view.getBackground(), focusColor,
                            fade));
                } else if (backgroundColor != Integer.MAX_VALUE && data.getMode() != EColoringMode.Inverse) {
                    // Skip list views, they get a selector instead
                    if (!(view instanceof ListView)) {
                        view.setBackgroundColor(backgroundColor);
                    }
                }

                // set text and icon color
                if (view instanceof TextView && data.getMode() != EColoringMode.TextOnly) {
                    // Compound drawables go through the alpha-filter path, so even state lists are
                    // tinted in place and keep their states. A marker foreground leaves them as
                    // they are.
                    TextView tv = (TextView) view;
                    // color drawable
                    Drawable r[] = tv.getCompoundDrawables();
                    if (r != null) {
                        for (int i = 0; i < r.length; i++) {
                            if (r[i] != null) {
                                r[i] = colorDrawable(r[i], foregroundColor, true);
                            }
                        }
                    }

                    // Check mode(if it is "only icon" then return)
                    if (data.getMode() == EColoringMode.IconOnly) {
                        // IconOnly ends here, before the text color is set.
                        continue;
                    }

                }
                // ImageView is checked first, so an ImageButton gets an icon tint while Button and
                // EditText fall through to the TextView branch.
                if (view instanceof ImageView) {
                    // Get drawable and color
                    Drawable imgDrawable = ((ImageView) view).getDrawable();
                    // A view without an image has nothing to tint; a state-list image is rebuilt
                    // rather than tinted.
                    if (imgDrawable != null) {
                        ((ImageView) view).setImageDrawable(colorDrawable(imgDrawable, foregroundColor));
                    }
                } else if (view instanceof TextView) {
                    // Without a foreground color the existing text color stays.
                    if (foregroundColor != Integer.MAX_VALUE) {
                        ((TextView) view).setTextColor(foregroundColor);
                    }
                } else if (view instanceof ListView) {
                    // Set selector for list

                    ((ListView) view).setSelector(createListSelector(focusColor));
                }
            } catch (Exception e) {
                Log.e("ColoringHelper", "error in colorViews", e);
            }
        }
    }

    /**
     * Accepts 6 or 8 hex digits after an optional "#", "0x" or "0X" prefix. "#FF8000" gives alpha
     * 255 and (255,128,0); "80FF0000" gives alpha 128 and pure red. Null input throws
     * NullPointerException, and non-hex digits throw NumberFormatException.
     */
    public static int convertToColorInt(String color) throws Exception {

        // Strip color prefix
        if (color.startsWith("#")) {
            color = color.replace("#", "");
        }
        if (color.startsWith("0x")) {
            color = color.replace("0x", "");
        }
        if (color.startsWith("0X")) {
            color = color.replace("0X", "");
        }

        // Unknown length keeps all components at -1
        int aColor = -1;
        int rColor = -1;
        int gColor = -1;
        int bColor = -1;

        // Eight digits carry alpha first (AARRGGBB); six digits are RRGGBB and are treated as
        // opaque.
        if (color.length() == 8) {
            aColor = Integer.parseInt(color.substring(0, 2), 16);
            rColor = Integer.parseInt(color.substring(2, 4), 16);
            gColor = Integer.parseInt(color.substring(4, 6), 16);
            bColor = Integer.parseInt(color.substring(6, 8), 16);
        } else if (color.length() == 6) {
            aColor = 255;
            rColor = Integer.parseInt(color.substring(0, 2), 16);
            gColor = Integer.parseInt(color.substring(2, 4), 16);
            bColor = Integer.parseInt(color.substring(4, 6), 16);
        }

        // "7FFFFFFF" parses to exactly Integer.MAX_VALUE, which callers treat as no color.
        return Color.argb(aColor, rColor, gColor, bColor);
    }

    private static StateListDrawable createListSelector(int focusColor) {
        // Transparent except while pressed, where focusColor shows.
        return createStateList(Integer.MAX_VALUE, focusColor, Integer.MAX_VALUE, true);
    }

    /**
     * Builds a fresh selector. In simple mode only pressed and default are mapped; otherwise
     * selected, the state_checked entry and (above API 10) activated are mapped too. A base or
     * focus color equal to Integer.MAX_VALUE becomes a transparent layer.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static StateListDrawable createStateList(int baseColor, int pressedColor, int focusColor, boolean simple) {
        // Setup the background color for each state
        Drawable base = null;
        Drawable pressed = null;
        Drawable focus = null;

        int[] stateSelected = new int[] { android.R.attr.state_selected };
        int[] statePressed = new int[] { android.R.attr.state_pressed };
        int[] stateFocused = new int[] { android.R.attr.state_checked };
        int[] stateOther = new int[] {};
        // At API 10 and below, activated falls back to the empty state set.
        int[] stateActivated = (Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1 ? new int[] { android.R.attr.state_activated } : stateOther);

        // The marker makes the default layer fully transparent (alpha 0).
        if (baseColor == Integer.MAX_VALUE) {
            // On API 10 itself each color is drawn as a two-stop gradient of the same color
            // instead of a ColorDrawable.
            if (Utils.getApiLevel() == Build.VERSION_CODES.GINGERBREAD_MR1) {
                base = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0, 0 });
            } else {
                base = new ColorDrawable();
            }
            base.mutate();
            base.setAlpha(0);
        } else {
            if (Utils.getApiLevel() == Build.VERSION_CODES.GINGERBREAD_MR1) {
                base = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
                        baseColor, baseColor });
            } else {
                base = new ColorDrawable(baseColor);
            }
            base.mutate();
            base.setBounds(1000, 1000, 1000, 1000);
        }
        // pressedColor has no marker check and is used as given.
        if (Utils.getApiLevel() == Build.VERSION_CODES.GINGERBREAD_MR1) {
            pressed = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
                    pressedColor, pressedColor });
        } else {
            pressed = new ColorDrawable(pressedColor);
        }
        pressed.mutate();
        pressed.setBounds(1000, 1000, 1000, 1000);

        // The focus layer is added only in non-simple mode; every caller in this file passes the
        // marker, so it ends up transparent.
        if (focusColor == Integer.MAX_VALUE) {
            if (Utils.getApiLevel() == Build.VERSION_CODES.GINGERBREAD_MR1) {
                focus = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0, 0 });
            } else {
                focus = new ColorDrawable();
            }
            focus.mutate();
            focus.setAlpha(0);
        } else {
            if (Utils.getApiLevel() == Build.VERSION_CODES.GINGERBREAD_MR1) {
                focus = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
                        focusColor, focusColor });
            } else {
                focus = new ColorDrawable(focusColor);
            }
            focus.mutate();
            focus.setBounds(1000, 1000, 1000, 1000);
        }

        StateListDrawable states = new StateListDrawable();

        // Add the drawables to the state list for the appropriate state

        states.addState(statePressed, pressed);
        // Entries are matched in insertion order, so pressed wins over selected and checked, and
        // those win over the default.
        if (!simple) {
            states.addState(stateSelected, pressed);
            states.addState(stateFocused, focus);
        }
        if (Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1) {
            // In simple mode above API 10 the pressed color appears at once and fades out over 300
            // ms.
            if (simple) {
                states.addState(stateOther, base);
                states.setEnterFadeDuration(0);
                states.setExitFadeDuration(300);
            } else {
                // Activated items, such as chosen list rows, show the pressed color.
                states.addState(stateActivated, pressed);
                states.addState(stateOther, base);
            }
        } else {
            // The empty state set matches every state, so the default must be added after all
            // specific states.
            states.addState(stateOther, base);
        }

        return states;
    }

    /**
     * Returns white for dark colors and black for light ones. Example: pure red gives (510+0+0)/6
     * = 85 < 180, so white; gray (200,200,200) gives 1200/6 = 200, so black.
     */
    private static int getInverseColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Weights green three times and red twice against blue; alpha is ignored.
        int gluma = (red + red + blue + green + green + green) / 6;
        if (gluma < 180) {
            return Color.WHITE;
        } else {
            return Color.BLACK;
        }
    }

    /**
     * Must run before any coloring call. Null arguments throw, and the previous configuration
     * stays in place.
     */
    public static void init(Resources res, ISettingsCtrlActions settingsCtrl) {
        if (res != null && settingsCtrl != null) {
            mRes = res;
            mSettingsCtrl = settingsCtrl;
        } else {
            throw new RuntimeException("res=" + res + " settingsCtrl=" + settingsCtrl);
        }
    }

    /**
     * Adds 50 to each RGB channel, capped at 255, and keeps alpha. Example: (220,100,0) becomes
     * (255,150,50).
     */
    private static int lightenColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);
        int val = 50;
        int lightRed = (red + val <= 255 ? (red + val) : 255);
        int lightGreen = (green + val <= 255 ? (green + val) : 255);
        int lightBlue = (blue + val <= 255 ? (blue + val) : 255);

        return Color.argb(alpha, lightRed, lightGreen, lightBlue);

    }

}
