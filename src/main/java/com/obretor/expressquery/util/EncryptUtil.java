/*
 * Reversibly scrambles bytes. encrypt Base64-encodes the data and then XORs each byte with the key
 * repeated cyclically. decrypt applies the same XOR, which undoes itself, and then Base64-decodes.
 */
package com.obretor.expressquery.util;

import android.util.Base64;

public class EncryptUtil {

    public static byte[] encrypt(byte[] rawData, String key){
        byte[] oupData = android.util.Base64.encode(rawData, Base64.NO_WRAP);
        byte[] keyL = key.getBytes();

        for(int i = 0; i < oupData.length; i++){
            oupData[i] = (byte) (oupData[i] ^ (keyL[i % key.length()]));
        }

        return oupData;
    }

    public static byte[] decrypt(byte[] readData, String key) {
        byte[] keyL = key.getBytes();

        // The XOR writes into readData itself, so the caller's array is changed. With a 4-byte
        // key, index 5 uses key byte 1.
        for(int i = 0; i < readData.length; i++){
            readData[i] = (byte) (readData[i] ^ (keyL[i % key.length()]));
        }
        return Base64.decode(readData, Base64.NO_WRAP);
    }

}
