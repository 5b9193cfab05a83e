/*
 * JUnit tests that run a real server and client over loopback, each test on its own ports, with
 * server calls made in helper threads. inThread starts a call and returns once its thread is seen
 * in a given frame, so the server is known to be listening or waiting before the client acts. open
 * pairs a server and a client in the shared fields. The tests cover asks, streams over TCP and
 * UDP, cancelled accepts, lost connections, the socket factories and the closure transforms.
 */
package fr.m2m.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import fr.m2m.remote.ISocketFactory.SocketType;

/**
 * Each test fails after ten seconds, and the separate thread lets a test stuck in a blocking call
 * be abandoned instead of hanging the run.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class RemoteTest {

	/**
	 * Suffixes matched against "class.method" of a thread's frames: the server sitting in a socket
	 * accept, or in a condition wait for a request.
	 */
	private static final String IN_ACCEPT = "ServerSocket.accept";
	private static final String IN_WAIT = "ConditionObject.await";
	private static final String STARTED = "";

	private IRemoteServer server;
	private IRemoteClient client;

	/* runs call in a thread of its own, and returns once that thread stands in the frame given */
	private static <T> FutureTask<T> inThread(final Callable<T> call, final String frame) throws InterruptedException {

		final FutureTask<T> task = new FutureTask<T>(call);
		final Thread thread = new Thread(task);
		thread.start();

		// Polls every 5 ms, and also stops once the task is done, so a call that throws or returns
		// early cannot keep this looping.
		while (!task.isDone() && Arrays.stream(thread.getStackTrace())
				.noneMatch(f -> (f.getClassName() + "." + f.getMethodName()).endsWith(frame)))
			Thread.sleep(5);

		return task;
	}

	/* accepts on localPort (ask and stream ports next to it) and connects a client to it */
	private void open(final int localPort, final boolean useStreamUDP) throws Exception {

		// The accept must already be listening when connect runs.
		final FutureTask<IRemoteServer> accept = inThread(
				() -> new RemoteServerProvider().accept(localPort, localPort + 1, localPort + 2, useStreamUDP), IN_ACCEPT);
		client = new RemoteClientProvider().connect(InetAddress.getLoopbackAddress(), localPort, useStreamUDP);
		// Collected after connect, because the accept is waiting for this client; the timeout
		// keeps a failed handshake from hanging here.
		server = accept.get(5, TimeUnit.SECONDS);
	}

	/* returns once the client's stream thread has read END_OK */
	private static void joinStreamReceiver() throws InterruptedException {

		// Joins every live thread with that name; if none is running, this returns at once.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("Capture Client - Stream Rx"))
				thread.join();
	}

	private static Command command(final int id, final String settings) {

		return new Command(id, ByteBuffer.wrap(settings.getBytes()));
	}

	private static String text(final ByteBuffer bytes) {

		final byte[] array = new byte[bytes.remaining()];
		bytes.get(array);
		return new String(array);
	}

	@Test
	public void askIsAnswered() throws Exception {

		open(26100, false);

		// Answers exactly two asks and returns the last request, so its id and bytes can be
		// checked.
		final FutureTask<Command> answers = inThread(() -> {
			Command request = null;
			for (int i = 0; i < 2; i++) {
				request = server.waitAskRequest();
				server.answer(request, ByteBuffer.wrap(text(request.getSettings()).toUpperCase().getBytes()));
			}
			return request;
		}, STARTED);

		assertEquals("ALPHA", text(client.ask(command(1, "alpha"))));
		assertEquals("BETA-2", text(client.ask(command(2, "beta-2"))));
		assertEquals(command(2, "beta-2"), answers.get(5, TimeUnit.SECONDS));

		client.disconnect();
		server.close();
	}

	/* start, two chunks (the last one larger than a datagram), end */
	private void streamRoundTrip(final int localPort, final boolean useStreamUDP) throws Exception {

		open(localPort, useStreamUDP);

		final Command start = command(7, "capture");
		final Command end = command(8, "stop");
		final byte[] large = new byte[100000];
		new Random(1).nextBytes(large);
		final BlockingQueue<ByteBuffer> received = new LinkedBlockingQueue<ByteBuffer>();

		// The server must already be waiting, to test a start that arrives during the wait.
		final FutureTask<Command> startRequest = inThread(() -> server.waitStartStreamRequest(), IN_WAIT);
		client.startStream(start, received::add);
		assertEquals(start, startRequest.get(5, TimeUnit.SECONDS));

		server.stream(start, ByteBuffer.wrap("first".getBytes()));
		server.stream(start, ByteBuffer.wrap(large));
		assertEquals("first", text(received.poll(5, TimeUnit.SECONDS)));
		// array() compares the whole backing array, so the received buffer must hold exactly the
		// 100000 bytes.
		assertArrayEquals(large, received.poll(5, TimeUnit.SECONDS).array());

		// Each transport exercises both end waits: here UDP takes the one given the expected
		// command and TCP the one returning it, and the second round swaps them.
		if (useStreamUDP) {
			final FutureTask<Command> endRequest = inThread(() -> { server.waitEndStreamRequest(end); return end; }, IN_WAIT);
			client.endStream(end);
			endRequest.get(5, TimeUnit.SECONDS);
		} else {
			final FutureTask<Command> endRequest = inThread(() -> server.waitEndStreamRequest(), IN_WAIT);
			client.endStream(end);
			assertEquals(end, endRequest.get(5, TimeUnit.SECONDS));
		}
		/* the stream socket has one reader: the next start waits for this stream's END_OK to be read */
		joinStreamReceiver();

		/* a start, then an end, that reach the server before it waits for them */
		client.startStream(start, received::add);
		// Called directly: the start was sent earlier, so the server must have kept it until this
		// wait.
		assertEquals(start, server.waitStartStreamRequest());
		client.endStream(end);
		joinStreamReceiver();
		if (useStreamUDP)
			assertEquals(end, server.waitEndStreamRequest());
		else
			server.waitEndStreamRequest(end);

		client.disconnect();
		server.close();
	}

	@Test
	public void streamOverTcp() throws Exception {

		streamRoundTrip(26110, false);
	}

	@Test
	public void streamOverUdp() throws Exception {

		streamRoundTrip(26150, true);
	}

	@Test
	public void acceptIsCancelled() throws Exception {

		final RemoteServerProvider provider = new RemoteServerProvider();
		// Holds port 26120 in a pending accept, so a second accept on the same local port must
		// fail at once.
		final FutureTask<IRemoteServer> accept = inThread(() -> provider.accept(26120, 26121, 26122, false), IN_ACCEPT);

		assertThrows(RuntimeException.class, () -> provider.accept(26120, 26121, 26122, false));

		provider.cancel(26120);
		// The cancelled accept fails with an IOException, which FutureTask wraps in an
		// ExecutionException.
		final ExecutionException cancelled = assertThrows(ExecutionException.class, () -> accept.get(5, TimeUnit.SECONDS));
		assertInstanceOf(IOException.class, cancelled.getCause());
	}

	@Test
	public void lostConnectionsAreReported() throws Exception {

		/* the client goes: the server's stream wait learns it */
		open(26130, false);
		final FutureTask<Command> startRequest = inThread(() -> server.waitStartStreamRequest(), IN_WAIT);
		client.startStream(command(1, "capture"), bytes -> {});
		startRequest.get(5, TimeUnit.SECONDS);

		// Waits for a second start that never comes; disconnecting must end that wait with
		// LostClientConnectionException.
		final FutureTask<Command> nextRequest = inThread(() -> server.waitStartStreamRequest(), IN_WAIT);
		client.disconnect();
		final ExecutionException lost = assertThrows(ExecutionException.class, () -> nextRequest.get(5, TimeUnit.SECONDS));
		assertInstanceOf(LostClientConnectionException.class, lost.getCause());
		assertThrows(LostClientConnectionException.class, () -> server.waitEndStreamRequest());
		server.close();

		/* the server goes, with no stream started: the client's ask learns it, and the ports are free again */
		open(26130, false);
		// The server closes before any ask, so the client's next ask must report the loss.
		server.close();
		assertThrows(LostServerConnectionException.class, () -> client.ask(command(2, "status")));

		// A third session on the same ports shows that the closes released them.
		open(26130, false);
		client.disconnect();
		server.close();
	}

	@Test
	public void socketFactoriesServeTcpAndUdp() throws Exception {

		for (SocketType socketType : SocketType.values()) {

			assertTrue(SocketFactory.getInstance().isAvailable(socketType));

			final IServerSocket serverSocket = SocketFactory.getInstance().createServer(socketType, null, 26140);
			final ISocket socket = SocketFactory.getInstance().create(socketType, InetAddress.getLoopbackAddress(), 26140);
			// Written before accept, so these bytes must still reach the accepted socket, for both
			// transports.
			socket.write("hello".getBytes());

			final ISocket accepted = serverSocket.accept();
			// Closing the listening socket right after accept must leave the accepted socket
			// readable.
			serverSocket.close();
			final byte[] bytes = new byte[5];
			accepted.read(bytes);
			assertEquals("hello", new String(bytes));

			accepted.close();
			socket.close();
		}
	}

	@Test
	public void closureTransformsUndoEachOther() {

		// The key must lie in 1..75. Transforming with it must change the text, and the other
		// class's transform, taking key and text in the other order, must restore it.
		final int key = RemoteClientClosure2.randomKey();
		assertTrue(key >= 1 && key <= 75);

		final String hidden = RemoteClientClosure2.transform("ask:capture 42", key);
		assertNotEquals("ask:capture 42", hidden);
		assertEquals("ask:capture 42", RemoteServerProviderClosure.transform(key, hidden));
	}
}
