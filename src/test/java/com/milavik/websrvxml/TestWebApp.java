/*
 * Builds a temporary web app folder with the shipped web.xml and an AppConfig.cfg that is the
 * shipped file plus a LOGFILE line and the given settings. It then deploys that folder on an
 * embedded Jetty bound to localhost. The post helpers send one request each and return status,
 * content type, content encoding and raw body. Callers must call stop to release the server.
 */
package com.milavik.websrvxml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app as src/main/webapp ships it (web.xml, AppConfig.cfg), on an embedded Jetty at a free
 * port of this machine. Settings given as "KEY=value" replace those of AppConfig.cfg; the log goes
 * to a temporary folder.
 */
class TestWebApp
{
	/**
	 * Temporary root of the deployed app; tests read the log at websrvxml.log inside it.
	 */
	final Path dir;
	/**
	 * Root URL of the context, with the port that Jetty picked at start.
	 */
	final String url;
	private final Server server;

	static class Reply
	{
		int status;
		String contentType;
		String contentEncoding;
		/**
		 * Raw bytes as received, still gzip-compressed when the request asked for it; text() suits
		 * only uncompressed bodies.
		 */
		byte[] body;

		String text()
		{
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	TestWebApp(String... settings) throws Exception
	{
		dir = Files.createTempDirectory("websrvxml");
		Path webInf = Files.createDirectories(dir.resolve("WEB-INF"));
		Files.copy(Paths.get("src/main/webapp/WEB-INF/web.xml"), webInf.resolve("web.xml"));
		// Later lines of a properties file win over earlier ones.
		Files.writeString(webInf.resolve("AppConfig.cfg"), Files.readString(Paths.get("src/main/webapp/WEB-INF/AppConfig.cfg"))
				+ "\nLOGFILE=" + dir.resolve("websrvxml.log") + "\n" + String.join("\n", settings) + "\n");

		WebAppContext webapp = new WebAppContext(dir.toString(), "/");
		// Loading from the test classpath first lets the app and the tests share the same static
		// state, such as nsLoader and DELoader2.
		webapp.setParentLoaderPriority(true);
		// Port 0 lets the system choose; the chosen port is read back from the first connector
		// once the server has started.
		server = new Server(new InetSocketAddress("localhost", 0));
		server.setHandler(webapp);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Opens and closes a socket on port 0, so the returned port was free a moment ago but nobody
	 * holds it.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	Reply post(String contentType, String body, String... headers) throws Exception
	{
		return post(contentType, body.getBytes(StandardCharsets.UTF_8), headers);
	}

	/** headers: name, value, name, value, … */
	Reply post(String contentType, byte[] body, String... headers) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// A 20 s read timeout makes a hung request fail the test instead of blocking it.
		conn.setReadTimeout(20000);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		// The pairs are read two at a time, so an odd count throws on the missing value.
		for (int i = 0; i < headers.length; i += 2)
			conn.setRequestProperty(headers[i], headers[i + 1]);
		// Closing the stream sends the body before getResponseCode waits for the answer.
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body);
		}

		Reply reply = new Reply();
		reply.status = conn.getResponseCode();
		reply.contentType = conn.getContentType();
		reply.contentEncoding = conn.getContentEncoding();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// For statuses of 400 and above, getInputStream throws, so the error stream is read
		// instead; this keeps a 500 body readable.
		try (InputStream in = reply.status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			in.transferTo(data);
		}
		reply.body = data.toByteArray();
		return reply;
	}

	/** A multipart/form-data body; parts: name, file name (null for a plain field), value, … */
	Reply postMultipart(String... parts) throws Exception
	{
		String boundary = "----websrvxml-test";
		StringBuilder body = new StringBuilder();
		// Parts come in threes; ("field", null, "x") gives a plain field with no filename or
		// Content-Type line.
		for (int i = 0; i < parts.length; i += 3) {
			body.append("--").append(boundary).append("\r\n").append("Content-Disposition: form-data; name=\"").append(parts[i]).append('"');
			if (parts[i + 1] != null)
				body.append("; filename=\"").append(parts[i + 1]).append("\"\r\nContent-Type: application/octet-stream");
			body.append("\r\n\r\n").append(parts[i + 2]).append("\r\n");
		}
		// The final boundary ends with "--", which closes the multipart body.
		body.append("--").append(boundary).append("--\r\n");
		return post("multipart/form-data; boundary=" + boundary, body.toString());
	}
}
