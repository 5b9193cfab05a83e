package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;

public interface ISocketFactory {

	enum SocketType { TCP, UDP }

	SocketType getSocketType();

	/**
	 * For UDP this only fixes the peer; nothing is sent yet.
	 */
	ISocket createSocket(InetAddress remoteAddr, int remotePort) throws IOException;

	/* the server listens on the port whatever the address */
	IServerSocket createSocketServer(InetAddress remoteAddr, int localPort) throws IOException;
}
