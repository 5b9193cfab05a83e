/*
 * Runs a server and a client of the remote library in one process over loopback. The server thread
 * answers each ask with the upper-cased settings. After the start command it streams every word
 * back as one chunk, then closes once the end command arrives. The client asks once per word,
 * starts a stream, counts the chunks with a latch and then ends the stream. A first argument of
 * "udp" is dropped from the words and passed to both sides as useStreamUDP.
 */
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import fr.m2m.remote.Command;
import fr.m2m.remote.IRemoteClient;
import fr.m2m.remote.IRemoteServer;
import fr.m2m.remote.RemoteClientProvider;
import fr.m2m.remote.RemoteServerProvider;

/* Both sides over loopback: java -cp target/classes example/RemoteExample.java [udp] word... */
public class RemoteExample {

	static final int LOCAL_PORT = 27001, ASK_PORT = 27002, STREAM_PORT = 27003;

	public static void main(String[] args) throws Exception {

		final boolean udp = args.length > 0 && args[0].equals("udp");
		final String[] words = Arrays.copyOfRange(args, udp ? 1 : 0, args.length);

		if (words.length == 0) {
			System.out.println("usage: java -cp target/classes example/RemoteExample.java [udp] word...");
			return;
		}

		final Thread serverThread = new Thread(() -> {
			try {
				final IRemoteServer server = new RemoteServerProvider().accept(LOCAL_PORT, ASK_PORT, STREAM_PORT, udp);

				// The count must equal the number of asks the client sends, one per word.
				for (int i = 0; i < words.length; i++) {
					final Command request = server.waitAskRequest();
					server.answer(request, ByteBuffer.wrap(text(request.getSettings()).toUpperCase().getBytes()));
				}

				final Command start = server.waitStartStreamRequest();
				for (String word : words)
					server.stream(start, ByteBuffer.wrap(word.getBytes()));

				server.waitEndStreamRequest();
				server.close();
			} catch (Exception e) { throw new RuntimeException(e); }
		});
		serverThread.start();

		/* let the server reach its accept */
		Thread.sleep(500);
		final IRemoteClient client = new RemoteClientProvider().connect(InetAddress.getLoopbackAddress(), LOCAL_PORT, udp);

		for (int i = 0; i < words.length; i++)
			System.out.println("ask " + words[i] + " -> " + text(client.ask(new Command(i, ByteBuffer.wrap(words[i].getBytes())))));

		// Counts down once per chunk received, so it reaches zero after one chunk per word.
		final CountDownLatch chunks = new CountDownLatch(words.length);
		client.startStream(new Command(100, ByteBuffer.allocate(0)), bytes -> {
			System.out.println("stream chunk: " + text(bytes));
			chunks.countDown();
		});

		// Waits for every chunk before sending the end command.
		chunks.await();
		client.endStream(new Command(101, ByteBuffer.allocate(0)));

		serverThread.join();
		client.disconnect();
	}

	static String text(ByteBuffer bytes) {

		// Reads from position to limit and leaves the buffer at its limit, so a second call on the
		// same buffer yields an empty string.
		final byte[] array = new byte[bytes.remaining()];
		bytes.get(array);
		return new String(array);
	}
}
