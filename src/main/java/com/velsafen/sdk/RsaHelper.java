/*
 * Builds an RSA public key from a modulus and an int exponent, then runs one unpadded Cipher pass
 * over the data.
 */
package com.velsafen.sdk;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Raw RSA with a public key given as modulus and exponent.
 */
final class RsaHelper {

	/**
	 * Applies the RSA public operation to the data without padding, in the given Cipher mode.
	 */
	public static byte[] rsaCrypt(byte[] modulus, int exponent, byte[] data, int cipherMode) throws Exception {
		// The sign argument 1 reads the modulus bytes as an unsigned big-endian number, so a first
		// byte of 0x80 or more does not make it negative.
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(exponent)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(cipherMode, key);
		return cipher.doFinal(data);
	}
}
