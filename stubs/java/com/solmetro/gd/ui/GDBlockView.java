// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

import android.content.Context;
import android.view.View;

/**
 * A view shown while the application is blocked; resetBlocks lifts every block.
 */
public class GDBlockView extends View {

    private static int sBlockCount;

    public GDBlockView(Context context) {
        super(context);
        sBlockCount++;
    }

    static void resetBlocks() {
        sBlockCount = 0;
    }
}
