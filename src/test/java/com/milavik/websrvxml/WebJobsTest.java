/*
 * Runs every HTTP job against one app started with TRACELEVEL=P and LOGDELAY=1 and the local
 * NetServer, shared by all tests. Each test posts one content type or client call and checks the
 * tail of the reply, the status or headers. The app loads classes from the test classpath first,
 * so the tests can reach nsLoader and DELoader2 directly. deLoaderServices stops the NetServer and
 * then relies on a post to start it again, so it leaves it running for whatever test comes next.
 */
package com.milavik.websrvxml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milavik.awd.ns2.nsLoader;
import com.milavik.ecomm.ECommUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each HTTP job of the web app with the local NetServer, as AppConfig.cfg ships it. */
public class WebJobsTest
{
	/**
	 * Used both in requests and in expected replies, so the echoed envelope must keep this exact
	 * prefix and declaration.
	 */
	private static final String SOAP_NS = "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"";

	private static TestWebApp app;

	@BeforeClass
	public static void start() throws Exception
	{
		// The log test relies on TRACELEVEL=P giving (P) and (S) lines but no (I) lines.
		app = new TestWebApp("TRACELEVEL=P", "LOGDELAY=1");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		app.stop();
	}

	@Test
	public void textXmlAnswersThePostedRootAfterItsJob() throws Exception
	{
		TestWebApp.Reply reply = app.post("text/xml; charset=UTF-8", "<order><item>1</item></order>");
		assertEquals(200, reply.status);
		// Checked with startsWith, so a charset parameter on the reply type still passes.
		assertTrue(reply.contentType.startsWith("text/xml"));
		assertTrue(reply.text(), reply.text().endsWith("<order complete=\"Y\"><item>1</item></order>"));

		// The é must survive the round trip in both directions as UTF-8.
		String accented = app.post("text/xml", "<order>caf\u00e9</order>").text();
		assertTrue(accented, accented.endsWith("<order complete=\"Y\">caf\u00e9</order>"));

		// An empty body has no root element, so the whiteboard returns a NO_JOB_NODE error instead
		// of a job result.
		String empty = app.post("text/xml", "").text();
		assertTrue(empty, empty.contains("<error><code>NO_JOB_NODE</code><text>There was no request Node, nothing to process.</text>"));
	}

	@Test
	public void soapRunsEachPerformJobOfTheBody() throws Exception
	{
		// Both performJob elements run in order and get complete="Y"; the other element between
		// them comes back unchanged.
		String reply = app.post("application/soap+xml", "<soap:Envelope " + SOAP_NS + "><soap:Body>"
				+ "<performJob><a>1</a></performJob><other/><performJob/></soap:Body></soap:Envelope>").text();
		assertTrue(reply, reply.endsWith("<soap:Envelope " + SOAP_NS + "><soap:Body>"
				+ "<performJob complete=\"Y\"><a>1</a></performJob><other/><performJob complete=\"Y\"/></soap:Body></soap:Envelope>"));

		// A job that fails gives way to a Fault; the one that ran before it stays.
		String failed = app.post("application/soap+xml", "<soap:Envelope " + SOAP_NS + "><soap:Body><performJob><a>1</a></performJob>"
				+ "<performJob><jobName>ProcessPOST</jobName><requestInfo><parameters><parameter><name>a b</name><value>1</value>"
				+ "</parameter></parameters></requestInfo></performJob></soap:Body></soap:Envelope>").text();
		// The parameter name "a b" is no XML name, so the second job fails after the first one has
		// already been marked complete.
		assertTrue(failed, failed.contains("<soap:Body><performJob complete=\"Y\"><a>1</a></performJob><Fault><faultstring>Exception caught"));
	}

	@Test
	public void soapWithoutEnvelopeOrBodyAnswersAFault() throws Exception
	{
		// Without an Envelope the reply builds its own SOAP:Body with a Fault and still answers
		// 200.
		TestWebApp.Reply noEnvelope = app.post("application/soap+xml", "<order/>");
		assertEquals(200, noEnvelope.status);
		assertTrue(noEnvelope.text(), noEnvelope.text().contains("<SOAP:Body><Fault><faultstring>SOAP Envelope node not found</faultstring>"));

		// The Header is kept, and the Body holding the Fault is added after it.
		String noBody = app.post("application/soap+xml", "<soap:Envelope " + SOAP_NS + "><soap:Header/></soap:Envelope>").text();
		assertTrue(noBody, noBody.contains("<soap:Header/><soap:Body><Fault><faultstring>SOAP Body node not found</faultstring>"));
	}

	@Test
	public void soapEnvelopeDeclaringMoreNamespacesComesBackAsTheEnvelope() throws Exception
	{
		// The extra xmlns:xsd declaration must come back exactly as sent.
		String envelope = "<soap:Envelope " + SOAP_NS + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body/></soap:Envelope>";
		assertTrue(app.post("application/soap+xml", envelope).text().endsWith(envelope));
	}

	@Test
	public void formPostAnswersTheParametersCollapsed() throws Exception
	{
		// The reply type echoes the form type; each parameter becomes a child of output, in posted
		// order.
		TestWebApp.Reply reply = app.post("application/x-www-form-urlencoded", "a=1&b=2");
		assertEquals("application/x-www-form-urlencoded", reply.contentType);
		assertTrue(reply.text(), reply.text().endsWith("<output><a>1</a><b>2</b></output>"));
	}

