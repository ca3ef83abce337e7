package com.valvoza.emailcommon.parseimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The Parse password is SimpleCrypto.encrypt(device, id): it must come back the same on every run
 * (or the next login fails), differ per device and id, and decrypt back to the id.
 */
public class SimpleCryptoTest {

    @Test
    public void passwordIsStableAndDecryptsBackToTheId() throws Exception {
        String password = SimpleCrypto.encrypt("generic_x86", "device-1234");

        assertEquals(password, SimpleCrypto.encrypt("generic_x86", "device-1234"));
        assertNotEquals(password, SimpleCrypto.encrypt("other_device", "device-1234"));
        assertNotEquals(password, SimpleCrypto.encrypt("generic_x86", "device-1235"));

        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("generic_x86".getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] encrypted = new byte[password.length() / 2];
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = (byte) Integer.parseInt(password.substring(2 * i, 2 * i + 2), 16);
        }
        assertEquals("device-1234", new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
    }

    @Test
    public void noPasswordWithoutSeedOrId() {
        assertNull(SimpleCrypto.encrypt(null, "device-1234"));
        assertNull(SimpleCrypto.encrypt("generic_x86", null));
    }
}
