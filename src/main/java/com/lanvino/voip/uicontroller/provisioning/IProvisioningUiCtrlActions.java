/*
 * Defines the login actions the UI can ask of provisioning, plus the three UI states: logged out,
 * trying to log in, and logged in.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IProvisioningUiCtrlActions extends IUICtrlEvents {
    /**
     * These values mirror the three EProvisioningLoginState cases handled by the UI controller.
     */
    public static enum EProvisioningUiState implements IUIStateEnum {eLoggedOut, eTryingToLogin, eLoggedIn};

    void logIn(String aUserName, String aPassword, String aProvDomain, boolean aIsAutoLogin);

    EProvisioningLoginState getLoginState();

    void logOut();

    void logLastProvisioningResponse();

    void setSkippedLogin(boolean aSkipped);
}
