/*
 * Generates a 1024-bit RSA key pair and checks RsaHelper.rsaCrypt against the JCE's unpadded RSA,
 * giving the helper only the modulus bytes and exponent 65537. In decrypt mode it must undo a
 * private-key encryption, and in encrypt mode it must produce a value that the private key turns
 * back into the input.
 */
package com.velsafen.sdk;

import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

/**
 * Raw RSA with the public exponent 65537 and a modulus given as bytes, both ways VerifyServerTask
 * uses it: it decrypts the server's private-key payload, and encrypts the nonce for the server.
 */
public class RsaHelperTest {

	@Test
	public void publicOperationInvertsThePrivateKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key has a 128-byte modulus, which is the size the helper is given. The
		// generator's default public exponent is 65537, so the helper works with this pair's
		// public key.
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		// The server's key is the bare 128 bytes, top bit set: the helper must read it as unsigned.
		byte[] signed = ((RSAPublicKey) pair.getPublic()).getModulus().toByteArray();
		// For a modulus with its top bit set, BigInteger.toByteArray puts a zero sign byte in
		// front, giving 129 bytes. Taking the last 128 drops that byte.
		byte[] modulus = Arrays.copyOfRange(signed, signed.length - 128, signed.length);
		byte[] data = new byte[128];
		new Random(7).nextBytes(data);
		// A first byte of 0x01 keeps the value below the modulus, whose top byte is at least 0x80,
		// so unpadded RSA maps the block back to itself.
		data[0] = 0x01;
		// NoPadding makes each doFinal a bare modular exponentiation, the same operation the
		// helper performs.
		Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");

		raw.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
		byte[] fromServer = raw.doFinal(data);
		assertArrayEquals(data, RsaHelper.rsaCrypt(modulus, 65537, fromServer, Cipher.DECRYPT_MODE));

		byte[] toServer = RsaHelper.rsaCrypt(modulus, 65537, data, Cipher.ENCRYPT_MODE);
		// This fails if the helper returns its input unchanged.
		assertFalse(Arrays.equals(data, toServer));
		raw.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertArrayEquals(data, raw.doFinal(toServer));
	}
}
