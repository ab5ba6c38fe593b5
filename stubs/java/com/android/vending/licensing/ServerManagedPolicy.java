// Stand-in for the market licensing library (not served by any registry): this policy always refuses.
package com.android.vending.licensing;

import android.content.Context;

/**
 * Allows access only after a licensed response; the stand-in's checker never sends one, so the
 * policy always refuses.
 */
public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }

    @Override
    public boolean allowAccess() {
        return false;
    }

    @Override
    public void processServerResponse(LicenseResponse response, ResponseData rawData) {
    }
}
