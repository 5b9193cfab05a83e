/*
 * Server side of a session: the wait methods return the client's next ask, start or end command.
 * Answer replies to an ask, and stream sends chunks for a started stream.
 */
package fr.m2m.remote;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IRemoteServer {

	Command waitAskRequest() throws IOException;

	void answer(Command cmd, ByteBuffer reply);

	Command waitStartStreamRequest() throws LostClientConnectionException, InterruptedException;

	Command waitEndStreamRequest() throws InterruptedException, LostClientConnectionException;

	void waitEndStreamRequest(Command endCommand) throws LostClientConnectionException;

	void stream(Command startCommand, ByteBuffer streamBytes);

	void close();
}
