package com.obmenia.mhtpad;

import org.junit.After;
import org.junit.Before;

import posserver.PosServer;

/** Tests that start with the pad linked to a fresh POS stand-in, by typed address. */
public abstract class LinkedPadTest {
	protected PosServer server;

	@Before
	public void link() throws Exception {
		server = Pad.startServer();
		Pad.linkByTypedIp("127.0.0.1");
	}

	@After
	public void stopServer() throws Exception {
		Pad.stopServer(server);
	}
}
