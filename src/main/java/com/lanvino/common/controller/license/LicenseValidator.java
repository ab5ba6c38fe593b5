/*
 * Supplies license responses: a response that is passed in comes back after a two second pause,
 * and otherwise LicenseServer performs the network check.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.element.LicenseRequest;

public class LicenseValidator implements ILicenseValidator {

    @Override
    public LicenseResponse validateLicense(ELicenseType type, LicenseRequest request, LicenseResponse licenseResponse, String licenseURL) {
        // A non-null response is returned unchanged. An interrupt during the 2000 ms sleep only
        // prints a stack trace, and the response is still returned.
        if (licenseResponse != null) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return licenseResponse;
        
        } else {
        
            return LicenseServer.validateLicense(type, request, licenseURL);
        }
    }    
}
