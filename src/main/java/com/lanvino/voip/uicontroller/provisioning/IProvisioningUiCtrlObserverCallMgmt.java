package com.lanvino.voip.uicontroller.provisioning;

/**
 * A provisioning UI observer for the call management screens, which refresh their web views on
 * login state changes.
 */
public interface IProvisioningUiCtrlObserverCallMgmt extends IProvisioningUiCtrlObserver {
}
