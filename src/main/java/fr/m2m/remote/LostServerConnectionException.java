/*
 * Thrown by client calls such as ask once the server's connection is gone.
 */
package fr.m2m.remote;

public class LostServerConnectionException extends Exception {

	public LostServerConnectionException(String message) {
		super(message);
	}
}
