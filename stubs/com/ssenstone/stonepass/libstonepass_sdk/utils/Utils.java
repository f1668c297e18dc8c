/*
 * Stand-in for the Stonepass SDK's Utils, which is not available to this build. It only encodes integers
 * little-endian, as UAF TLV tags, lengths and counters are written.
 */
package com.ssenstone.stonepass.libstonepass_sdk.utils;

public class Utils {

    // value as 2 bytes, little-endian
    public static byte[] encodeInt(int value) {
        return encodeInt(value, 2);
    }

    // value as count bytes, little-endian (bytes past the fourth are zero)
    public static byte[] encodeInt(int value, int count) {
        byte[] result = new byte[count];

        for (int i = 0; i < count && i < 4; i++) {
            result[i] = (byte) ((value >>> (8 * i)) & 0xff);
        }

        return result;
    }
}
