// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.utils;

/**
 * Screens of the library that a message can ask for.
 */
public final class UiScreen {

    public enum Type {
        UI_SCREEN_ACTIVATION_DELEGATION_SELECTION
    }

    private UiScreen() {
    }

    public static final class Request {
        public final Type type;

        public Request(Type type) {
            this.type = type;
        }
    }
}
