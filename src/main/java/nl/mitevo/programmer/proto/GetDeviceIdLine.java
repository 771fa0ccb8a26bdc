/*
 * Holds a 32-bit device id carried as a four-byte big-endian payload. Parse decodes the four bytes
 * into DeviceId, and SerializePayload encodes it back in the same byte order.
 */
package nl.mitevo.programmer.proto;

import java.util.List;

public class GetDeviceIdLine extends LedFlasherLine {
    public int DeviceId;

    @Override
    public boolean Parse(List<Byte> data) {
        if(data.size() == 4) {
            int value = 0;
            int idx = 0;
            // The bytes 0x01 0x02 0x03 0x04 build 0x01020304; the & 0xff stops a negative byte
            // such as 0xFF from sign-extending over the higher bits.
            value |= ((data.get(idx++) & 0xff) << 24);
            value |= ((data.get(idx++) & 0xff) << 16);
            value |= ((data.get(idx++) & 0xff) << 8);
            value |= ((data.get(idx++) & 0xff) << 0);
            DeviceId = value;
        }
        return data.size() == 4;
    }

    @Override
    public LedFlasherLineType getLineType() {
        return LedFlasherLineType.GetDeviceId;
    }

    @Override
    protected void SerializePayload(List<Byte> inner) {
        // The payload is written most significant byte first, the same order Parse reads, so a
        // round trip keeps the value.
        inner.add((byte)((DeviceId >> 24) & 0x00FF));
        inner.add((byte)((DeviceId >> 16) & 0x00FF));
        inner.add((byte)((DeviceId >> 8) & 0x00FF));
        inner.add((byte)((DeviceId >> 0) & 0x00FF));
    }
}
