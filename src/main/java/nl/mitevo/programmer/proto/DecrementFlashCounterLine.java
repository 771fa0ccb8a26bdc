/*
 * Represents a DecrementFlashCounter frame with no payload. Parsing accepts only an empty payload,
 * and serializing adds nothing after the type byte.
 */
package nl.mitevo.programmer.proto;

import java.util.List;

public class DecrementFlashCounterLine extends LedFlasherLine {
    public LedFlasherLineType getLineType() {
        return LedFlasherLineType.DecrementFlashCounter;
    }

    @Override
    public boolean Parse(List<Byte> data) {
        return data.size() == 0;
    }

    @Override
    protected void SerializePayload(List<Byte> inner) {

    }
}
