package com.dorbedor.transmitaudio;

import com.selvetix.common.UlawEncoderInputStream;

import java.util.ArrayList;

// G.711 mu-law encoder (mode 1, "audio/basic") for the samples TransmitAudio3 collects.
public class G711Codec {

    // the Java encoder needs no set-up
    public boolean prepared() {
        return true;
    }

    // Encodes and removes the first count samples of the list.
    public byte[] encode(ArrayList<Short> samples, int count) {
        byte[] pcm = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            short s = samples.get(i);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        samples.subList(0, count).clear();
        byte[] ulaw = new byte[count];
        UlawEncoderInputStream.encode(pcm, 0, ulaw, 0, count, -1);
        return ulaw;
    }
}
