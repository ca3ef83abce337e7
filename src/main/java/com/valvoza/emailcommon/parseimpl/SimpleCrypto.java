package com.valvoza.emailcommon.parseimpl;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Deterministic AES encryption of a text under a seed: the same seed and text always give the same
 * hex string, so a value derived with it (the Parse password) can be derived again on every run.
 * The key is the first 16 bytes of the seed's SHA-256.
 */
public class SimpleCrypto {
	private static final Logger LOG = Logger.getLogger(SimpleCrypto.class);

	/**
	 * Returns the hex of AES/ECB/PKCS5Padding(key(seed), UTF-8 cleartext), or null on failure.
	 */
	public static String encrypt(String seed, String cleartext) {
		if (seed == null || cleartext == null) {
			return null;
		}
		try {
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(encrypted.length * 2);
			for (byte b : encrypted) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			LOG.error("encrypt failed", e);
			return null;
		}
	}
}