	@Test
	public void multipartAnswersFieldsAndFilesCollapsed() throws Exception
	{
		// Parts come as name, file name, value; the file's content comes back as text, é included.
		String plain = app.postMultipart("field", null, "x", "file", "a.txt", "h\u00e9llo").text();
		assertTrue(plain, plain.endsWith("<output><field>x</field><file>h\u00e9llo</file></output>"));

		// A base64 field of true makes the file content come back encoded: "hello" becomes
		// aGVsbG8=. The field itself also stays in the output.
		String base64 = app.postMultipart("base64", null, "true", "file", "a.txt", "hello").text();
		assertTrue(base64, base64.endsWith("<output><base64>true</base64><file>aGVsbG8=</file></output>"));
	}

	@Test
	public void applicationXmlWithoutAppConfigEntryRunsItsOwnJob() throws Exception
	{
		// An image element marked base64 makes the reply its decoded bytes: AAEC/w== decodes to 0,
		// 1, 2, 255.
		TestWebApp.Reply image = app.post("application/xml", "<doc><image encoding=\"base64\">AAEC/w==</image></doc>");
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, image.body);

		// With no image element, the reply is the posted root marked complete.
		String noImage = app.post("application/xml", "<doc><a/></doc>").text();
		assertTrue(noImage, noImage.endsWith("<doc complete=\"Y\"><a/></doc>"));
	}

	@Test
	public void gzipIsSentWhenTheClientAcceptsIt() throws Exception
	{
		// HttpURLConnection does not unzip the body itself, so it is decompressed here and
		// compared with a plain reply to the same post.
		TestWebApp.Reply zipped = app.post("text/xml", "<order/>", "Accept-Encoding", "gzip");
		assertEquals("gzip", zipped.contentEncoding);
		byte[] unzipped = new GZIPInputStream(new ByteArrayInputStream(zipped.body)).readAllBytes();
		assertEquals(app.post("text/xml", "<order/>").text(), new String(unzipped, StandardCharsets.UTF_8));
	}

	@Test
	public void exceptionInServiceIsAnsweredByTheHostAsAnError() throws Exception
	{
		// A parameter name that is no XML name fails the POST job inside service().
		TestWebApp.Reply reply = app.post("application/x-www-form-urlencoded", "a+b=1");
		// The form decodes "a+b" to "a b", which fails as a name inside service(); the container
		// then answers 500 with the exception text.
		assertEquals(500, reply.status);
		assertTrue(reply.text(), reply.text().contains("Illegal character in name"));
	}

	@Test
	public void httpRequestPostsAStringOrADocument() throws Exception
	{
		// The String overload returns the body text, and the Document overload returns it parsed.
		String text = new HTTPRequest(app.url).sendRequest("<order>caf\u00e9</order>");
		assertTrue(text, text.endsWith("<order complete=\"Y\">caf\u00e9</order>"));

		Document reply = new HTTPRequest(app.url).sendRequest(DocumentHelper.parseText("<order><item/></order>"));
		assertEquals("Y", reply.getRootElement().attributeValue("complete"));

		// Nothing listens on a freshly freed port: the String overload returns text naming
		// ConnectException, and the Document overload returns null.
		HTTPRequest nobody = new HTTPRequest("http://localhost:" + TestWebApp.freePort() + "/");
		assertTrue(nobody.sendRequest("<order/>").contains("ConnectException"));
		assertNull(nobody.sendRequest(DocumentHelper.parseText("<order/>")));
	}

	@Test
	public void deLoaderServices() throws Exception
	{
		// True while the NetServer runs; false after shutdownNetserver has cleared its job table.
		assertTrue(DELoader2.restartNetServer());
		nsLoader.shutdownNetserver(1);
		assertFalse(DELoader2.restartNetServer());
		// The local invoker starts a stopped NetServer from NSCONFIG.
		assertTrue(app.post("text/xml", "<order/>").text().endsWith("<order complete=\"Y\"/>"));
		assertTrue(nsLoader.nsIsRunning());

		// A known class name gives an instance, and an unknown one gives null.
		assertTrue(DELoader2.createObject("com.milavik.websrvxml.NSLocalInvoker") instanceof NSLocalInvoker);
		assertNull(DELoader2.createObject("com.milavik.websrvxml.NoSuchClass"));

		ECommUtil util = new ECommUtil(null);
		DELoader2.setData(util);
		// The array starts holding util, so the null after join proves that the other thread read
		// null, not that it never wrote.
		ECommUtil[] seenByOther = { util };
		Thread other = new Thread(() -> seenByOther[0] = DELoader2.getData());
		other.start();
		other.join();
		assertNull(seenByOther[0]);
		assertEquals(util, DELoader2.getData());
		DELoader2.removeData();
		assertNull(DELoader2.getData());
	}

	@Test
	public void logFileReceivesTheLevelsThatTraceLevelSets() throws Exception
	{
		// The log may be written after the reply arrives, so it is polled every 200 ms, up to 50
		// times (10 s), until Execution Time appears.
		app.post("text/xml", "<order/>");
		Path log = app.dir.resolve("websrvxml.log");
		String lines = "";
		for (int i = 0; i < 50 && !lines.contains("Execution Time"); i++) {
			Thread.sleep(200);
			lines = Files.exists(log) ? Files.readString(log) : "";
		}
		assertTrue(lines, lines.contains("\t(P)\t") && lines.contains("Execution Time"));
		// With TRACELEVEL=P, both (P) and (S) lines are written, but no (I) lines.
		assertTrue(lines.contains("\t(S)\t"));
		assertFalse(lines.contains("\t(I)\t"));
	}
}
