/*
 * Encrypts byte arrays with AES in CBC mode with PKCS5 padding, using a key taken from the MD5
 * digest of a caller-supplied string and an IV fixed in a static array. The constructor builds the
 * cipher, key and IV once, and each encrypt call re-initialises that shared cipher before doFinal,
 * so one instance serves repeated calls. encryptToString Base64-encodes what encrypt returns.
 * Errors are logged under one tag and caught rather than thrown; hashKey and encrypt then return
 * null.
 */
package com.alnodex.free.booklibrary.net;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private Cipher cipher;
    private SecretKey key;
    private IvParameterSpec iv;
    private static String transformation = "AES/CBC/PKCS5Padding";
    private static String algo = "AES";
    private static byte[] ivByte = {0x26, 0x76, 0x22, 0x17, 0x01, 0x07, 0x0f, 0x0e, 0x11, 0x38, 0x18, 0x48, 0x41, 0x29, 0x11, 0x31};
    private static String mdType = "MD5";

    public AesCipher(String keyMat){
        // MD5 yields 16 bytes, so the key is 128-bit AES; the string is encoded with the platform
        // default charset.
        byte[] kmByte = hashKey(keyMat);
        try {
            cipher = Cipher.getInstance(transformation);
        } catch (NoSuchAlgorithmException e) {
            Log.e("CryptoYQ", "No such algorithm " + algo, e);
        } catch (NoSuchPaddingException e) {
            Log.e("CryptoYQ", "No such padding PKCS5", e);
        }
        key = new SecretKeySpec(kmByte, algo);
        iv = new IvParameterSpec(ivByte);
    }

    // Derives the AES key bytes from the key material using the MD5 digest.
    private byte[] hashKey(String keyMat){
        byte[] kmByte = null;
        try {
            MessageDigest md = MessageDigest.getInstance(mdType);
            kmByte = md.digest(keyMat.getBytes());
        } catch (NoSuchAlgorithmException e) {
            Log.e("CryptoYQ", "No such algorithm " + mdType, e);
        }
        return kmByte;
    }

    public String encryptToString(byte[] input){
        return Base64.encodeToString(encrypt(input), Base64.DEFAULT);

    }

    // Returns null if the cipher could not be initialised or the encryption failed.
    public byte[] encrypt(byte[] input){
        byte[] output = null;
        try {
            // Initialising with the same key and IV on each call restarts the CBC chain, so equal
            // inputs give equal outputs.
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        } catch (InvalidKeyException e) {
            Log.e("CryptoYQ", "Invalid key", e);
            return output;
        } catch (InvalidAlgorithmParameterException e) {
            Log.e("CryptoYQ", "Invalid algorithm " + algo, e);
            return  output;
        }
        try {
            // PKCS5 padding rounds up to whole 16-byte blocks: a 20-byte input gives 32 bytes, and
            // a 16-byte input also gives 32.
            output = cipher.doFinal(input);
        } catch (IllegalBlockSizeException e) {
            Log.e("CryptoYQ", "Illegal block size", e);
        } catch (BadPaddingException e) {
            Log.e("CryptoYQ", "Bad padding", e);
        }
        return output;
    }
}
