/*
 * Tests StreamInfo.parse on the body of a Shoutcast stats page, and tests StreamInfoTask against a
 * ShoutcastServer process and against a port where nothing listens. fetch() starts the task, runs
 * the host so it completes, and returns what the task reported to its callback.
 */
package com.evronor.XnetPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
	private final AndroidHost host = new AndroidHost();

	@Test
	public void parsesThe7HtmlPageOrGivesEmpty() {
		StreamInfo info = StreamInfo.parse(
				"<html><head></head><body>2,1,5,32,3,128,Artist - Song, Part 1, Live</body></html>");
		// Example: "2,1,5,32,3,128,..." is read in order as current listeners, online, peak, max,
		// unique and bitrate.
		assertEquals("2 1 5 32 3 128", info.currentListeners + " " + info.online + " " + info.peakListeners
				+ " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
		// The title is everything after the sixth comma, so commas inside it survive.
		assertEquals("Artist - Song, Part 1, Live", info.getSongTitle());
		// Six fields, or a field that is not a number, give the shared empty instance, which
		// assertSame checks by identity.
		assertSame(StreamInfo.empty(), StreamInfo.parse("<html><body>2,1,5,32,3,128</body></html>"));
		assertSame(StreamInfo.empty(), StreamInfo.parse("<html><body>2,1,five,32,3,128,Song</body></html>"));
	}

	@Test
	public void reportsTheStandInStationsListeners() throws Exception {
		int port = freePort();
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/ShoutcastServer.java", String.valueOf(port)).inheritIO().start();
		// Opening a stream connection first makes this client the station's one listener. That is
		// why the counts below are current 1, peak 1 and unique 1.
		try (Socket listener = connect(port)) {
			OutputStream out = listener.getOutputStream();
			out.write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			assertEquals("ICY 200 OK", new BufferedReader(
					new InputStreamReader(listener.getInputStream(), StandardCharsets.ISO_8859_1)).readLine());

			// The URI has a stream path and a query, yet the statistics still come back.
			StreamInfo info = fetch("http://localhost:" + port + "/stream?x=1");
			assertEquals("1 1 1 32 1 128", info.currentListeners + " " + info.online + " " + info.peakListeners + " " + info.maxListeners
					+ " " + info.uniqueListeners + " " + info.bitrate);
			assertEquals("Stand-in Artist - Stand-in Song", info.getSongTitle());
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void givesEmptyWhenTheServerIsDown() throws Exception {
		// The port was free a moment ago, so nothing should answer there and the task reports
		// empty.
		assertSame(StreamInfo.empty(), fetch("http://localhost:" + freePort() + "/"));
	}

	private StreamInfo fetch(String uri) {
		// The one-element array lets the callback lambda store the result, which fetch reads after
		// host.run().
		StreamInfo[] reported = new StreamInfo[1];
		new StreamInfoTask(info -> reported[0] = info).execute(new String[] { uri });
		host.run();
		return reported[0];
	}

	private static int freePort() throws Exception {
		// Port 0 makes the system choose a free port. The socket closes on return so the port can
		// be used, though another process could take it in between.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Connects once the server answers (it compiles itself first). */
	private static Socket connect(int port) throws Exception {
		// Connection refusals are retried every 100 ms, and the last ConnectException is rethrown
		// after 600 retries.
		for (int tries = 0; ; tries++) {
			try {
				return new Socket("localhost", port);
			} catch (java.net.ConnectException e) {
				if (tries > 600) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
