/*
 * Stand-in for the host server's CryptoUtil: keeps the instance it is given and hands decrypt to it.
 */
package com.zoho.framework.utils.crypto;

public class CryptoUtil {
    private static EnDecryptAES256Impl enDecryptInstance;

    public static void setEnDecryptInstance(EnDecryptAES256Impl instance) {
        enDecryptInstance = instance;
    }

    /** Null stays null, so a missing settings file fails later, at connect. */
    public static String decrypt(String cipherText) {
        return cipherText == null ? null : enDecryptInstance.decrypt(cipherText);
    }
}
