/*
 * Converts little-endian 16-bit PCM bytes to G.711 mu-law, one output byte per input sample.
 */
package com.privalin.www.streaming_player;

public class PcmuEncoder {

    private static final short[] seg_end = { 0x00FF, 0x01FF, 0x03FF, 0x07FF, 0x0FFF, 0x1FFF, 0x3FFF, 0x7FFF };
    private static final int cBias = 0x0084;

    /**
     * Returns the index of the first segment end at or above val, or size when val exceeds them
     * all.
     */
    private static int search(int val, short[] table, int size) {
        for (int i = 0; i < size; i++) {
            if (val <= table[i]) {
                return (i);
            }
        }
        return (size);
    }

    // Converts a 16-bit linear PCM sample to G.711 mu-law
    private static byte linear2ulaw(int pcm_val) {
        int mask = 0;
        int tmp = 0;
        int seg_val = 0xFF;
        if (pcm_val < 0) {
            pcm_val = cBias - pcm_val;
            mask = 0x7F;
        } else {
            pcm_val = pcm_val + cBias;
            mask = 0xFF;
        }

        seg_val = search(pcm_val, PcmuEncoder.seg_end, 8);

        if (seg_val >= 8) {
            // Above the last segment end the sample clamps: 0x80 for positive input, 0x00 for
            // negative.
            tmp = 0x7f ^ mask;
        } else {
            // Trace for 0: biased to 132, segment 0, (132>>3)&0x0F is 0, and XOR with 0xFF gives
            // 0xFF.
            tmp = ((seg_val << 4) | ((pcm_val >> (seg_val + 3)) & 0x0F)) ^ mask;
        }
        return (byte) (tmp);
    }

    public byte[] process(byte[] media) {
        short sample;
        byte encoded[] = new byte[media.length / 2];
        // An odd trailing byte is ignored, since the output length is media.length/2.
        for (int i = 0, j = 0; i < encoded.length; i++) {
            sample = (short)(((media[j++] & 0xFF)) | ((media[j++] << 8)));
            encoded[i] = PcmuEncoder.linear2ulaw(sample);
        }
        return encoded;
    }

}
