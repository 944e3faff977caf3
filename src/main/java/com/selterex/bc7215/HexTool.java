/*
 * Formats bytes as spaced hex text and pauses the calling thread, keeping no state between calls.
 */
package com.selterex.bc7215;

/**
 * Hex text for the status log and the edit fields, and the short waits the chip needs.
 */
public class HexTool {

    /**
     * The first len bytes as two-digit upper-case hex, one space between bytes, so the text splits
     * back on " " into one token a byte.
     */
    public static String bytesToHex(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        // Reads exactly len bytes: len 0 gives an empty string, a len beyond data.length throws,
        // and {0x7A, 0x05} with len 2 gives "7A 05".
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }

    /**
     * Blocks the calling thread for ms milliseconds.
     */
    public static void delayMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
