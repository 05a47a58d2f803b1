package com.jalnetec.pal.utils;

/**
 * Encrypts and decrypts with a key made from a password.
 */
public interface INBCrypter {
    void setPassword(String password);

    byte[] encrypt(byte[] binary);

    byte[] decrypt(byte[] encryptedBinary);
}
