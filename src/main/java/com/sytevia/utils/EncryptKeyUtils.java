/*
 * Turns a string into DES-encrypted bytes and back, printing each step to standard output.
 * encryptKey and decryptKey convert between characters and bytes and use the same key from
 * getDesKey, so the output of one is valid input for the other. encryptToDES and decryptByDES do
 * the cipher work and return null instead of throwing when it fails. EncryptTest runs one round
 * trip over the alphabet.
 */
package com.sytevia.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptKeyUtils {
    /**
     * Each char is cast to a byte, which keeps only its low 8 bits, so characters above 255 do not
     * survive the round trip. Returns null if encryption fails.
     */
    static byte[] encryptKey(String key) {
        byte []bytes = new byte[key.length()];
        for (int i = 0; i < key.length(); i ++) {
            // One byte per char, so the array length equals key.length().
            bytes[i] = (byte)key.charAt(i);
        }
        System.out.println("Original Key :" + key);
        System.out.println("Key in byte  :" + byteArrayToString(bytes));
        SecretKey dk = getDesKey();
        byte []encryptedData = encryptToDES(dk, bytes);    //encrypt by des

        System.out.println("Encrypted Key:" + byteArrayToString(encryptedData));

        return encryptedData;
    }

    /**
     * The decrypted bytes become a String through the platform default charset, which reverses
     * encryptKey's cast only for ASCII input. If decryption failed, the array is null and the
     * String constructor throws.
     */
    static String decryptKey(byte[] encryptKey) {
        System.out.println("Key in byte  :" + byteArrayToString(encryptKey));
        SecretKey dk = getDesKey();
        byte []decryptedData = decryptByDES(dk, encryptKey); //decrypt

        System.out.println("Encrypted Key:" + byteArrayToString(decryptedData));

        String key = new String(decryptedData);
        System.out.println("Key          :" + key);

        return key;
    }


    /**
     * Same text as byteArrayToString but ending in "};", which makes it pasteable as a Java array
     * initializer; it also prints the text. For example, bytes 1 and -2 give "{1,-2};", and an
     * empty array gives "{};".
     */
    public static String printByteArray(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        for (int i = 0; i < bytes.length; i++) {
            if (i == 0)
                sb.append("" + bytes[i]);
            else
                sb.append("," + bytes[i]);
        }
        sb.append("};");

        System.out.println(sb.toString());

        return sb.toString();
    }

    /**
     * Signed decimal bytes joined by commas inside braces, for example "{65,66}" for "AB". An
     * empty array gives "{}".
     */
    public static String byteArrayToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        for (int i = 0; i < bytes.length; i++) {
            if (i == 0)
                sb.append("" + bytes[i]);
            else
                sb.append("," + bytes[i]);
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * DES takes exactly 8 key bytes. Both encryptKey and decryptKey call this, so the data
     * decrypts only with the same bytes.
     */
    private static SecretKey getDesKey() {
        // 8-byte DES key
        byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        SecretKey securekey = new SecretKeySpec(key, "DES");
        return securekey;
    }

    /**
     * The bare "DES" transformation leaves mode and padding to the provider's defaults, so
     * decryption must use the same provider. Any failure is printed, and null is returned.
     */
    public static byte[] encryptToDES(SecretKey securekey, byte[] sInfo) {
        Cipher cipher;
        byte[] data = null;
        SecureRandom sr = new SecureRandom();
        try {
            cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
            data = cipher.doFinal(sInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Mirrors encryptToDES in DECRYPT_MODE. Wrong key bytes or corrupted input make doFinal throw,
     * which ends in a null result.
     */
    public static byte[] decryptByDES(SecretKey securekey, byte[] sInfo) {
        Cipher cipher;
        byte[] data = null;
        SecureRandom sr = new SecureRandom();
        try {
            cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
            data = cipher.doFinal(sInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Encrypts the 26 capital letters, prints a separator and decrypts the result, so the printed
     * lines show the round trip.
     */
    public static void EncryptTest() {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        byte[] encryptKey = EncryptKeyUtils.encryptKey(alphabet);

        System.out.println("---------------------------------------------");

        EncryptKeyUtils.decryptKey(encryptKey);
    }

}
