/*
 * Unit tests for the line codec: the CRC16 helper, escaping of framing bytes, and
 * LedFlasherLine.parse. Frames are built with Serialize(false) and then altered byte by byte, so
 * each rejected frame differs from a valid one in a single way.
 */
package nl.mitevo.programmer.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.primitives.Bytes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import nl.mitevo.programmer.util.CRC16;

public class LedFlasherLineTest {

    private static List<Byte> list(int... values) {
        List<Byte> out = new ArrayList<>();
        for (int v : values) out.add((byte) v);
        return out;
    }

    @Test
    public void crcIsTheX25Checksum() {
        // The ASCII digits 1 to 9 are the usual check input for a CRC-16, and the expected value
        // pins the X-25 variant.
        assertEquals(0x906E, CRC16.Calc(Bytes.asList("123456789".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void escapeMarksEachFramingByte() {
        List<Byte> framing = Arrays.asList(LedFlasherLine.STX, LedFlasherLine.ETX, LedFlasherLine.ESC);
        assertEquals(list(0xFE, 0xCF, 0x01, 0xFE, 0xEF, 0xFE, 0xFE), LedFlasherLine.Escape(framing, LedFlasherLine.ESC, list(0xCF, 0x01, 0xEF, 0xFE)));
        // With the trailing 1, 2, only the bytes at indexes 1 and 2 are escaped. The bytes outside
        // that window pass through unmarked.
        assertEquals(list(0xCF, 0x01, 0xFE, 0xEF, 0xCF), LedFlasherLine.Escape(framing, LedFlasherLine.ESC, list(0xCF, 0x01, 0xEF, 0xCF), 1, 2));
    }

    @Test
    public void parseRejectsBadFramesAndPayloadLengths() {
        GetFlashCounterLine counter = new GetFlashCounterLine();
        counter.Counter = 9;
        assertEquals(9, ((GetFlashCounterLine) LedFlasherLine.parse(counter.Serialize(false))).Counter);
        assertEquals(LedFlasherLineType.Reset, LedFlasherLine.parse(new ResetLine().Serialize(false)).getLineType());

        List<Byte> good = new GetDeviceIdLine().Serialize(false);
        List<Byte> badCrc = new ArrayList<>(good);
        // Flips one bit of a checksum byte, so only the CRC comparison can reject the frame.
        badCrc.set(good.size() - 2, (byte) (good.get(good.size() - 2) ^ 1));
        assertNull(LedFlasherLine.parse(badCrc));
        // A frame cut short at either end, a frame too short to hold a checksum, and null all
        // parse to null.
        assertNull(LedFlasherLine.parse(good.subList(0, good.size() - 1)));
        assertNull(LedFlasherLine.parse(good.subList(1, good.size())));
        assertNull(LedFlasherLine.parse(list(0xCF, 0x7C, 0xEF)));
        assertNull(LedFlasherLine.parse(null));

        // A one-byte payload under the GetDeviceId type, with a recomputed CRC, is rejected for
        // its length alone.
        List<Byte> shortId = new GetFlashCounterLine().Serialize(false);
        shortId.set(1, LedFlasherLineType.GetDeviceId.value);
        int crc = CRC16.Calc(shortId.subList(1, 3));
        shortId.set(3, (byte) (crc >> 8));
        shortId.set(4, (byte) crc);
        assertNull(LedFlasherLine.parse(shortId));
        // A frame with a valid CRC, no payload and a type byte that parse does not know is
        // rejected too.
        List<Byte> unknown = list(0xCF, 0x55, 0, 0, 0xEF);
        crc = CRC16.Calc(unknown.subList(1, 2));
        unknown.set(2, (byte) (crc >> 8));
        unknown.set(3, (byte) crc);
        assertNull(LedFlasherLine.parse(unknown));
    }
}
