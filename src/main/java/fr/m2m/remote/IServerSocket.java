/*
 * Listening side of a transport: accept returns an ISocket for the next peer.
 */
package fr.m2m.remote;

import java.io.IOException;

public interface IServerSocket {

	ISocket accept() throws IOException;

	void close() throws IOException;
}
