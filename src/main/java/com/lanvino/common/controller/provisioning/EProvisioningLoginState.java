package com.lanvino.common.controller.provisioning;

/**
 * Login state of the provisioning controller.
 */
public enum EProvisioningLoginState {
	LoggedOut,
	TryingToLogin,
	LoggedIn
}
