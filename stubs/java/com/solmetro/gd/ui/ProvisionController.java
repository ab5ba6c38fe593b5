// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

/**
 * State of a provisioning attempt: the saved email and PIN, the mode of the screen and the last
 * error to show.
 */
public final class ProvisionController {

    private static ProvisionController sInstance;

    private String mSavedEmail;
    private String mSavedPin;
    private boolean mUnlockMode;
    private boolean mCancelAllowed = true;
    private boolean mProvisioning;
    private String mErrorTitle;
    private String mErrorMessage;
    private boolean mErrorDisplayed;

    private ProvisionController() {
    }

    public static synchronized ProvisionController getInstance() {
        if (sInstance == null) {
            sInstance = new ProvisionController();
        }
        return sInstance;
    }

    /**
     * Forgets the last error and ends any attempt in progress.
     */
    public void reset() {
        mProvisioning = false;
        mErrorTitle = null;
        mErrorMessage = null;
        mErrorDisplayed = false;
    }

    public void beginProvisioning() {
        mProvisioning = true;
    }

    public void startProvisioning(String userId, String accessKey, String nonce) {
        mProvisioning = true;
        storeCredentials(userId, accessKey);
    }

    public boolean isUnlockMode() {
        return mUnlockMode;
    }

    public boolean isCancelAllowed() {
        return mCancelAllowed;
    }

    public String getSavedEmail() {
        return mSavedEmail;
    }

    public String getSavedPin() {
        return mSavedPin;
    }

    public void storeCredentials(String email, String pin) {
        mSavedEmail = email;
        mSavedPin = pin;
    }

    public boolean hasError() {
        return mErrorMessage != null;
    }

    public boolean isErrorDisplayed() {
        return mErrorDisplayed;
    }

    public String getErrorTitle() {
        return mErrorTitle;
    }

    /**
     * Reading the message counts as showing the error.
     */
    public String getErrorMessage() {
        mErrorDisplayed = true;
        return mErrorMessage;
    }
}
