package de.welvalor.ssh;

import java.security.GeneralSecurityException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher of an SSH-1 session (DES, 3DES, Blowfish) in CBC mode through javax.crypto, from
 * a zero IV; the chain runs on from one call to the next. Data comes in whole blocks of 8 bytes.
 */
public class Cipher {

	private final String algorithm;
	private final int keyLength;
	private javax.crypto.Cipher encryptor, decryptor;

	private Cipher(String algorithm, int keyLength) {
		this.algorithm = algorithm;
		this.keyLength = keyLength;
	}

	public static Cipher getInstance(String cipherDesc) {
		if ("DES".equalsIgnoreCase(cipherDesc))
			return new Cipher("DES", 8);
		if ("3DES".equalsIgnoreCase(cipherDesc))
			return new Cipher("DESede", 24);
		if ("Blowfish".equalsIgnoreCase(cipherDesc))
			return new Cipher("Blowfish", 32);
		throw new IllegalArgumentException("unknown cipher " + cipherDesc);
	}

	/** Takes the key from the leading bytes of keyData, as many as the algorithm needs. */
	public void setKey(byte[] keyData) {
		try {
			SecretKeySpec key = new SecretKeySpec(keyData, 0, Math.min(keyLength, keyData.length), algorithm);
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			encryptor = javax.crypto.Cipher.getInstance(algorithm + "/CBC/NoPadding");
			encryptor.init(javax.crypto.Cipher.ENCRYPT_MODE, key, iv);
			decryptor = javax.crypto.Cipher.getInstance(algorithm + "/CBC/NoPadding");
			decryptor.init(javax.crypto.Cipher.DECRYPT_MODE, key, iv);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public byte[] encrypt(byte[] data) {
		return encryptor.update(data);
	}

	public byte[] decrypt(byte[] data) {
		return decryptor.update(data);
	}
}
