package com.vellavel.abcbacore.helper;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (CBC) with a key taken from the SHA-256 of the seed. The text form is hex of the 16-byte
 * IV followed by the cipher text; the IV is taken from the SHA-256 of the seed and the text, so the
 * same seed and text always give the same encrypted text.
 */
public class SimpleCrypto
{
    public static String encrypt(String iSeed, String iClearText) throws Exception
    {
        byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest((iSeed + "\n" + iClearText).getBytes("UTF-8")), 16);
        byte[] crypted = getCipher(Cipher.ENCRYPT_MODE, iSeed, iv).doFinal(iClearText.getBytes("UTF-8"));
        byte[] result = Arrays.copyOf(iv, iv.length + crypted.length);
        System.arraycopy(crypted, 0, result, iv.length, crypted.length);
        return toHex(result);
    }

    public static String decrypt(String iSeed, String iEncrypted) throws Exception
    {
        byte[] data = new byte[iEncrypted.length() / 2];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) Integer.parseInt(iEncrypted.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, iSeed, Arrays.copyOf(data, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
    }

    private static Cipher getCipher(int iMode, String iSeed, byte[] iIv) throws Exception
    {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(iSeed.getBytes("UTF-8")), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(iMode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iIv));
        return cipher;
    }

    private static String toHex(byte[] iBytes)
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : iBytes)
        {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
