/*
 * Null and empty input come back as the same reference; other input yields a new array of equal
 * length, with key characters reused cyclically by index.
 */
package com.cc.util;

public class DataDecoder {

    // 与固定密钥逐字节异或，编码和解码为同一操作
    public static byte[] xor(byte[] data) {
        if (data == null) { return data; }
        if (data.length == 0) { return data; }
        String xorTxt = "XOR_KEY_PLACEHOLDER";
        byte[] dataEnc = new byte[data.length];
        for(int i = 0; i < data.length; i++) {
            dataEnc[i] = (byte)(data[i] ^ xorTxt.charAt(i % xorTxt.length()));
        }
        return dataEnc;
    }
}
