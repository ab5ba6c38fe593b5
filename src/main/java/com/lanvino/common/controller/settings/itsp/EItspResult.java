/*
 * Two outcomes of an ITSP refresh, each able to carry an extra details object.
 */
package com.lanvino.common.controller.settings.itsp;

// ===========================================================================

public enum EItspResult
// ===========================================================================
{
	Success,
	Failure;

	///////////////////////////////////////////////////////////////////////////
	private Object mMoreDetails = null;
	/**
	 * Each constant is one shared instance, so details set here replace those of every earlier use
	 * of that constant.
	 */
	public void setMoreDetails(Object _details) { mMoreDetails = _details; }

}
