/*
 * Codes of the stream-channel frames, each sent as the little-endian int from getValue.
 */
package fr.m2m.remote;

public enum EStreamCommand {

	START(1),
	STARTOK(2),
	STARTNOK(3),
	STREAM(4),
	END(5),
	ENDOK(6),

	CLOSE(0);
	
	private int value;
	
	EStreamCommand(int value) { this.value = value; } 
	public int getValue() { return value; }

}
