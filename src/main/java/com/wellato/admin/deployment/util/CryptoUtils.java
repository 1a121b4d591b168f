/*
 * Encrypts and decrypts strings with AES, turning ciphertext into lowercase hex text and back.
 * Both directions derive the same key from the configured deployer key: its UTF-8 bytes are hashed
 * with SHA-1 and cut to 16 bytes, so a value encrypted here decrypts only with the same configured
 * key.
 */
package com.wellato.admin.deployment.util;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto Utility class.
 */
public final class CryptoUtils {

    private static final String AES_ALG = "aes";

    private static final String DES_ALG = "des";

    private static final String ENCODING = "UTF-8";

    private static final int KEY_SIZE = 128;

    private static final String ENC_ALGO = "AES";

    private static final String HASHING_ALG = "SHA-1";

    /**
     * Read once when the class is initialised, so a changed property takes effect only after the
     * class is loaded again.
     */
    private static final String ENCRYPT_KEY = ServerPropertiesUtils.SERVER_DEPLOYER_KEY.getValue();

    public static String encrypt(final String valueToEncrypt) throws Exception {
        SecretKey secretKey = getSecretKey(ENCRYPT_KEY, ENC_ALGO, KEY_SIZE, HASHING_ALG);
        Cipher cipher = Cipher.getInstance(ENC_ALGO);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encValue = cipher.doFinal(valueToEncrypt.getBytes(ENCODING));
        String encryptedValue = toHex(encValue);
        return encryptedValue;
    }

    public static String decrypt(final String valueToDecrypt) throws Exception {
        SecretKey secretKey = getSecretKey(ENCRYPT_KEY, ENC_ALGO, KEY_SIZE, HASHING_ALG);
        Cipher c = Cipher.getInstance(ENC_ALGO);
        c.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] decodedValue = fromHex(valueToDecrypt);
        byte[] tenantKey = c.doFinal(decodedValue);
        return new String(tenantKey, ENCODING);
    }

    private static SecretKey getSecretKey(final String keyValue, final String keyAlg, final int keySize,
            final String hashingAlg) throws Exception {
        final int bitsInAByte = 8;
        // 128 bits divided by 8 gives 16 bytes, and the 20-byte SHA-1 digest is truncated to that
        // length.
        int size = keySize / bitsInAByte;
        byte[] key = keyValue.getBytes(ENCODING);
        MessageDigest sha = MessageDigest.getInstance(hashingAlg);
        key = sha.digest(key);
        if (keyAlg.equalsIgnoreCase(AES_ALG)) {
            key = Arrays.copyOf(key, size);
        } else if (keyAlg.equalsIgnoreCase(DES_ALG)) {
            key = Arrays.copyOf(key, size);
        } else {
            throw new Exception("Unable to generate secret key using specified algorithm.");
        }
        SecretKeySpec spec = new SecretKeySpec(key, keyAlg);
        return spec;
    }

    private static byte[] fromHex(final String hex) throws Exception {
        int hexLen = hex.length();
        // An odd number of characters cannot pair into bytes, so it is rejected before any
        // parsing.
        if (hexLen % 2 != 0) {
            throw new Exception("Invalid encryption key.");
        }
        byte[] binary = new byte[hexLen / 2];
        for (int i = 0; i < binary.length; i++) {
            int j = i * 2;
            int radix = 16;
            // Each pair of hex digits becomes one byte: 0a1f gives 0x0a and 0x1f, and ff parses as
            // 255, which the cast turns into -1.
            binary[i] = (byte) Integer.parseInt(hex.substring(j, j + 2), radix);
        }
        return binary;
    }

    private static String toHex(final byte[] array) {
        StringBuilder builder = new StringBuilder();
        for (byte b : array) {
            // %02x prints each byte unsigned and zero-padded, so -1 becomes ff and 5 becomes 05,
            // which keeps the output at two characters per byte for fromHex.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private CryptoUtils() {
    }

}
