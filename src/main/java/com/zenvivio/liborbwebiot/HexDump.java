/*
 * Formats bytes as a hex dump for logging: a header "<length>b (<tag>):" and a tab, then two
 * uppercase hex digits and a space per byte. Lines wrap so the text fits about 80 columns at
 * 8-column tabs.
 */
package com.zenvivio.liborbwebiot;

public class HexDump
{
    private static final char[] HEX_DIGITS
            = "0123456789ABCDEF".toCharArray();

    public static String dump(String tag, byte[] array)
    {
        return dump(tag, array, 0, array.length);
    }

    /**
     * offset + length must stay within array.
     */
    public static String dump(String tag, byte[] array, int offset, int length)
    {
        StringBuffer result = new StringBuffer();
        String prefix = "";

        result.append(length + "b");
        if (tag != null)
            result.append(" (" + tag +")");
        result.append(':');
        prefix = result.toString();

        // Rounds the prefix up to the next tab stop; e.g. "37b (Tag):" is 10 chars, so si is 16,
        // firstIndent 2, and w is (80 - 16) / 3 = 21 bytes per line.
        int si = (prefix.length() + 8) & ~7;
        result.append('\t');
        int firstIndent = si / 8;

        int w = (80 - si) / 3;

        for (int i = 0; i < length; i++) {
            if (i != 0 && (i % w) == 0) {
                result.append('\n');
                for (int idx = 0; idx<firstIndent; idx++)
                    result.append('\t');
            }
            // Masking keeps the value in 0..255, so both digit indexes stay in 0..15.
            char ch = (char) (array[i + offset] & 0xFF);
            result.append(HEX_DIGITS[ch >> 4]).append(HEX_DIGITS[ch & 0x0F]).append(' ');
        }

        result.append('\n');

        return result.toString();
    }
}
