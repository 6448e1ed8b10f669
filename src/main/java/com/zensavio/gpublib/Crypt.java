/*
 * Encrypts or decrypts byte arrays with AES in CBC mode; the two methods differ only in the
 * padding name they ask for. Key and IV are the strings' bytes in the platform default charset.
 * The key must therefore come to 16, 24 or 32 bytes and the IV to 16. Other lengths raise
 * exceptions that are caught and return the one-byte fallback.
 */
package com.zensavio.gpublib;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {
    static final String TAG = "Crypt";

    /**
     * type 0 encrypts and any other value decrypts, with AES in CBC mode under the given IV. On any
     * caught exception the result is a one-byte array, not null, so null never signals failure.
     */
    public static byte[] crypt(int type, byte[] in, String key, String iv) {
        byte[] out = new byte[1];
        int javaType = type == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        // The string-to-byte conversions run before the try, so a null key or iv throws
        // NullPointerException to the caller instead of returning the fallback.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
        try {
            Cipher cipher;
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javaType, keySpec, ivSpec);
            // On encrypt the output length is a multiple of 16: for example, 5 input bytes give 16
            // and 16 input bytes give 32. A one-byte result from encryption can therefore only be
            // the fallback.
            out = cipher.doFinal(in);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "", e);
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, "", e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "", e);
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "", e);
        } catch (BadPaddingException e) {
            Log.e(TAG, "", e);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "", e);
        }
        return out;
    }

    /**
     * Same contract and mode as crypt, CBC with PKCS7 padding, so the IV must come to exactly 16
     * bytes.
     */
    public static byte[] crypt_userid(int type, byte[] in, String key, String iv) {
        byte[] out = new byte[1];
        int javaType = type == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
        try {
            Cipher cipher;
            // If the provider has no transformation under this name, NoSuchAlgorithmException is
            // caught and the one-byte array is returned.
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(javaType, keySpec, ivSpec);
            out = cipher.doFinal(in);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "", e);
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, "", e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "", e);
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "", e);
        } catch (BadPaddingException e) {
            Log.e(TAG, "", e);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "", e);
        }
        return out;
    }
}
