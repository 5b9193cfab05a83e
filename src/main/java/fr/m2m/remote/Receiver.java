/*
 * Callback that gets each stream chunk the client receives, as one buffer.
 */
package fr.m2m.remote;

import java.nio.ByteBuffer;

public interface Receiver {

	void receive(ByteBuffer bytes);
}
