/*
 * Wraps Triple DES in CBC mode with PKCS7 padding around one secret key. The key is either
 * generated at random by the no-argument constructor or built from caller bytes zero-padded to 24.
 * encrypt takes its IV from the first 8 bytes of the vector argument and encrypts the data in one
 * doFinal call.
 */
package com.telmemex.assistant.mobile.market.net;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3des加密算法
 * **/
public class TripleDesCipher {

	private KeySpec keySpec;

	private SecretKeyFactory keyFactory;

	private String transformation = "DESede/CBC/PKCS7Padding";

	private String encoding = "utf-8";

	private SecretKey secretKey;

	public TripleDesCipher(){
		KeyGenerator keyGenerator;
		try {
			keyGenerator = KeyGenerator.getInstance("DESede");
			secretKey = keyGenerator.generateKey();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	public TripleDesCipher(byte[] key) {
		loadKey(key);
	}

	/**
	 * Exceptions are printed and swallowed, so a key that cannot be built leaves secretKey null
	 * until encrypt initializes the cipher with it.
	 */
	private void loadKey(byte[] key) {
		try {
			keyFactory = SecretKeyFactory.getInstance("DESede");
			keySpec = new DESedeKeySpec(padKey(key));
			secretKey = keyFactory.generateSecret(keySpec);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * DESedeKeySpec needs 24 bytes. A 16-byte key becomes those 16 bytes plus 8 zeros; a key of 24
	 * bytes or more passes unchanged, and the spec reads its first 24.
	 */
	private byte[] padKey(byte[] theKey) {
		final int max = 24;
		int keyLen = theKey.length;
		byte[] dstKey;
		/**
		 * pad to 3DES order.
		 */
		if (theKey.length < max) {
			dstKey = new byte[max];
			int padLen = max - keyLen;
			byte[] padding = new byte[padLen];
			for (int i = 0; i < padLen; i++) {
				padding[i] = 0;
			}
			System.arraycopy(theKey, 0, dstKey, 0, keyLen);
			System.arraycopy(padding, 0, dstKey, keyLen, padLen);
		} else {
			dstKey = theKey;
		}
		return dstKey;
	}

	/**
	 * Copies exactly 8 bytes, the DES block size. A shorter array throws, and any bytes past the
	 * eighth are ignored.
	 */
	private static IvParameterSpec makeIv(byte[] data) {
		byte[] vector = new byte[8];
		System.arraycopy(data, 0, vector, 0, 8);
		return new IvParameterSpec(vector);
	}

	public byte[] encrypt(byte[] vector, byte[] data)
			throws InvalidKeyException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {
		IvParameterSpec iv = makeIv(vector);
		// A new Cipher per call means no IV or state carries over between calls.
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
		return cipher.doFinal(data);
	}
}
