package com.melvinor.locks4i;

import org.junit.After;
import org.junit.Before;

import photoapi.PhotoApiServer;

/** Tests against a fresh API stand-in, with the app pointed at it. */
public abstract class WithApiServer {
	protected PhotoApiServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = Host.startServer();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}
}
