package com.milavik.websrvxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The web app with a LOGDELAY that is no number and a NETSERVEROBJECT that names no class. */
public class MisconfiguredAppTest
{
	@Test
	public void aJobThatCannotRunIsAnsweredAsAnError() throws Exception
	{
		TestWebApp app = new TestWebApp("LOGDELAY=soon", "NETSERVEROBJECT=com.milavik.websrvxml.NoSuchInvoker");
		try {
			TestWebApp.Reply reply = app.post("text/xml", "<order/>");
			assertEquals(500, reply.status);
			assertTrue(reply.text(), reply.text().contains("Job ProcessXML could not be run"));
		} finally {
			app.stop();
		}
	}
}
