package com.alrotia.plugins.klzs.tokenprovider;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String DELIMITER = "@~@~@";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Encrypts given text with a key derived from the secret using SHA-256
     * and a random IV.
     *
     * @param plainText
     *            Text to encrypt.
     * @param secret
     *            Secret to generate key from.
     * @return Base64 IV and Base64 cipher text joined by the delimiter
     * @throws InvalidKeySpecException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static String encrypt(final String plainText, final String secret) throws InvalidKeySpecException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        final SecretKey key = generateKey(secret);
        final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        final byte[] iv = generateIv(cipher.getBlockSize());
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        final byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
        return String.format("%s%s%s", toBase64(iv), DELIMITER, toBase64(cipherText));
    }

    /**
     * Decrypts given cipher text with the given key and IV.
     *
     * @param cipherText
     *            Encrypted text.
     * @param key
     *            Secret key used for encryption.
     * @param iv
     *            IV used for encryption.
     * @return Decrypted text
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws UnsupportedEncodingException
     */
    public static String decrypt(final byte[] cipherText, final SecretKey key, final byte[] iv) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            UnsupportedEncodingException {
        final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        final byte[] decryptedText = cipher.doFinal(cipherText);
        return new String(decryptedText, "UTF-8");
    }

    /**
     * Decrypts given string containing IV and encrypted text.
     *
     * @param encryptedText
     *            Encrypted text.
     * @param secret
     *            Secret to generate used for encryption.
     * @return Decrypted text
     * @throws InvalidKeySpecException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidAlgorithmParameterException
     */
    public static String decrypt(final String encryptedText, final String secret) throws InvalidKeySpecException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        final String[] split = encryptedText.split(DELIMITER);
        if (split.length != 2) {
            throw new IllegalArgumentException("Invalid encrypted text format");
        }
        final byte[] iv = fromBase64(split[0]);
        final byte[] cipherText = fromBase64(split[1]);
        final SecretKey key = generateKey(secret);
        return decrypt(cipherText, key, iv);
    }

    /**
     * Generates random initialization vector (IV) of given length.
     *
     * @param ivSize
     *            Length of the IV.
     * @return IV bytes.
     */
    public static byte[] generateIv(final int ivSize) {
        final byte[] iv = new byte[ivSize];
        random.nextBytes(iv);
        return iv;
    }

    /**
     * Generates SecretKey object from a string password by hashing it
     * with SHA-256.
     *
     * @param secret
     *            Password used to generate key.
     * @return The SecretKey object generated from password.
     * @throws NoSuchAlgorithmException
     */
    private static SecretKey generateKey(final String secret) throws NoSuchAlgorithmException {
        final byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(secret.getBytes());
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Returns a hex representation of given byte array.
     *
     * @param bytes
     *            Bytes to get hex representation from.
     * @return Hex value of given bytes.
     */
    public static String toHex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        for (final byte aByte : bytes) {
            sb.append(String.format("%02X", aByte));
        }
        return sb.toString();
    }

    /**
     * Returns a Base64 representation of given byte array.
     *
     * @param bytes
     *            Bytes to encode.
     * @return Base64 value of given bytes.
     */
    public static String toBase64(final byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Returns a byte array decoded from given Base64 string representation.
     *
     * @param value
     *            Base64 string to decode.
     * @return Byte array decoded from given Base64 string representation.
     */
    public static byte[] fromBase64(final String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }
}
