package de.welvalor.ssh;

import java.math.BigInteger;

public class SshCrypto {

	private Cipher encryptCipher;
	private Cipher decryptCipher;

	public SshCrypto(String cipherDesc, byte[] keyData) {
		encryptCipher = Cipher.getInstance(cipherDesc);
		decryptCipher = Cipher.getInstance(cipherDesc);
		encryptCipher.setKey(keyData);
		decryptCipher.setKey(keyData);
	}

	/**
	 * RSA/PKCS1 style encoding applied twice: first with the key that has the
	 * smaller modulus, then with the other one.
	 * @param data data to encrypt
	 * @param firstExponent exponent belonging to firstModulus
	 * @param firstModulus modulus of the first key
	 * @param secondExponent exponent belonging to secondModulus
	 * @param secondModulus modulus of the second key
	 * @return the result prefixed with its length in bits as two bytes
	 */
	public static byte[] encrypteRSAPkcs1Twice(byte[] data, byte[] firstExponent, byte[] firstModulus,
			byte[] secondExponent, byte[] secondModulus) {

		/* The inner encryption has to use the smaller modulus, so we swap
		 * the keys if necessary.
		 */
		if (firstModulus.length >= secondModulus.length) {
			byte[] temp = secondExponent;
			secondExponent = firstExponent;
			firstExponent = temp;

			byte[] t = secondModulus;
			secondModulus = firstModulus;
			firstModulus = t;
		}

		// Layout 00 02, random non-zero bytes, 00, data, filling the modulus length exactly. With
		// a 128-byte modulus and 32 data bytes there are 93 random bytes. The data must be at most
		// modulus length minus 3 bytes.
		byte[] data1B = new byte[firstModulus.length];

		int n = 0;
		data1B[n++] = 0x00;
		data1B[n++] = 0x02;

		for (int i = 0; i < firstModulus.length - data.length - 3; i++)
			data1B[n++] = SshMisc.getNotZeroRandomByte();

		data1B[n++] = 0x00;
		for (int i = 0; i < data.length; i++)
			data1B[n++] = data[i];

		BigInteger data1 = new BigInteger(1, data1B);

		BigInteger modulus1 = new BigInteger(1, firstModulus);
		BigInteger exponent1 = new BigInteger(1, firstExponent);
		byte[] result = data1.modPow(exponent1, modulus1).toByteArray();

		byte[] interim = new byte[firstModulus.length];

		/* skip leading zero bytes, then right-align the rest */
		int start = 0;
		// toByteArray may add a sign byte or be shorter than the modulus. Zeros are stripped and
		// the rest right-aligned, zero-filled on the left.
		while (result[start] == 0)
			start++;
		n = interim.length - result.length + start;
		while (n < interim.length) {
			interim[n++] = result[start++];
		}

		byte[] data2B = new byte[secondModulus.length];

		n = 0;
		data2B[n++] = 0x00;
		data2B[n++] = 0x02;

		// The inner result fills firstModulus.length bytes, so secondModulus needs at least 3
		// more.
		for (int i = 0; i < secondModulus.length - firstModulus.length - 3; i++)
			data2B[n++] = SshMisc.getNotZeroRandomByte();

		data2B[n++] = 0x00;
		for (int i = 0; i < interim.length; i++)
			data2B[n++] = interim[i];

		BigInteger data2 = new BigInteger(1, data2B);

		BigInteger modulus2 = new BigInteger(1, secondModulus);
		BigInteger exponent2 = new BigInteger(1, secondExponent);
		result = data2.modPow(exponent2, modulus2).toByteArray();

		interim = new byte[secondModulus.length];

		start = 0;
		while (result[start] == 0)
			start++;
		n = interim.length - result.length + start;
		while (n < interim.length) {
			interim[n++] = result[start++];
		}

		byte transferPassword[] = new byte[secondModulus.length + 2];
		// Big-endian bit length: a 128-byte modulus gives 1024 bits, bytes 0x04 0x00.
		transferPassword[1] = (byte) ((8 * secondModulus.length) & 0xff);
		transferPassword[0] = (byte) (((8 * secondModulus.length) >> 8) & 0xff);
		for (int i = 0; i < secondModulus.length; i++)
			transferPassword[i + 2] = interim[i];
		return transferPassword;
	}

	public byte[] decrypt(byte[] encrypted) {
		return decryptCipher.decrypt(encrypted);
	}

	public byte[] encrypt(byte[] data) {
		return encryptCipher.encrypt(data);
	}

}
