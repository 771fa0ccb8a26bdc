/*
 * Drives the Bluetooth page of MainActivity through Robolectric's shadow adapter and simulated
 * system broadcasts. Each test starts with the radio enabled and the pager on page 1. The helpers
 * build named shadow devices and send broadcasts through the activity, then drain the main looper,
 * so the registered receiver and any UI updates it posts have run before the next assertion. The
 * tests cover the paired and found device lists, storing the tapped device in the activity's
 * preferences, and how radio states show on the toggle row and the scan button.
 */
package nl.mitevo.programmer.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import nl.mitevo.programmer.MainActivity;
import nl.mitevo.programmer.R;

@RunWith(RobolectricTestRunner.class)
public class BluetoothFragmentTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openBluetoothPage() {
        // Enabled before the activity is built, so the page starts with the radio on.
        adapter.enable();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper. Broadcasts and the updates they trigger are
        // delivered there, not during sendBroadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        idle();
    }

    private void radio(int state) {
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    private void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private ExpandableListView devices() {
        return (ExpandableListView) activity.findViewById(R.id.lvDevices);
    }

    @Test
    public void listsPairedAndFoundDevicesAndStoresTheTappedOne() {
        BluetoothDevice paired = device("00:11:22:33:44:55", "Paired flasher");
        // The bonded devices are set before the activity is recreated, so the new page sees the
        // paired device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        controller.recreate();
        activity = controller.get();
        radio(BluetoothAdapter.STATE_ON);

        ExpandableListAdapter list = devices().getExpandableListAdapter();
        assertEquals(1, list.getChildrenCount(0));
        assertEquals(paired, list.getChild(0, 0));

        // Starting a scan turns on the refresh indicator, which stays on until discovery finishes.
        activity.findViewById(R.id.btnScanDevices).performClick();
        SwipeRefreshLayout swiper = activity.findViewById(R.id.swiper);
        assertTrue(swiper.isRefreshing());
        found(device("AA:BB:CC:DD:EE:01", "Flasher one"));
        found(device("AA:BB:CC:DD:EE:02", "Flasher two"));
        // A repeat of the first address counts as the same device. The list stays at two entries,
        // and the entry at position 0 takes the newer name.
        found(device("AA:BB:CC:DD:EE:01", "Flasher one renamed"));
        assertEquals(2, list.getChildrenCount(1));
        assertEquals("Flasher one renamed", ((BluetoothDevice) list.getChild(1, 0)).getName());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertFalse(swiper.isRefreshing());

        ExpandableListView lv = devices();
        // The group must be expanded, and laid out by idling, before getFlatListPosition can
        // return a flat position for one of its children.
        lv.expandGroup(1);
        idle();
        // Child 1 of group 1 is the second found device. The click should store its name and
        // address under bt_dev_name and bt_dev_addr.
        lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
        assertEquals("Flasher two", activity.getPreferences(Context.MODE_PRIVATE).getString("bt_dev_name", null));
        assertEquals("AA:BB:CC:DD:EE:02", activity.getPreferences(Context.MODE_PRIVATE).getString("bt_dev_addr", null));

        // The found list, in the same order, survives recreating the activity.
        controller.recreate();
        activity = controller.get();
        list = devices().getExpandableListAdapter();
        assertEquals(2, list.getChildrenCount(1));
        assertEquals("AA:BB:CC:DD:EE:02", ((BluetoothDevice) list.getChild(1, 1)).getAddress());
    }

    @Test
    public void radioStatesShowOnTheToggleRowAndScanButton() {
        // Setting the radio off before recreating means the fresh page starts from a known state.
        // The old page's label is kept for a check later on.
        radio(BluetoothAdapter.STATE_OFF);
        TextView formerLabel = activity.findViewById(R.id.lblBluetoothRadioStatus);
        controller.recreate();
        activity = controller.get();
        TextView label = activity.findViewById(R.id.lblBluetoothRadioStatus);
        ToggleButton toggle = activity.findViewById(R.id.toggleBluetoothRadio);
        int[] states = {BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON};
        int[] labels = {R.string.enabled, R.string.disabling, R.string.disabled, R.string.enabling};
        // The toggle reads checked while the radio is on or turning off, and unchecked while it is
        // off or turning on.
        boolean[] checked = {true, true, false, false};
        for (int i = 0; i < states.length; i++) {
            radio(states[i]);
            assertEquals(activity.getString(labels[i]), label.getText().toString());
            assertEquals(checked[i], toggle.isChecked());
            assertEquals(states[i] == BluetoothAdapter.STATE_ON, activity.findViewById(R.id.btnScanDevices).isEnabled());
            // Even indexes are the settled states, on and off. The toggle row is disabled while
            // the radio is changing.
            assertEquals(i % 2 == 0, activity.findViewById(R.id.rowRadioToggle).isEnabled());
        }
        // The old label still reads disabled, because broadcasts sent after recreating update only
        // the new page.
        assertEquals(activity.getString(R.string.disabled), formerLabel.getText().toString());

        radio(BluetoothAdapter.STATE_ON);
        // Clicking the row switches the radio: off when it was on, and on when it was off.
        activity.findViewById(R.id.rowRadioToggle).performClick();
        assertFalse(adapter.isEnabled());
        radio(BluetoothAdapter.STATE_OFF);
        activity.findViewById(R.id.rowRadioToggle).performClick();
        assertTrue(adapter.isEnabled());
    }
}
