package com.milavik.websrvxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The web app with a LOGDELAY that is no number: the default delay is taken. */
public class LogDelayTest
{
	@Test
	public void theAppStartsAndAnswers() throws Exception
	{
		TestWebApp app = new TestWebApp("LOGDELAY=soon");
		try {
			TestWebApp.Reply reply = app.post("text/xml", "<order/>");
			assertEquals(200, reply.status);
			assertTrue(reply.text(), reply.text().endsWith("<order complete=\"Y\"/>"));
		} finally {
			app.stop();
		}
	}
}
