package de.welvalor.ssh;

import java.security.SecureRandom;

public class SshMisc {

	private static final SecureRandom random = new SecureRandom();

	/** A random byte that is never 0 (the filler of PKCS#1 type 2 padding). */
	public static byte getNotZeroRandomByte() {
		byte[] b = new byte[1];
		do {
			random.nextBytes(b);
		} while (b[0] == 0);
		return b[0];
	}
}
