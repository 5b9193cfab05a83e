/*
 * Delegates to RemoteServer's static methods, which share one registry of pending listeners keyed
 * by local port.
 */
package fr.m2m.remote;

import java.io.IOException;

public class RemoteServerProvider implements IRemoteServerProvider {

	public IRemoteServer accept(int localPort, int askPort, int streamPort, boolean useStreamUDP) throws IOException {
		return RemoteServer.accept(localPort, askPort, streamPort, useStreamUDP);
	}

	public void cancel(int localPort) {
		RemoteServer.cancel(localPort);
	}

}
