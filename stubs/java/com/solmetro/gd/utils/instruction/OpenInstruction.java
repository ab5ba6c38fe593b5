// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.utils.instruction;

/**
 * How the application opens after provisioning.
 */
public final class OpenInstruction {
    public final boolean showWelcome;
    public final boolean showPassword;
    public final boolean returnToDelegate;

    public OpenInstruction(boolean showWelcome, boolean showPassword, boolean returnToDelegate) {
        this.showWelcome = showWelcome;
        this.showPassword = showPassword;
        this.returnToDelegate = returnToDelegate;
    }
}
