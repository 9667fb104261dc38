/*
 * Stand-in for the host server's AES-256 decryption. It reads the Base64 text that
 * "openssl enc -aes-256-cbc -pbkdf2 -a -A -pass pass:<PASSPHRASE>" prints: "Salted__", an 8-byte
 * salt, then the ciphertext. Key and IV are the 48 bytes of PBKDF2WithHmacSHA256 over the
 * passphrase and the salt, 10000 iterations.
 */
package com.zoho.framework.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAES256Impl {
    private static final String PASSPHRASE = "sd-stand-in-passphrase";

    public String decrypt(String cipherText) {
        try {
            byte[] data = Base64.getDecoder().decode(cipherText);
            if (data.length < 16 || !"Salted__".equals(new String(data, 0, 8, StandardCharsets.US_ASCII))) {
                throw new GeneralSecurityException("no \"Salted__\" header");
            }
            PBEKeySpec spec = new PBEKeySpec(PASSPHRASE.toCharArray(), Arrays.copyOfRange(data, 8, 16), 10000, 48 * 8);
            byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"), new IvParameterSpec(keyAndIv, 32, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Text does not decrypt: not what openssl enc -aes-256-cbc -pbkdf2 -a -A prints with the stand-in's passphrase", e);
        }
    }
}
