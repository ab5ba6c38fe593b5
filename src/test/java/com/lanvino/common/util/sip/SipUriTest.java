package com.lanvino.common.util.sip;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SipUriTest {

	@Test
	public void contactWithDisplayNameGivesUserAndDomainWithParameters() {
		SipUri.ParsedSipContactInfos info = SipUri.parseSipContact("\"Alice\" <sips:alice@example.com;transport=tls>");

		assertEquals("alice", info.userName);
		assertEquals("example.com;transport=tls", info.domain);
	}
}
