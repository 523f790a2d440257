package com.calberex.mobile.pos;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionUtil {
    public static final EncryptionUtil INSTANCE = new EncryptionUtil();

    private EncryptionUtil() {
    }

    public final String decrypt(byte[] message, String secret) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] keyBytes = MessageDigest.getInstance("md5").digest(secret.getBytes(StandardCharsets.UTF_8));
        keyBytes = Arrays.copyOf(keyBytes, 24);
        // 24-byte Triple-DES key: the first 8 digest bytes are repeated as the third key part
        int target = 16;
        for (int count = 8, source = 0; source < count; keyBytes[target++] = keyBytes[source++]) {
        }
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "DESede");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        return new String(cipher.doFinal(message), StandardCharsets.UTF_8);
    }

    public final String decryptFromBase64(String base64Message, String secret)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return this.decrypt(Base64.decode(base64Message, Base64.DEFAULT), secret);
    }

    public final byte[] encrypt(String message, String secret) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] keyBytes = MessageDigest.getInstance("md5").digest(secret.getBytes(StandardCharsets.UTF_8));
        keyBytes = Arrays.copyOf(keyBytes, 24);
        // 24-byte Triple-DES key: the first 8 digest bytes are repeated as the third key part
        int target = 16;
        for (int count = 8, source = 0; source < count; keyBytes[target++] = keyBytes[source++]) {
        }
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "DESede");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        return cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
    }

    public final String encryptToBase64(String message, String secret) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        return Base64.encodeToString(this.encrypt(message, secret), Base64.DEFAULT);
    }
}
