package fr.m2m.remote;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class UDPSocketFactory implements ISocketFactory {

	/* the most bytes one IPv4 datagram holds */
	private static final int DATAGRAM_SIZE = 65507;

	public SocketType getSocketType() { return SocketType.UDP; }

	public ISocket createSocket(final InetAddress remoteAddr, final int remotePort) throws IOException {

		final DatagramSocket socket = new DatagramSocket();
		socket.connect(remoteAddr, remotePort);
		return new UDPSocket(socket);
	}

	public IServerSocket createSocketServer(final InetAddress remoteAddr, final int localPort) throws IOException {

		final DatagramSocket socket = new DatagramSocket(localPort);

		return new IServerSocket() {

			private boolean accepted = false;

			/* waits for the first datagram and connects to its sender: its bytes start the reads */
			public ISocket accept() throws IOException {

				final UDPSocket udpSocket = new UDPSocket(socket);
				// Once connected, the shared socket only receives from, and sends to, this first
				// sender.
				socket.connect(udpSocket.receive().getSocketAddress());
				accepted = true;
				return udpSocket;
			}

			/* once accepted, the socket belongs to the one accept() handed over */
			public void close() {

				if (!accepted)
					socket.close();
			}
		};
	}

	private static class UDPSocket implements ISocket {

		private final DatagramSocket socket;
		/**
		 * Empty at first, so the first read receives a datagram.
		 */
		private ByteBuffer pending = ByteBuffer.allocate(0);

		UDPSocket(final DatagramSocket socket) { this.socket = socket; }

		private DatagramPacket receive() throws IOException {

			// Sized to the largest datagram, so no datagram that fits in one IPv4 packet is cut
			// short.
			final DatagramPacket packet = new DatagramPacket(new byte[DATAGRAM_SIZE], DATAGRAM_SIZE);
			socket.receive(packet);
			// Replaces pending; read() calls this only once pending is empty, so no bytes are
			// dropped.
			pending = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
			return packet;
		}

		/* fills the array from as many datagrams as it takes, keeping the rest for the next read */
		public void read(final byte[] bytes) throws IOException {

			for (int done = 0; done < bytes.length;) {

				if (!pending.hasRemaining())
					receive();

				// With 8 bytes pending and 5 still to fill, 5 are copied and 3 wait for the next
				// read.
				final int length = Math.min(pending.remaining(), bytes.length - done);
				pending.get(bytes, done, length);
				done += length;
			}
		}

		public void write(final byte[] bytes) throws IOException {

			// A 100000-byte array goes out as 65507 then 34493 bytes; read() joins them back as
			// long as both arrive, in that order.
			for (int offset = 0; offset < bytes.length; offset += DATAGRAM_SIZE)
				socket.send(new DatagramPacket(bytes, offset, Math.min(DATAGRAM_SIZE, bytes.length - offset)));
		}

		public void close() { socket.close(); }

		public boolean isClosed() { return socket.isClosed(); }

		public InetAddress getRemoteInetAddress() { return socket.getInetAddress(); }
	}
}
