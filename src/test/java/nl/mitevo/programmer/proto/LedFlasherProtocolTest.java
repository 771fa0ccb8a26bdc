/*
 * Runs LedFlasherProtocol over a real BluetoothConnection whose socket is Robolectric's shadow.
 * The test reaches the socket by reflection and reads what the connection wrote from the socket's
 * output sink. It plays the device by writing into the socket's input feeder. Subscriptions
 * collect connection states, parsed lines, bogus byte runs and raw reads in blocking queues. These
 * are polled with five-second limits because the values arrive asynchronously.
 */
package nl.mitevo.programmer.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.google.common.primitives.Bytes;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.mitevo.programmer.BluetoothConnection;
import nl.mitevo.programmer.BluetoothService;

@RunWith(RobolectricTestRunner.class)
public class LedFlasherProtocolTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    /** The socket that the connection opened to the device. */
    private static BluetoothSocket socketOf(BluetoothConnection conn) throws Exception {
        // Reads the private connectThread field of BluetoothConnection, then that thread object's
        // socket field. Renaming either field breaks this helper.
        Field connectThread = BluetoothConnection.class.getDeclaredField("connectThread");
        connectThread.setAccessible(true);
        Object thread = connectThread.get(conn);
        Field socket = thread.getClass().getDeclaredField("socket");
        socket.setAccessible(true);
        return (BluetoothSocket) socket.get(thread);
    }

    private static byte[] readFrom(InputStream sink, int length) throws Exception {
        byte[] out = new byte[length];
        // Loops because a single read may return fewer bytes than asked for.
        for (int read = 0; read < length; ) read += sink.read(out, read, length - read);
        return out;
    }

    /** Sends what the device says, once the connection has read all that came before. */
    private static void send(BluetoothSocket socket, OutputStream device, byte[] data) throws Exception {
        // Waits up to 100 × 20 ms = 2 s for the connection to drain earlier input, so each chunk
        // is read on its own. The raw-read assertion below relies on that.
        for (int i = 0; i < 100 && socket.getInputStream().available() > 0; i++) Thread.sleep(20);
        device.write(data);
        device.flush();
    }

    @Test
    public void linesTravelFramedBothWays() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothConnection conn = BluetoothService.getConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"));
        BlockingQueue<BluetoothConnection.ConnectionState> states = new LinkedBlockingQueue<>();
        conn.onConnectionState().subscribe(states::add);
        conn.connect();
        // The current state, Disconnected, arrives on subscribe, and connect() then adds
        // Connecting and Connected.
        assertEquals(BluetoothConnection.ConnectionState.Disconnected, states.poll(5, TimeUnit.SECONDS));
        assertEquals(BluetoothConnection.ConnectionState.Connecting, states.poll(5, TimeUnit.SECONDS));
        assertEquals(BluetoothConnection.ConnectionState.Connected, states.poll(5, TimeUnit.SECONDS));

        LedFlasherProtocol proto = new LedFlasherProtocol();
        proto.attach(conn);
        BlockingQueue<LedFlasherLine> lines = new LinkedBlockingQueue<>();
        BlockingQueue<List<Byte>> bogus = new LinkedBlockingQueue<>();
        proto.onLineReceived().subscribe(lines::add);
        // Each bogus run is copied into a new list before queuing, so the queued value does not
        // depend on what later happens to the list passed in.
        proto.onBogusReceived().subscribe(b -> bogus.add(new ArrayList<>(b)));

        BlockingQueue<List<Byte>> reads = new LinkedBlockingQueue<>();
        CountDownLatch streamEnded = new CountDownLatch(1);
        conn.onDataReceived().subscribe(reads::add, e -> {}, streamEnded::countDown);

        BluetoothSocket socket = socketOf(conn);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        proto.write(new GetDeviceIdLine());
        // Each frame is read for exactly its expected length, so the next frame starts cleanly in
        // the sink.
        assertArrayEquals(bytes(0xCF, 0x03, 0, 0, 0, 0, 0xD2, 0xBB, 0xEF), readFrom(sink, 9));
        proto.write(new BurnProgramLine(0xCF, 0xEF, 0xFE, 5));
        // Arguments equal to framing bytes go out as escaped pairs, as in LedFlasherLineTest.
        assertArrayEquals(bytes(0xCF, 0x07, 0xFE, 0xCF, 0xFE, 0xEF, 0xFE, 0xFE, 0x05, 0x84, 0x58, 0xEF), readFrom(sink, 12));

        OutputStream device = shadowOf(socket).getInputStreamFeeder();
        // Two frames are split across three chunks. The first frame ends inside the second chunk
        // and the second frame starts there, so the protocol must buffer across reads.
        send(socket, device, bytes(0xCF, 0x03, 0x12, 0xFE));
        send(socket, device, bytes(0xCF, 0x34, 0xFE, 0xEF, 0xA6, 0x0A, 0xEF, 0xCF, 0x08));
        send(socket, device, bytes(0x7C, 0x30, 0xEF));
        LedFlasherLine id = lines.poll(5, TimeUnit.SECONDS);
        assertEquals(LedFlasherLineType.GetDeviceId, id.getLineType());
        // The escaped payload bytes come back unescaped and joined in order into one int.
        assertEquals(0x12CF34EF, ((GetDeviceIdLine) id).DeviceId);
        assertEquals(LedFlasherLineType.BurnComplete, lines.poll(5, TimeUnit.SECONDS).getLineType());
        // onDataReceived still reports the first chunk exactly as it arrived, alongside the parsed
        // lines.
        assertEquals(Bytes.asList(bytes(0xCF, 0x03, 0x12, 0xFE)), reads.poll(5, TimeUnit.SECONDS));

        // This frame differs from the BurnComplete frame above only in its last checksum byte, so
        // all five bytes come back as one bogus run.
        send(socket, device, bytes(0xCF, 0x08, 0x7C, 0x31, 0xEF));
        assertEquals(5, bogus.poll(5, TimeUnit.SECONDS).size());
        // Bytes outside any frame are also reported as bogus, here both of them.
        send(socket, device, bytes(0x55, 0x66));
        assertEquals(2, bogus.poll(5, TimeUnit.SECONDS).size());
        assertTrue(lines.isEmpty());
        // Closing the feeder ends the input stream, which completes onDataReceived.
        device.close();
        assertTrue(streamEnded.await(5, TimeUnit.SECONDS));
        conn.disconnect();
    }

    @Test
    public void aSocketThatCannotBeMadeFailsTheConnection() {
        BluetoothConnection conn = BluetoothService.getConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"));
        List<BluetoothConnection.ConnectionState> states = new ArrayList<>();
        conn.onConnectionState().subscribe(states::add);
        BluetoothAdapter.getDefaultAdapter().disable();
        // With the adapter disabled no socket can be made. The list is read at once, so
        // ConnectionFailed must already be the latest state when connect() returns.
        conn.connect();
        assertEquals(BluetoothConnection.ConnectionState.ConnectionFailed, states.get(states.size() - 1));
        conn.disconnect();
    }
}
