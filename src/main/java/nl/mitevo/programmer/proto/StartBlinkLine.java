/*
 * Carries a one-byte pattern index for a StartBlink frame, read from and written to a single-byte
 * payload.
 */
package nl.mitevo.programmer.proto;

import java.util.List;

public class StartBlinkLine extends LedFlasherLine {
    public byte PatternIdx;

    @Override
    public LedFlasherLineType getLineType() {
        return LedFlasherLineType.StartBlink;
    }

    @Override
    protected void SerializePayload(List<Byte> inner) {
        inner.add(PatternIdx);
    }

    @Override
    public boolean Parse(List<Byte> data) {
        // PatternIdx changes only when the payload is exactly one byte; otherwise it keeps its
        // earlier value and false is returned.
        if(data.size() == 1) {
            PatternIdx = data.get(0);
        }
        return data.size() == 1;
    }
}
