/*
 * Frames a chunk of raw bytes as a little-endian packet: a 4-byte type of 2, a 4-byte length, then
 * the bytes. The whole frame is handed back as one array.
 */
package com.zenvivio.liborbwebiot;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataPacket {

    private ByteBuffer buffer;

    public DataPacket(byte[] data, int length)
    {
        // Only the first length bytes of data are copied, so a larger, reused read buffer can be
        // passed safely.
        byte[] sendData_tmp = new byte[length];
        byte[] sendbuff = new byte[length+8]; // Type(4bytes) + Length(4bytes) + Data
        System.arraycopy(data, 0, sendData_tmp, 0, length);

        buffer = ByteBuffer.wrap(sendbuff);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(2);
        buffer.putInt(length);
        buffer.put(sendData_tmp, 0, length );
    }

    /**
     * Rewinds first, so each call returns the whole frame, header included, from offset 0.
     */
    public byte[] getPayload()
    {
        ((Buffer) buffer).rewind();
        int length = buffer.remaining();
        byte[] data = new byte[length];
        buffer.get(data);
        return data;
    }


}
