/*
 * Renders bytes as lowercase hex through a sixteen-character lookup table.
 */
package com.lenovo.device.dolphin.impl.digest;

public class Encoder {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * The bytes as lowercase hex, two characters a byte.
     */
    public static char[] encode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking after the shift drops sign extension, so byte 0xF0 gives 'f' then '0'.
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS[data[i] & 0x0F];
        }
        return out;
    }
}
