/*
 * Holds process-wide Bluetooth access in static fields: the default adapter, a radioStatus subject
 * seeded with the adapter state, and the subject of the scan in progress. AdapterStateReceiver
 * feeds broadcasts into them: state changes go to radioStatus, found or renamed devices go into
 * the current discovery subject, and discovery-finished completes and clears it.
 */
package nl.mitevo.programmer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

public class BluetoothService {
    private static PublishSubject<BluetoothDevice> discovery;
    public static BluetoothService instance = new BluetoothService();
    /**
     * The default adapter is null on hardware without Bluetooth; radioStatus then stays empty
     * until a state broadcast arrives.
     */
    private static final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private static final BehaviorSubject<Integer> radioStatus = BehaviorSubject.create();

    static {
        if (adapter != null) {
            radioStatus.onNext(adapter.getState());
        }
    }

    public Observable<Integer> onRadioStatus() {
        return radioStatus;
    }

    /**
     * Deferred, so each subscription creates a fresh subject and starts a scan; a scan already
     * running loses its subject and receives no more devices. The same device can arrive more than
     * once, on ACTION_FOUND and ACTION_NAME_CHANGED.
     */
    public Observable<BluetoothDevice> discover() {
        return Observable
                .defer(() -> {
                    discovery = PublishSubject.create();
                    adapter.startDiscovery();
                    return discovery;
                });
    }

    /**
     * Builds a new, unconnected connection on each call; nothing is cached.
     */
    public synchronized static BluetoothConnection getConnection(BluetoothDevice device) {
        return new BluetoothConnection(device, adapter);
    }

    public static class AdapterStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Falls back to BluetoothAdapter.ERROR when the intent carries no state.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                radioStatus.onNext(state);
            }
            else if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (discovery != null) {
                    discovery.onNext(device);
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (discovery != null) {
                    discovery.onComplete();
                    // Cleared so device broadcasts after the scan ends are ignored until
                    // discover() is called again.
                    discovery = null;
                }
            }
        }
    }
}
