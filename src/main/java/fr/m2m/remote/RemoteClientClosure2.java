/*
 * transform XORs each char with a key that is incremented per char, so a second call with the same
 * starting key restores the text. randomKey returns a value from 1 to 75.
 */
package fr.m2m.remote;

import java.util.Random;

public class RemoteClientClosure2 {

	/* XORs each char with a rolling key masked by 0x5F */
	public static String transform(String msg, int key) {

		char[] fragment = msg.toCharArray();
		final int len = fragment.length;
		final int mask = ((((2+2) << (2+2) + 1) - 1) ^ ' ');
		
		for (int i = 0; i != len; i++, key++) {
			fragment[i] = (char) ((key & mask) ^ (fragment[i]));
		}
		
		return String.valueOf(fragment, 0, len);
	}
	
	public static int randomKey() {
		
		Random random = new Random();
		return random.nextInt(75) + 1;			
	}
}
