package com.lanvino.common.tapi;

/**
 * A cellular call session: its state, its remote party and dialling.
 */
public interface ITAPICallSession extends ISession, ITAPISessionCallOperation {

	public ECallStatus GetCallStatus();
}
