/*
 * Holds a one-byte flash counter for a GetFlashCounter frame, read from and written to a
 * single-byte payload.
 */
package nl.mitevo.programmer.proto;

import java.util.List;

public class GetFlashCounterLine extends LedFlasherLine {
    public byte Counter;

    public LedFlasherLineType getLineType() {
        return LedFlasherLineType.GetFlashCounter;
    }

    @Override
    public boolean Parse(List<Byte> data) {
        // Counter changes only when the payload is exactly one byte; otherwise it keeps its
        // earlier value and false is returned.
        if(data.size() == 1) {
            Counter = data.get(0);
        }
        return data.size() == 1;
    }

    @Override
    protected void SerializePayload(List<Byte> inner) {
        inner.add(Counter);
    }
}
