/*
 * Declares the one query a session offers: the remote party's address.
 */
package com.lanvino.common.tapi;

public interface ISession {
	public String GetRemotePartyAddress();
}
