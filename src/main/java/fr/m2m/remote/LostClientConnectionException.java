/*
 * Thrown by the server's stream waits once the client's connection is gone.
 */
package fr.m2m.remote;

public class LostClientConnectionException extends Exception {

	public LostClientConnectionException(String message) {
		super(message);
	}
}
