/*
 * Computes a 16-bit CRC over a byte list, least significant bit first, using 0x8408 (0x1021
 * bit-reversed), start value 0xFFFF and a final XOR with 0xFFFF.
 */
package nl.mitevo.programmer.util;

import java.util.List;

public class CRC16 {

    public static int Calc(List<Byte> data) {
        int poly = 0x8408;

        int initCRC = 0xFFFF;
        int finalCRC = 0xFFFF;
        int crc = initCRC;

        for (byte inbyte : data) {
            for (int j = 0; j < 8; j++) {
                byte bit = (byte) (inbyte & 1);
                byte crcBit = (byte) (crc & 1);
                inbyte >>= 1;
                crc >>= 1;
                if ((bit ^ crcBit) == 1)
                    crc = crc ^ poly;
            }
        }
        // An empty list leaves 0xFFFF, which this XOR turns into 0.
        crc ^= finalCRC;
        return 0xFFFF & crc;
    }
}
