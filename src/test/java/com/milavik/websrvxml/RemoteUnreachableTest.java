/*
 * With no registry listening on the port, the app still answers 200, returning the request and a
 * CONNECT_ERROR error.
 */
package com.milavik.websrvxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The web app set to NSRemoteInvoker with no JobServer running. */
public class RemoteUnreachableTest
{
	@Test
	public void theWhiteboardComesBackWithAConnectError() throws Exception
	{
		// freePort closes its socket before returning, so nothing serves this URL.
		TestWebApp app = new TestWebApp("NETSERVEROBJECT=com.milavik.websrvxml.NSRemoteInvoker",
				"NetServerURL=rmi://localhost:" + TestWebApp.freePort() + "/PrivateJobServer");
		try {
			TestWebApp.Reply reply = app.post("text/xml", "<order/>");
			assertEquals(200, reply.status);
			assertTrue(reply.text(), reply.text().contains("<request><order/></request>"));
			assertTrue(reply.text(), reply.text().contains("<error><code>CONNECT_ERROR</code><text>Could not connect to NetServer</text>"));
		} finally {
			app.stop();
		}
	}
}
