// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ndkproxy.enterprise;

import com.solmetro.gd.utils.instruction.OpenInstruction;

/**
 * Holds how the application opens once provisioned.
 */
public final class GDEProvisionManager {

    private static GDEProvisionManager sInstance;

    private OpenInstruction mOpenInstruction;

    private GDEProvisionManager() {
    }

    public static synchronized GDEProvisionManager getInstance() {
        if (sInstance == null) {
            sInstance = new GDEProvisionManager();
        }
        return sInstance;
    }

    public void setOpenInstruction(OpenInstruction openInstruction) {
        mOpenInstruction = openInstruction;
    }
}
