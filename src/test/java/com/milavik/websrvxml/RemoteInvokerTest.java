/*
 * Starts the JobServer program on a background thread with its own RMI registry on a free port,
 * waits until its bound name can be looked up, and only then starts the web app with
 * NSRemoteInvoker aimed at that URL. All tests share that one app, which is stopped after the last
 * test. The tests check that XML and form posts answer as they do locally, and that uploaded bytes
 * come back through getImage with either invoker.
 */
package com.milavik.websrvxml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.milavik.awd.JobServer.JobServer;
import com.milavik.ecomm.ECommUtil;

import java.rmi.Naming;

import org.dom4j.DocumentHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web app set to NSRemoteInvoker, with the JobServer program serving on this machine. */
public class RemoteInvokerTest
{
	private static TestWebApp app;

	@BeforeClass
	public static void start() throws Exception
	{
		int port = TestWebApp.freePort();
		String url = "rmi://localhost:" + port + "/PrivateJobServer";
		// JobServer.main never returns because it joins its own thread, so it needs a thread of
		// its own.
		Thread jobServer = new Thread(() -> {
			try {
				JobServer.main(new String[] { "CONFIG=NetServer.xml", "PORT=" + port });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread keeps the endlessly serving JobServer from holding the JVM open after
		// the tests.
		jobServer.setDaemon(true);
		jobServer.start();
		// Polls every 100 ms, up to 101 lookups (about 10 s), and rethrows the last lookup error
		// if the name never appears.
		for (int i = 0; ; i++) {
			try {
				Naming.lookup(url);
				break;
			} catch (Exception notYet) {
				if (i == 100)
					throw notYet;
				Thread.sleep(100);
			}
		}
		// Built only after the lookup succeeds, so the app's first remote call finds the server
		// bound.
		app = new TestWebApp("NETSERVEROBJECT=com.milavik.websrvxml.NSRemoteInvoker", "NetServerURL=" + url);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		app.stop();
	}

	@Test
	public void remoteJobsAnswerAsLocalOnes() throws Exception
	{
		String xml = app.post("text/xml", "<order><item>1</item></order>").text();
		assertTrue(xml, xml.endsWith("<order complete=\"Y\"><item>1</item></order>"));

		String form = app.post("application/x-www-form-urlencoded", "a=1&b=2").text();
		assertTrue(form, form.endsWith("<output><a>1</a><b>2</b></output>"));
	}

	@Test
	public void uploadedSourceComesBackThroughEitherInvoker() throws Exception
	{
		ECommUtil util = new ECommUtil(null);
		byte[] source = { 1, 2, 3 };
		// Each invoker gets its own drawer id (1 and 2), so each check reads back only its own
		// bytes.
		INetServerInvoker remote = new NSRemoteInvoker();
		remote.uploadSource(util, "app", DocumentHelper.parseText("<websrvXML><drawerId>1</drawerId></websrvXML>"), source);
		assertArrayEquals(source, remote.getImage(util, "app", DocumentHelper.parseText("<websrvXML><drawerId>1</drawerId></websrvXML>")));

		byte[] other = { 9 };
		INetServerInvoker local = new NSLocalInvoker();
		local.uploadSource(util, "app", DocumentHelper.parseText("<websrvXML><drawerId>2</drawerId></websrvXML>"), other);
		assertArrayEquals(other, local.getImage(util, "app", DocumentHelper.parseText("<websrvXML><drawerId>2</drawerId></websrvXML>")));
	}
}
