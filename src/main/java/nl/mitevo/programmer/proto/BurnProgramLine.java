/*
 * Carries four one-byte pattern values for a BurnProgram frame. Parse reads them from the payload
 * and SerializePayload writes them back in the same fixed order.
 */
package nl.mitevo.programmer.proto;

import java.util.List;

public class BurnProgramLine extends LedFlasherLine {
    public byte PatternNotCalibrated;
    public byte PatternCalibrating;
    public byte PatternEngineIdle;
    public byte PatternEngineRunning;

    /**
     * Each int is narrowed to a byte, so only its low 8 bits survive; for example, 300 (0x12C) is
     * stored as 44 (0x2C).
     */
    public BurnProgramLine(int patternNotCalibrated, int patternCalibrating, int patternEngineIdle, int patternEngineRunning) {
        this.PatternNotCalibrated = (byte)patternNotCalibrated;
        this.PatternCalibrating = (byte)patternCalibrating;
        this.PatternEngineIdle = (byte)patternEngineIdle;
        this.PatternEngineRunning = (byte)patternEngineRunning;
    }

    public LedFlasherLineType getLineType() {
        return LedFlasherLineType.BurnProgram;
    }

    @Override
    public boolean Parse(List<Byte> data) {
        // The fields change only when the payload is exactly four bytes long; otherwise they keep
        // their earlier values and false is returned.
        if(data.size() == 4) {
            PatternNotCalibrated = data.get(0);
            PatternCalibrating = data.get(1);
            PatternEngineIdle = data.get(2);
            PatternEngineRunning = data.get(3);
        }
        return data.size() == 4;
    }

    @Override
    protected void SerializePayload(List<Byte> inner) {
        // This order must match Parse, with byte 0 as PatternNotCalibrated through byte 3 as
        // PatternEngineRunning.
        inner.add(PatternNotCalibrated);
        inner.add(PatternCalibrating);
        inner.add(PatternEngineIdle);
        inner.add(PatternEngineRunning);
    }

}
