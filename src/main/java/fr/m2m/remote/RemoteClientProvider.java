/*
 * Delegates to RemoteClient.connect, which also runs the port handshake.
 */
package fr.m2m.remote;

import java.net.InetAddress;

public class RemoteClientProvider implements IRemoteClientProvider {

	public IRemoteClient connect(InetAddress remoteAddress, int remotePort, boolean useStreamUDP) {
		return RemoteClient.connect(remoteAddress, remotePort, useStreamUDP);
	}
}
