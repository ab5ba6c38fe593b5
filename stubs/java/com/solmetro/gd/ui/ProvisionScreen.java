// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

/**
 * The older provisioning screen; it only records which of its actions the user took.
 */
public final class ProvisionScreen {

    enum Action {
        PRIMARY, ENTER_KEY, DIALOG_ACTION_1, DIALOG_ACTION_2, OPTION
    }

    Action lastAction;

    static void onPrimaryAction(ProvisionScreen screen) {
        screen.lastAction = Action.PRIMARY;
    }

    static void onEnterKey(ProvisionScreen screen) {
        screen.lastAction = Action.ENTER_KEY;
    }

    static void onDialogAction1(ProvisionScreen screen) {
        screen.lastAction = Action.DIALOG_ACTION_1;
    }

    static void onDialogAction2(ProvisionScreen screen) {
        screen.lastAction = Action.DIALOG_ACTION_2;
    }

    static void onOptionSelected(ProvisionScreen screen) {
        screen.lastAction = Action.OPTION;
    }
}
