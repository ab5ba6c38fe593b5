// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel where configuration values are typed in; submitted values wait for confirmation.
 */
public class ConfigurationPanel extends LinearLayout {

    final EditText input;
    final List<String> pending = new ArrayList<String>();
    final List<String> confirmed = new ArrayList<String>();

    public ConfigurationPanel(Context context) {
        super(context);
        input = new EditText(context);
        addView(input);
    }

    static void submitInput(ConfigurationPanel panel) {
        String text = panel.input.getText().toString().trim();
        if (text.length() > 0) {
            panel.pending.add(text);
        }
    }

    static void clearInput(ConfigurationPanel panel) {
        panel.input.setText("");
    }

    static void refreshView(ConfigurationPanel panel) {
        panel.requestLayout();
    }

    static void confirmChange(ConfigurationPanel panel) {
        panel.confirmed.addAll(panel.pending);
        panel.pending.clear();
    }
}
