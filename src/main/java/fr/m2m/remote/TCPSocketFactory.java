/*
 * Builds sockets over plain TCP: createSocket connects to the remote address, and
 * createSocketServer listens on the local port whatever the address. Both sides wrap their socket
 * in TCPSocket. Its read fills the whole array or reports that the peer's stream has ended.
 */
package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class TCPSocketFactory implements ISocketFactory {

	public SocketType getSocketType() { return SocketType.TCP; }

	public ISocket createSocket(final InetAddress remoteAddr, final int remotePort) throws IOException {

		return new TCPSocket(new Socket(remoteAddr, remotePort));
	}

	public IServerSocket createSocketServer(final InetAddress remoteAddr, final int localPort) throws IOException {

		final ServerSocket serverSocket = new ServerSocket(localPort);

		return new IServerSocket() {

			public ISocket accept() throws IOException { return new TCPSocket(serverSocket.accept()); }

			public void close() throws IOException { serverSocket.close(); }
		};
	}

	private static class TCPSocket implements ISocket {

		private final Socket socket;

		TCPSocket(final Socket socket) { this.socket = socket; }

		public void read(final byte[] bytes) throws IOException {

			// readNBytes returns fewer bytes than asked only when the stream ends first. For
			// example, 3 bytes left for a 5-byte read gives 3, and this throws.
			if (socket.getInputStream().readNBytes(bytes, 0, bytes.length) < bytes.length)
				throw new SocketException("Fin du flux distant");
		}

		public void write(final byte[] bytes) throws IOException { socket.getOutputStream().write(bytes); }

		public void close() throws IOException { socket.close(); }

		public boolean isClosed() { return socket.isClosed(); }

		public InetAddress getRemoteInetAddress() { return socket.getInetAddress(); }
	}
}
