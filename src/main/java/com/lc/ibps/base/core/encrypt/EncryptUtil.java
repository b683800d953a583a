/*
 * Turns a Base64-encoded AES ciphertext from configuration back into a UTF-8 password, using the
 * key held in KEY and the cipher named in ALGORITHM.
 */
package com.lc.ibps.base.core.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 解密配置中的密码：AES/ECB/PKCS5Padding，密文为Base64文本
 */
public class EncryptUtil {

	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";
	private static final byte[] KEY = "BackEndDataSrcK1".getBytes(StandardCharsets.UTF_8);

	private EncryptUtil() {
	}

	public static String decrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			// Surrounding whitespace is trimmed before Base64 decoding, so a value padded with
			// spaces or line breaks still decodes.
			return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure, such as bad Base64, bad padding or a null text, surfaces as one
			// IllegalArgumentException that keeps the cause.
			throw new IllegalArgumentException("Cannot decrypt the password", e);
		}
	}
}
