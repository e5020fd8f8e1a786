package unnamed;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the payload with AES/CBC/PKCS5Padding. The AES key is the SHA-256 of the key's UTF-8
 * bytes; the result is Base64 (no line breaks) of a fresh 16-byte IV followed by the ciphertext.
 */
public class PayloadEncryptor {

    private final String key;

    public PayloadEncryptor(String key) {
        this.key = key;
    }

    /**
     * @return The encrypted text, or null when encryption failed.
     */
    @Nullable
    public String encrypt(String plainText) {
        try {
            // Any key string hashes to 32 bytes, giving AES-256, so the key string may be any
            // length.
            byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            // A new random IV on each call makes equal inputs encrypt differently, which
            // SignalRulesTest checks.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // The layout is 16 IV bytes followed by padded ciphertext. For example, a 7-byte input
            // gives 16 + 16 = 32 bytes before Base64.
            byte[] result = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.e(SignalCollector.TAG, "Error encrypting payload", e);
            return null;
        }
    }
}
