/*
 * Converts 16-bit linear PCM to 8-bit μ-law (G.711 PCMU) codes, one output byte per sample.
 * linear2ulaw biases the magnitude by 132, finds its segment with search() over seg_end, packs the
 * segment with four mantissa bits, and complements the result so that positive samples carry the
 * high bit.
 */
package com.selvetix.common;

public class PcmuEncoder {

    private static final int cBias = 132;
    private static final short[] seg_end = {255, 511, 1023, 2047, 4095, 8191, 16383, 32767};

    private static byte linear2ulaw(short pcm_val)    /* 2's complement (16-bit range) */
    {
        short mask;
        short seg;
        int uval;

        // Negative samples use the same biased magnitude with a 0x7F mask, leaving the sign bit
        // clear: 1000 encodes to 0xCE and -1000 to 0x4E.
        if (pcm_val < 0) {
            pcm_val = (short) (cBias - pcm_val);
            mask = 0x7F;
        } else {
            pcm_val = (short) (pcm_val + cBias);
            mask = 0xFF;
        }

        /* Convert the scaled magnitude to segment number. */
        seg = (short) search(pcm_val, seg_end, 8);

        /*
         * Combine the sign, segment, quantization bits;
         * and complement the code word.
         */
        if (seg >= 8) {
            /* out of range, return maximum value. */
            return (byte) (0x7F ^ mask);
        } else {
            // Segment in bits 4 to 6, then the four bits just below the segment's leading bit:
            // 1000 biases to 1132, which is segment 3, and (1132 >> 6) & 0xF = 1, so uval = 0x31.
            uval = ((seg) << 4) | ((pcm_val >> (seg + 3)) & 0xF);
            return (byte) (uval ^ mask);
        }
    }

    /* Translate Lookup Table */

    private static int search(int val, short[] table, int size) {
        // Linear scan that returns the first index whose bound is at least val, or size when val
        // exceeds them all.
        int i;

        for (i = 0; i < size; i++) {
            if (val <= table[i]) {
                return (i);
            }
        }
        return (size);
    }

    /**
     * Reads little-endian sample pairs, so the output is half the input length and an odd trailing
     * byte is ignored: bytes 0xE8, 0x03 form 1000 and yield 0xCE.
     */
    public byte[] process(byte[] media) {
        int mediaLen;
        byte[] bMedia;
        mediaLen = media.length / 2;
        bMedia = new byte[mediaLen];
        int bMediaIdx = 0;
        int mediaIdx = 0;
        while (bMediaIdx < mediaLen) {
            int sample = ((int) media[mediaIdx++] & 0x000000FF | ((int) media[mediaIdx++]) << 8);
            bMedia[bMediaIdx] = linear2ulaw((short) sample);
            bMediaIdx++;
        }
        return bMedia;
    }

    public byte[] process(short[] media) {
        int mediaLen;
        byte[] bMedia;
        mediaLen = media.length / 2;
        bMedia = new byte[mediaLen];
        int bMediaIdx = 0;
        int mediaIdx = 0;
        while (bMediaIdx < mediaLen) {
            int sample = ((int) media[mediaIdx++] & 0x000000FF | ((int) media[mediaIdx++]) << 8);
            bMedia[bMediaIdx] = linear2ulaw((short) sample);
            bMediaIdx++;
        }
        return bMedia;
    }
}
