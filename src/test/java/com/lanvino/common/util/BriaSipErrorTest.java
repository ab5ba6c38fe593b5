package com.lanvino.common.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BriaSipErrorTest {

	@Test
	public void brandedMessageIsTheStandardPhraseAndPlainOneTheServerText() {
		BriaSipError error = new BriaSipError(486, "Nicht da ");

		assertEquals("Busy Here", error.getUserMsg(true));
		assertEquals("Nicht da", error.getUserMsg(false));
		assertEquals("Busy Here", new BriaSipError(486, "").getUserMsg(false));
	}
}
