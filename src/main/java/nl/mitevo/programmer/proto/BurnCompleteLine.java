/*
 * Represents a BurnComplete frame that carries no payload. Parsing accepts only an empty payload,
 * and serializing adds nothing after the type byte.
 */
package nl.mitevo.programmer.proto;

import java.util.List;

public class BurnCompleteLine extends LedFlasherLine {
    public LedFlasherLineType getLineType() {
        return LedFlasherLineType.BurnComplete;
    }

    @Override
    public boolean Parse(List<Byte> data) {
        return data.size() == 0;
    }

    @Override
    protected void SerializePayload(List<Byte> inner) {

    }
}
