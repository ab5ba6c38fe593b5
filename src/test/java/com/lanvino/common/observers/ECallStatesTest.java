package com.lanvino.common.observers;

import com.lanvino.common.observers.ICallStateObserver.ECallStates;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ECallStatesTest {

	@Test
	public void stackStateNumbersMapToStatesAndUnknownToNull() {
		assertEquals(ECallStates.STATE_CONFIRMED, ECallStates.lookup(5));
		assertEquals(ECallStates.STATE_DISCONNECTED, ECallStates.lookup(ECallStates.STATE_DISCONNECTED.getValue()));
		assertEquals(ECallStates.STATE_NULL, ECallStates.lookup(42));
	}
}
