/*
 * Opens a client session to a server's local port, choosing UDP for streams.
 */
package fr.m2m.remote;

import java.net.InetAddress;

public interface IRemoteClientProvider {

	IRemoteClient connect(InetAddress remoteAddress, int remotePort, boolean useStreamUDP);
}
