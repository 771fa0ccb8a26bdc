/*
 * Turns the raw byte chunks received from a BluetoothConnection into frames and sends frames back
 * over that connection. Incoming bytes are unescaped and split at STX and ETX in addToBuffer. Each
 * complete frame goes to dispatch, which publishes parsed lines on onLineReceived and unparseable
 * data on onBogusReceived. The frame buffer and escape flag persist between chunks, so a frame may
 * arrive split across several reads. Call attach before write, because write uses the stored
 * stream.
 */
package nl.mitevo.programmer.proto;

import com.google.common.primitives.Bytes;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

import nl.mitevo.programmer.BluetoothConnection;

import static nl.mitevo.programmer.proto.LedFlasherLine.ESC;
import static nl.mitevo.programmer.proto.LedFlasherLine.ETX;
import static nl.mitevo.programmer.proto.LedFlasherLine.STX;

public class LedFlasherProtocol {
    private BluetoothConnection stream;
    private List<Byte> _buffer = new ArrayList<>();
    /**
     * Set after an ESC byte so that the next byte is taken literally, even when that byte comes in
     * the next chunk.
     */
    private boolean _forceNext;
    private final PublishSubject<LedFlasherLine> lineReceived = PublishSubject.create();
    private PublishSubject<List<Byte>> bogusReceived = PublishSubject.create();

    public void attach(BluetoothConnection stream) {
        this.stream = stream;
        // Keeps the subscription so that detach can stop delivery; calling attach twice replaces
        // the handle without disposing the earlier one.
        rcvSub = stream.onDataReceived()
                .subscribe(bytes -> addToBuffer(bytes));
    }

    public void detach() {
        if(rcvSub != null) {
            rcvSub.dispose();
            rcvSub = null;
        }
    }

    private void addToBuffer(List<Byte> bytes) {
        for(byte b : bytes) {
            // The ESC byte itself is dropped, so the buffer holds the unescaped frame that
            // LedFlasherLine.parse expects.
            if(_forceNext) {
                _buffer.add(b);
                _forceNext = false;
            } else if(b == ESC) {
                _forceNext = true;
            } else if(b == STX) {
                // An unescaped STX always begins a new frame, so any bytes still pending are
                // reported as bogus before the buffer restarts.
                if(_buffer.size() > 0) {
                    bogusReceived.onNext(_buffer);
                }
                _buffer.clear();
                _buffer.add(b);
            } else {
                _buffer.add(b);
                // Only an unescaped ETX closes a frame; an escaped ETX byte stays part of the
                // frame data.
                if(b == ETX) {
                    // Dispatch this line
                    dispatch(_buffer);
                    _buffer.clear();
                }
            }
        }

        // Leftover bytes that do not begin with STX cannot become a frame and are discarded as
        // bogus, while a partial frame that starts with STX is kept for the next chunk.
        if((_buffer.size() > 0) && (_buffer.get(0) != STX)) {
            bogusReceived.onNext(_buffer);
            _buffer.clear();
        }
    }

    public void write(LedFlasherLine line) {
        // Serialize(true) escapes the type, payload and CRC bytes, and the receiver undoes this in
        // the same way as addToBuffer.
        stream.write(Bytes.toArray(line.Serialize(true)));
    }

    private Disposable rcvSub;

    /**
     * Always returns true; success or failure is signalled only through which subject receives the
     * data.
     */
    protected boolean dispatch(List<Byte> data) {
        LedFlasherLine line = LedFlasherLine.parse(data);

        if(line != null) {
            lineReceived.onNext(line);
        } else {
            bogusReceived.onNext(data);
        }

        return true;
    }

    public Observable<LedFlasherLine> onLineReceived() {
        return lineReceived;
    }

    public Observable<List<Byte>> onBogusReceived() {
        return bogusReceived;
    }
}
