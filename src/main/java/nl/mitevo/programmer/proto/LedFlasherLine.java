package nl.mitevo.programmer.proto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.mitevo.programmer.util.CRC16;

/**
 * Abstract class for LedFlasherLine messages.
 * Messages look like this:
 *   +-----+-----+---------------+---------------+---------------+-----+
 *   | STX | TYP | PAYLOAD ...   | CRC MSB       | CRC LSB       | ETX |
 *   +-----+-----+---------------+---------------+---------------+-----+
 *   |0xCF |     |               |   8 bits      |   8 bits      |0xEF |
 *   +-----+-----+---------------+---------------+---------------+-----+
 *
 * Within the message, occurrence of STX must be escaped with ESC. ETX and ESC must be escaped
 * with ESC as well.
 */
public abstract class LedFlasherLine {

    /**
     * Framing bytes; LedFlasherProtocol unescapes and splits frames by these too.
     */
    public final static byte STX = (byte)0xcf;
    public final static byte ETX = (byte)0xef;
    public final static byte ESC = (byte)0xfe;

    /**
     * Expects an already unescaped frame from STX through ETX. Returns null when data is null,
     * shorter than 5 bytes, badly framed or fails the CRC. It also returns null on an unknown
     * type, or when the subclass rejects the payload.
     */
    public static LedFlasherLine parse(List<Byte> data) {
        LedFlasherLine l = null;

        if(data != null && data.size() >= 5) {
            if((data.get(0) == STX) && (data.get(data.size()-1) == ETX)) {
                // Get the CRC, first convert the two bytes before ETX to an int
                int chk = ((data.get(data.size()-3) & 0x00ff) << 8) | (data.get(data.size()-2) & 0x00ff);
                // The CRC covers the type byte and the payload only, not STX, ETX or the CRC
                // bytes.
                if(CRC16.Calc(data.subList(1, data.size()-3)) == chk) {
                    LedFlasherLineType lineType = LedFlasherLineType.fromValue(data.get(1));
                    // The payload is everything between the type byte and the CRC, and may be
                    // empty.
                    List<Byte> inner = data.subList(2, data.size()-3);
                    if(lineType != null) {
                        switch (lineType) {
                            case StartBlink: l = new StartBlinkLine(); break;
                            case StopBlink: l = new StopBlinkLine(); break;
                            case GetDeviceId: l = new GetDeviceIdLine(); break;
                            case SetFlashCounter: l = new SetFlashCounterLine(); break;
                            case GetFlashCounter: l = new GetFlashCounterLine(); break;
                            case DecrementFlashCounter: l = new DecrementFlashCounterLine(); break;
                            case BurnProgram: l = new BurnProgramLine(0, 0, 0, 0); break;
                            case EnterBootloader: l = new EnterBootloaderLine(); break;
                            case Reset: l = new ResetLine(); break;
                            case BurnComplete: l = new BurnCompleteLine(); break;
                        }
                    }
                    // A subclass rejecting its payload length turns the whole line into null.
                    if(l != null) {
                        if(!l.Parse(inner)) {
                            l = null;
                        }
                    }
                }
            }
        }
        return l;
    }

    protected abstract void SerializePayload(List<Byte> inner);

    /**
     * Builds STX, type, payload, CRC high byte, CRC low byte, ETX. The CRC is taken before
     * escaping, and only bytes between STX and ETX are escaped, so the frame markers stay
     * unambiguous.
     */
    public List<Byte> Serialize(boolean escape) {
        List<Byte> ret = new ArrayList<>();
        ret.add(STX);
        List<Byte> inner = new ArrayList<>();
        inner.add(getLineType().value);
        SerializePayload(inner);
        int chk = CRC16.Calc(inner);
        inner.add((byte)((chk >> 8) & 0x00ff));
        inner.add((byte)((chk) & 0x00ff));
        if(escape) {
            inner = Escape(Arrays.asList(STX, ETX, ESC), ESC, inner);
        }
        ret.addAll(inner);
        ret.add(ETX);
        return ret;
    }

    public static List<Byte> Escape(List<Byte> escapeBytes, byte escaper, List<Byte> input) {
        return Escape(escapeBytes, escaper, input, 0, input.size());
    }
    /**
     * Puts escaper before each byte of escapeBytes inside [start, start+length) and copies the
     * rest unchanged into a new list. Escaping CF 01 with STX, ETX and ESC gives FE CF 01.
     */
    public static List<Byte> Escape(List<Byte> escapeBytes, byte escaper, List<Byte> input, int start, int length) {
        List<Byte> ret = new ArrayList<>();
        int i;

        for(i=0; i<start; i++) {
            ret.add(input.get(i));
        }

        for(i=start; i<start+length; i++) {
            if(escapeBytes.contains(input.get(i))) {
                ret.add(escaper);
            }
            ret.add(input.get(i));
        }

        for(i=start+length; i<input.size(); i++) {
            ret.add(input.get(i));
        }
        return ret;
    }

    public abstract LedFlasherLineType getLineType();

    public abstract boolean Parse(List<Byte> data);
}
