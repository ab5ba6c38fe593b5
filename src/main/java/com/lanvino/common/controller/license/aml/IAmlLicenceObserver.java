package com.lanvino.common.controller.license.aml;

/**
 * Told when the market license check refuses the application after the allowed failures.
 */
public interface IAmlLicenceObserver
{
	void onDontAllow();
}
