package com.lanvino.common.controller.commlog;

/**
 * Constants of the local call log store.
 */
public final class CommLogConstants
{
	/** Authority of the call log content URIs; they are served by CallLogDBHelper, not by a provider. */
	private static final String AUTHORITY = "com.briaccs.voip.commlogs";

	private CommLogConstants()
	{
	}

	public static String getAuthority()
	{
		return AUTHORITY;
	}
}
