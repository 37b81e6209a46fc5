/*
 * A stand-in for a radio station's Shoutcast v1 server, for running and testing the app here: the
 * station arrays (src/main/res/values/arrays.xml) point at http://localhost:8000/ and :8001/.
 * One station per port. Any path serves the stream, endless silent audio/mpeg with ICY headers,
 * until the client goes; /7.html serves the statistics page
 * "current listeners,status,peak,max,unique,bitrate,song title", counted from the station's own
 * stream clients and its settings.
 *
 *   java [-Dmax=32] [-Dbitrate=128] [-Dsong="Artist - Title"] stubs/ShoutcastServer.java [port ...]
 *
 * Ports default to 8000 and 8001; bitrate is one of MPEG-1 Layer III's (32 ... 320 kbit/s).
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShoutcastServer
{
	static final int MAX = Integer.getInteger("max", 32);
	static final int BITRATE = Integer.getInteger("bitrate", 128);
	static final String SONG = System.getProperty("song", "Stand-in Artist - Stand-in Song");
	static final List<Integer> BITRATES = Arrays.asList(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320);

	final int port;
	int current, peak;
	final Set<String> addresses = new HashSet<>();

	ShoutcastServer(int port)
	{
		this.port = port;
	}

	public static void main(String[] args) throws IOException
	{
		if (BITRATES.indexOf(BITRATE) < 1)
		{
			throw new IllegalArgumentException("bitrate must be one of " + BITRATES.subList(1, BITRATES.size()));
		}

		for (String port : args.length > 0 ? args : new String[] { "8000", "8001" })
		{
			ShoutcastServer station = new ShoutcastServer(Integer.parseInt(port));
			ServerSocket server = new ServerSocket(station.port, 50, InetAddress.getLoopbackAddress());
			new Thread(() -> {
				while (true)
				{
					try
					{
						Socket client = server.accept();
						new Thread(() -> station.serve(client)).start();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}).start();
			System.out.println("Shoutcast v1 stand-in station on http://localhost:" + station.port + "/");
		}
	}

	void serve(Socket client)
	{
		try (Socket socket = client)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			// The request's headers are read and left.
			for (String header = request; header != null && !header.isEmpty(); )
			{
				header = in.readLine();
			}

			if (request == null)
			{
				return;
			}

			OutputStream out = socket.getOutputStream();
			String[] parts = request.split(" ");

			if (parts.length > 1 && parts[1].equals("/7.html"))
			{
				String page;

				synchronized (this)
				{
					// The status field is always 1 here, whereas a real Shoutcast v1 server
					// reports 0 when no source is feeding the station.
					page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
							+ current + ",1," + peak + "," + MAX + "," + addresses.size() + "," + BITRATE + "," + SONG
							+ "</body></html>";
				}

				byte[] body = page.getBytes(StandardCharsets.UTF_8);
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				return;
			}

			synchronized (this)
			{
				// Listeners are counted without limit. Unlike a real Shoutcast server, this stub
				// does not turn away a connection beyond MAX.
				peak = Math.max(peak, ++current);
				addresses.add(socket.getInetAddress().getHostAddress());
			}

			try
			{
				out.write(("ICY 200 OK\r\nicy-name: Stand-in station " + port + "\r\nicy-genre: Various\r\nicy-pub: 0\r\nicy-br: "
						+ BITRATE + "\r\nContent-Type: audio/mpeg\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				// Silent MPEG-1 Layer III frames, mono, 44.1 kHz: 1152 samples (26 ms) each.
				byte[] frame = new byte[144 * BITRATE * 1000 / 44100];
				frame[0] = (byte) 0xFF;
				frame[1] = (byte) 0xFB;
				frame[2] = (byte) (BITRATES.indexOf(BITRATE) << 4);
				frame[3] = (byte) 0xC4;

				while (true)
				{
					out.write(frame);
					out.flush();
					Thread.sleep(26);
				}
			}
			finally
			{
				synchronized (this)
				{
					current--;
				}
			}
		}
		catch (IOException | InterruptedException e)
		{
			// The client has gone.
		}
	}
}
