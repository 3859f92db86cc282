/*
 * Helpers shared by Client and Server: a CRC32 over a message ID followed by a payload, and
 * little-endian packing of an int into four bytes.
 */
package com.s30328141.CPEN431.A3;

import com.google.protobuf.ByteString;

import java.util.zip.CRC32;

/**
 * Utils class to calculate checksum.
 */
public class Utils
{
   public long generateChecksum(ByteString messageID, ByteString payload)
   {
       CRC32 crc = new CRC32();
       crc.update(messageID.toByteArray());
       crc.update(payload.toByteArray());
       return crc.getValue();
   }

    public void int2leb(int x, byte[] buf, int offset) {
        // Example: 0x12345678 is written as 78 56 34 12 starting at offset, so buf needs four
        // bytes from offset onward.
        buf[offset + 0] = (byte)(x & 255);
        buf[offset + 1] = (byte)((x >> 8) & 255);
        buf[offset + 2] = (byte)((x >> 16) & 255);
        buf[offset + 3] = (byte)((x >> 24) & 255);
    }
}
