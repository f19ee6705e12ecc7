package syrelix.shipcombat.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Deterministic AES encryption of short texts: the same clear text and key always give the same
 * result. The IV is an HMAC of the clear text, so decrypt() can tell a wrong key from a right one.
 */
public class CryptoUtil {

	/** noWrap: the Base64 output is one line. */
	public static String encrypt(String clear, String key, boolean noWrap) throws GeneralSecurityException {
		// UTF-8 bytes, so the same text gives the same bytes, and so the same IV, on every device.
		byte[] data = clear.getBytes(StandardCharsets.UTF_8);
		// The IV is the first 16 bytes of an HMAC of the clear text. The same text and key
		// therefore always give the same output, and decrypt() can recompute the IV to check the
		// key.
		byte[] iv = ivFor(data, key);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(data);
		// The output is the 16-byte IV followed by the CBC body, and decrypt() splits it at byte
		// 16.
		byte[] out = Arrays.copyOf(iv, iv.length + body.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		return Base64.encodeToString(out, noWrap ? Base64.NO_WRAP : Base64.DEFAULT);
	}

	/** Throws when the text was not made by encrypt() with this key. */
	public static String decrypt(String encrypted, String key, boolean noWrap) throws GeneralSecurityException {
		byte[] in;
		try {
			in = Base64.decode(encrypted, noWrap ? Base64.NO_WRAP : Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException(e);
		}
		// PKCS5 always adds at least one 16-byte block, even for empty text, so valid input is at
		// least 16 + 16 = 32 bytes.
		if (in.length < 32) throw new GeneralSecurityException("too short");
		byte[] iv = Arrays.copyOf(in, 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
		byte[] data = cipher.doFinal(in, 16, in.length - 16);
		// A wrong key or altered bytes give clear text whose HMAC no longer matches the stored IV.
		// A wrong key can also fail earlier, in doFinal on bad padding.
		if (!MessageDigest.isEqual(iv, ivFor(data, key))) throw new GeneralSecurityException("wrong key");
		return new String(data, StandardCharsets.UTF_8);
	}

	private static SecretKeySpec aesKey(String key) throws GeneralSecurityException {
		// Any key string length works: the AES-128 key is the first 16 of SHA-256's 32 bytes.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, 0, 16, "AES");
	}

	private static byte[] ivFor(byte[] data, String key) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		// The HMAC uses the raw key bytes, not the hashed AES key.
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		// Cut to 16 bytes, the AES block size that a CBC IV must have.
		return Arrays.copyOf(mac.doFinal(data), 16);
	}
}
