/*
 * Manages one Bluetooth link to a single device. connect() reports Connecting and starts a
 * ConnectThread, which opens and connects an RFCOMM socket off the caller's thread. On success it
 * hands that socket to a ConnectionThread, which reads in a loop and publishes each chunk on
 * dataReceived, and only then reports Connected. write() is accepted only while the last reported
 * state is Connected. disconnect() closes both threads' sockets, reports Disconnected and
 * completes both subjects, so an instance serves one connection and is not reused.
 */
package nl.mitevo.programmer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.google.common.primitives.Bytes;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class BluetoothConnection {
    private final String TAG = "BtConn";

    public final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private ConnectThread connectThread;
    private ConnectionThread connectionThread;

    /**
     * Subscribers get only the chunks read after they subscribe, and a chunk is whatever one read
     * returned, up to 1024 bytes, with no message framing.
     */
    private final PublishSubject<List<Byte>> dataReceived = PublishSubject.create();
    /**
     * Replays the latest state to each new subscriber. The constructor seeds it with Disconnected.
     */
    private BehaviorSubject<ConnectionState> connectionState = BehaviorSubject.create();

    public BluetoothConnection(BluetoothDevice device, BluetoothAdapter adapter)
    {
        this.device = device;
        this.adapter = adapter;
        connectionState.onNext(ConnectionState.Disconnected);
    }

    public void connect() {
        // Reported before the connect thread starts, so its Connected or ConnectionFailed stays.
        connectionState.onNext(ConnectionState.Connecting);
        try {
            this.connectThread = new ConnectThread(this.device);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) { e.printStackTrace(); }

        this.connectThread.start();
    }

    /**
     * Closing the shared socket makes a blocking connect() or read() throw, which ends either
     * thread.
     */
    public void disconnect() {
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if (this.connectionThread != null) {
            this.connectionThread.cancel();
            this.connectionThread = null;
        }
        connectionState.onNext(ConnectionState.Disconnected);
        // After completion, later states (such as a ConnectionFailed from an interrupted connect)
        // are ignored by the subject.
        connectionState.onComplete();
        dataReceived.onComplete();
    }

    public void write(byte[] out) {
        synchronized (this) {
            // Data is silently dropped unless connected. Connected is only emitted after
            // connectionThread is assigned, so it is not null here.
            if (connectionState.getValue() != ConnectionState.Connected) return;
            this.connectionThread.write(out);
        }
    }

    public Observable<List<Byte>> onDataReceived()
    {
        return dataReceived;
    }

    public Observable<ConnectionState> onConnectionState()
    {
        return connectionState;
    }

    public enum ConnectionState {
        Disconnected,
        Connecting,
        Connected,
        ConnectionFailed
    }

    private class ConnectThread extends Thread {
        private BluetoothSocket socket;
        private final BluetoothDevice device;

        public ConnectThread(BluetoothDevice device) {
            this.device = device;
            try{
                // The socket factory is looked up by name at runtime; any failure to find or call
                // it leaves socket null and reports ConnectionFailed.
                Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                socket = (BluetoothSocket) m.invoke(device, 1);
            } catch (Exception e) { connectionState.onNext(ConnectionState.ConnectionFailed); }
        }

        public void run() {
            // Without a socket the constructor has reported ConnectionFailed already.
            if (this.socket == null) return;
            // Naming the thread after the device tells concurrent connect threads apart in thread
            // dumps.
            setName("ConnectThread " + device.getName());

            // Always cancel discovery before connecting
            adapter.cancelDiscovery();

            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                this.socket.connect();
            } catch (IOException e) {
                // Unable to connect; close the socket and get out
                try {
                    this.socket.close();
                } catch (IOException closeException) {
                    connectionState.onNext(ConnectionState.ConnectionFailed);
                }
                // Runs even when close() failed too, so subscribers may see ConnectionFailed
                // twice.
                connectionState.onNext(ConnectionState.ConnectionFailed);
                return;
            }

            // Assigned and started before Connected is emitted, so subscribers that react to
            // Connected can read and write at once.
            connectionThread = new ConnectionThread(socket);
            connectionThread.start();

            connectionState.onNext(ConnectionState.Connected);
        }

        /**
         * Closing the socket aborts a pending connect(), which run() then reports as
         * ConnectionFailed.
         */
        public void cancel() {
            try {
                if (this.socket != null) this.socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of socket failed", e);
                connectionState.onNext(ConnectionState.Disconnected);
            }
        }
    }

    private class ConnectionThread extends Thread {
        private final BluetoothSocket _socket;
        private final InputStream _inStream;
        private final OutputStream _outStream;

        /**
         * If getting a stream throws, the error is only logged and that stream field stays null.
         */
        public ConnectionThread(BluetoothSocket socket) {
            this._socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the connection socket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "IOException on ConnectionThread", e);
            }

            this._inStream = tmpIn;
            this._outStream = tmpOut;
        }

        /**
         * Blocks on read until the socket is closed or the remote side ends the stream, then
         * completes dataReceived and exits.
         */
        public void run() {
            final byte[] buffer = new byte[1024];
            int bytes;

            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    bytes = _inStream.read(buffer);
                    // -1: the remote side closed the stream. Each read is copied, as buffer is reused.
                    if (bytes < 0) throw new IOException("Stream closed");
                    // Example: a read of 5 bytes copies buffer[0..4] into a new array and wraps it
                    // as a 5-element List<Byte>.
                    dataReceived.onNext(Bytes.asList(Arrays.copyOf(buffer, bytes)));
                } catch (IOException e) {
                    dataReceived.onComplete();
                    break;
                }
            }
        }

        /**
         * Write errors are only logged; the caller gets no signal.
         */
        public void write(byte[] buffer) {
            try {
                this._outStream.write(buffer);
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }

        public void cancel() {
            try {
                this._socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of getConnection socket failed", e);
            }
        }
    }
}
