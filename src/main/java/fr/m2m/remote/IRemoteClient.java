/*
 * Client side: ask returns the server's reply, and chunks streamed between start and end commands
 * reach a Receiver.
 */
package fr.m2m.remote;

import java.nio.ByteBuffer;

public interface IRemoteClient {

	ByteBuffer ask(Command cmd) throws LostServerConnectionException;

	void startStream(Command startCommand, Receiver streamReceive) throws LostServerConnectionException;

	void endStream(Command endCommand) throws LostServerConnectionException;

	void disconnect();
}
