/*
 * Checks SshCrypto against RSA keys made by the JDK generator. The output of encrypteRSAPkcs1Twice
 * is decrypted here with the raw private exponents, and the PKCS#1 type 2 padding is stripped from
 * each layer in turn. Each block cipher is then checked so that one instance's consecutive encrypt
 * calls are undone by a second instance built from the same key bytes.
 */
package de.welvalor.ssh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import org.junit.Test;

public class SshCryptoTest {

	static RSAPrivateCrtKey rsa(int bits) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(bits);
		return (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
	}

	/** The modulus's bytes without a sign byte. */
	static byte[] bytes(BigInteger n) {
		byte[] b = n.toByteArray();
		// toByteArray adds a 0 sign byte when the top bit is set, so a 768-bit modulus gives 97
		// bytes. Dropping it leaves the 96-byte unsigned form.
		return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	/** Decrypts c with key k and strips the 00 02 random 00 padding. */
	static byte[] unpad(byte[] c, RSAPrivateCrtKey k) {
		// Raw RSA m = c^d mod n. The result loses leading zero bytes, including the 00 block-type
		// byte, and may gain a sign byte.
		byte[] m = new BigInteger(1, c).modPow(k.getPrivateExponent(), k.getModulus()).toByteArray();
		byte[] full = new byte[bytes(k.getModulus()).length];
		// Right-aligns m in a buffer of the modulus length. A 95-byte m copied into 96 bytes
		// starts at index 1, which restores the leading 00; a 97-byte m skips its first byte.
		System.arraycopy(m, Math.max(0, m.length - full.length), full, Math.max(0, full.length - m.length), Math.min(m.length, full.length));
		assertEquals(0, full[0]);
		assertEquals(2, full[1]);
		// Scans from index 2 for the 00 that ends the nonzero random padding; the message starts
		// right after it.
		int zero = 2;
		while (full[zero] != 0)
			zero++;
		return Arrays.copyOfRange(full, zero + 1, full.length);
	}

	@Test
	public void rsaTwiceDecryptsBackAndSessionCiphersRoundTrip() throws Exception {
		RSAPrivateCrtKey inner = rsa(512), outer = rsa(768);
		byte[] data = "session key: 32 bytes of it ....".getBytes("US-ASCII");
		// the larger key first: encrypteRSAPkcs1Twice puts the smaller one inside
		byte[] sent = SshCrypto.encrypteRSAPkcs1Twice(data, outer.getPublicExponent().toByteArray(), bytes(outer.getModulus()),
				inner.getPublicExponent().toByteArray(), bytes(inner.getModulus()));
		// The first two bytes are a big-endian bit count, 3 << 8 | 0 = 768 here, which is the
		// outer key size. The ciphertext follows.
		assertEquals(768, (sent[0] & 255) << 8 | sent[1] & 255);
		byte[] c = Arrays.copyOfRange(sent, 2, sent.length);
		// Stripping the outer layer yields the inner ciphertext, and decrypting that gives back
		// the data.
		assertArrayEquals(data, unpad(unpad(c, outer), inner));

		byte[] two = "one block, two blocks, and more!".getBytes("US-ASCII");
		for (String cipher : new String[] { "DES", "3DES", "Blowfish" }) {
			// a and b are separate instances with equal key bytes, so b decrypting a's output
			// proves both sides derive the same cipher state.
			SshCrypto a = new SshCrypto(cipher, data), b = new SshCrypto(cipher, data);
			byte[] first = a.encrypt(Arrays.copyOf(two, 16)), second = a.encrypt(Arrays.copyOfRange(two, 16, 32));
			// the chain runs on: the second half, sent on its own, decrypts after the first
			assertArrayEquals(cipher, Arrays.copyOf(two, 16), b.decrypt(first));
			assertArrayEquals(cipher, Arrays.copyOfRange(two, 16, 32), b.decrypt(second));
		}
	}
}
