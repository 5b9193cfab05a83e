/*
 * Accepts a client on a local port, given ask and stream ports; cancel ends a pending accept.
 */
package fr.m2m.remote;

import java.io.IOException;

public interface IRemoteServerProvider {

	IRemoteServer accept(int localPort, int askPort, int streamPort, boolean useStreamUDP) throws IOException;

	void cancel(int localPort);
}
