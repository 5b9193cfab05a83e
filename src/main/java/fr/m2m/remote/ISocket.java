package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public interface ISocket {

	/* fills the whole array, or throws a SocketException once the peer's stream has ended */
	void read(byte[] bytes) throws IOException;

	void write(byte[] bytes) throws IOException;

	/* writes the whole buffer, from 0 to its capacity */
	default void write(ByteBuffer bytes) throws IOException {

		// Position and limit are ignored: a buffer at position 3 with capacity 10 still sends all
		// 10 bytes.
		final byte[] all = new byte[bytes.capacity()];
		bytes.duplicate().clear().get(all);
		write(all);
	}

	void close() throws IOException;

	boolean isClosed();

	InetAddress getRemoteInetAddress();
}
