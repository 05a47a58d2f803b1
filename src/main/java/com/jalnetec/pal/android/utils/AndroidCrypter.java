/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS7 padding, using a 32-byte key
 * held in the instance and set from a password string. Each call builds a new cipher from the
 * current key, so setPassword affects every later call. Null or empty input and any cipher failure
 * give null, and failures are logged.
 */
package com.jalnetec.pal.android.utils;

import com.jalnetec.debug.Debug;
import com.jalnetec.pal.utils.INBCrypter;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class AndroidCrypter implements INBCrypter  {

	// Default key bytes (placeholder); overwritten by setPassword
	private byte[] mKeyBytes = { 0, 0, 0, 0, 0, 0, 0, 0, 
						0, 0, 0, 0, 0, 0, 0, 0, 
						0, 0, 0, 0, 0, 0, 0, 0, 
						0, 0, 0, 0, 0, 0, 0, 0};
	
	/**
	 * Copies at most 32 bytes of the password's default-charset encoding into the key and
	 * zero-fills the rest, so "abc" gives those three bytes and then 29 zeros. A null or empty
	 * password leaves the key unchanged.
	 */
	public void setPassword(String password) {
		if (password != null && password.length() > 0) {
			Arrays.fill(mKeyBytes, (byte) 0);
			for (int i = 0 ; i < password.getBytes().length && i < mKeyBytes.length ; i++) {
				mKeyBytes[i] = password.getBytes()[i];
			}
		}
	}
	
	public byte[] encrypt(byte[] binary) {
		if (binary != null && binary.length > 0) {
			SecretKeySpec key = new SecretKeySpec(mKeyBytes, "AES");
			Cipher c;
			try {
				// Looks the cipher up in the provider named "BC"; if that provider is absent, the
				// lookup throws and encrypt returns null.
				c = Cipher.getInstance( "AES/ECB/PKCS7Padding", "BC" );
				c.init(Cipher.ENCRYPT_MODE, key);
				// PKCS7 always adds at least one byte, up to a 16-byte multiple, so 20 input bytes
				// give 32 output bytes and 32 give 48.
				byte[] out = new byte[c.getOutputSize(binary.length)];
				int ctLength = c.update(binary, 0, binary.length, out, 0);
				ctLength += c.doFinal(out, ctLength);
				return out;
			} catch (NoSuchAlgorithmException e) {
				Debug.log(e, 35184372088832L);
			} catch (InvalidKeyException e) {
				Debug.log(e, 35184372088832L);
			} catch (ShortBufferException e) {
				Debug.log(e, 35184372088832L);
			} catch (IllegalBlockSizeException e) {
				Debug.log(e, 35184372088832L);
			} catch (BadPaddingException e) {
				Debug.log(e, 35184372088832L);
			} catch (NoSuchProviderException e) {
				Debug.log(e, 35184372088832L);
			} catch (NoSuchPaddingException e) {
				Debug.log(e, 35184372088832L);
			}
		} 
		return null;
	}
	
	public byte[] decrypt(byte[] encryptedBinary) {
		if (encryptedBinary != null && encryptedBinary.length > 0) {
			SecretKeySpec key = new SecretKeySpec(mKeyBytes, "AES");
			Cipher c;
			try {
				c = Cipher.getInstance( "AES/ECB/PKCS7Padding", "BC");
				c.init(Cipher.DECRYPT_MODE, key);
				// When decrypting, this size is only an upper bound because the padding length is
				// unknown until doFinal, so only ptLength bytes are copied out. For example, 32
				// ciphertext bytes from a 20-byte input give a 32-byte buffer and a 20-byte
				// result.
				byte[] out = new byte[c.getOutputSize(encryptedBinary.length)];
				int ptLength = c.update(encryptedBinary, 0, encryptedBinary.length, out, 0);
				ptLength += c.doFinal(out, ptLength);
				byte[] returnValue = new byte[ptLength];
				System.arraycopy(out,0,returnValue,0,ptLength);
				return returnValue;
			} catch (NoSuchAlgorithmException e) {
				Debug.log(e, 35184372088832L);
			} catch (NoSuchProviderException e) {
				Debug.log(e, 35184372088832L);
			} catch (InvalidKeyException e) {
				Debug.log(e, 35184372088832L);
			} catch (ShortBufferException e) {
				Debug.log(e, 35184372088832L);
			} catch (IllegalBlockSizeException e) {
				Debug.log(e, 35184372088832L);
			} catch (BadPaddingException e) {
				Debug.log(e, 35184372088832L);
			} catch (NoSuchPaddingException e) {
				Debug.log(e, 35184372088832L);
			}
		} 
		return null;
	}
}
