package com.selvetix.common;

// G.711 mu-law encoding of 16-bit little-endian PCM (8 kHz "audio/basic" for the camera).
public class UlawEncoderInputStream {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    // Encodes length samples; max > 0 is the peak of the input, scaled up to full range first.
    public static void encode(byte[] pcmBuf, int pcmOffset, byte[] ulawBuf, int ulawOffset, int length, int max) {
        for (int i = 0; i < length; i++) {
            int pcm = (pcmBuf[pcmOffset++] & 0xFF) | (pcmBuf[pcmOffset++] << 8);
            if (max > 0) {
                pcm = pcm * Short.MAX_VALUE / max;
            }
            ulawBuf[ulawOffset++] = linear2ulaw(pcm);
        }
    }

    private static byte linear2ulaw(int pcm) {
        int sign = 0;
        if (pcm < 0) {
            pcm = -pcm;
            sign = 0x80;
        }
        if (pcm > CLIP) {
            pcm = CLIP;
        }
        pcm += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (pcm >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
