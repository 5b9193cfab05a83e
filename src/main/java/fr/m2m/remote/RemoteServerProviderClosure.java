/*
 * transform XORs each char with a key that is incremented per char, so repeating it with the same
 * starting key restores the text. randomKey yields a value from 1 to 75.
 */
package fr.m2m.remote;

import java.util.Random;

public class RemoteServerProviderClosure {

	/* XORs each char with a rolling key masked by 0x5F */
	public static String transform(int key, String msg) {

		char[] fragment = msg.toCharArray();
		final int len = fragment.length;
		final int mask = (((4 << (1+4)) - 1) ^ ' ');
		
		for (int i = 0; i != len; i++, key++) {
			fragment[i] = (char) ((fragment[i]) ^ (key & mask));
		}
		
		return String.valueOf(fragment, 0, len);
	}

	public static int randomKey() {
		
		Random random = new Random();
		return random.nextInt(75) + 1;			
	}
}
