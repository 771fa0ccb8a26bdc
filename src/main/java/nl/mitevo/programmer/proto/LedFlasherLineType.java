/*
 * Maps each frame type to the byte sent after STX, and turns a received type byte back into its
 * constant through a static lookup table.
 */
package nl.mitevo.programmer.proto;

import java.util.HashMap;

public enum LedFlasherLineType {
    StartBlink(1),
    StopBlink(2),
    GetDeviceId(3),
    SetFlashCounter(4),
    GetFlashCounter(5),
    DecrementFlashCounter(6),
    BurnProgram(7),
    BurnComplete(8),
    EnterBootloader(254),
    Reset(253);

    public final byte value;

    LedFlasherLineType(int val) {
        // Values above 127 wrap when narrowed to a byte, so 254 is stored as -2 and 253 as -3;
        // lookups compare these signed bytes.
        this.value = (byte)val;
    }

    static final HashMap<Byte, LedFlasherLineType> _map = new HashMap<>();
    static {
        for(LedFlasherLineType c : LedFlasherLineType.values())
            _map.put(c.value, c);
    }

    /**
     * Returns null for a byte with no matching constant, which makes LedFlasherLine.parse drop the
     * frame.
     */
    public static LedFlasherLineType fromValue(byte value) {
        return _map.get(value);
    }
}
