/*
 * Shows the phone's paired and discovered Bluetooth devices in an expandable list. It also lets
 * the user switch the radio on or off, scan, and pick a device, whose name and address go to the
 * activity's private preferences under "bt_dev_name" and "bt_dev_addr". onCreateView wires
 * everything only when a default adapter exists; without one it disables the controls. Radio state
 * changes from the shared BluetoothService drive the status row through a subscription that
 * onDestroyView disposes. Scan results survive recreation: onSaveInstanceState stores them under
 * "scan_results", and onViewCreated, which runs after onCreateView has built the adapter, puts
 * them back.
 */
package nl.mitevo.programmer.layout;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Set;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

import nl.mitevo.programmer.BluetoothService;
import nl.mitevo.programmer.R;
import nl.mitevo.programmer.ui.BluetoothDeviceListAdapter;

public class BluetoothFragment extends Fragment {
    /**
     * Static, so every instance of this fragment talks to the same service singleton.
     */
    public static BluetoothService btService = BluetoothService.instance;
    private BluetoothDeviceListAdapter listAdapter;
    private SwipeRefreshLayout swipe;
    private Disposable radioSubscription;

    private View rv;

    public static BluetoothFragment newInstance() {
        BluetoothFragment fragment = new BluetoothFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public BluetoothFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rv = inflater.inflate(R.layout.fragment_bluetooth, container, false);
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        ExpandableListView lv = rv.findViewById(R.id.lvDevices);
        // The adapter starts empty; paired devices are added just below and discovered ones by
        // rediscover.
        listAdapter = new BluetoothDeviceListAdapter(rv.getContext(), new ArrayList(), new ArrayList());
        lv.setAdapter(listAdapter);

        BluetoothAdapter adp = BluetoothAdapter.getDefaultAdapter();

        // Without a default adapter none of the listeners below are set up, so swipe stays null
        // and nothing can reach rediscover.
        if(adp == null) {
            rv.findViewById(R.id.rowRadioToggle).setEnabled(false);
            rv.findViewById(R.id.btnScanDevices).setEnabled(false);
            rv.findViewById(R.id.swiper).setEnabled(false);
        } else {
            Set<BluetoothDevice> pairedDevices = adp.getBondedDevices();
            listAdapter.paired.addAll(pairedDevices);

            // Each click reads the live adapter state rather than the toggle's checked state; the
            // view is then updated by the onRadioStatus subscription, not here.
            RxView.clicks(rv.findViewById(R.id.rowRadioToggle)).subscribe(o -> {
                Log.i("BTUI", "toggle level");
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    BluetoothAdapter.getDefaultAdapter().enable();
                } else {
                    BluetoothAdapter.getDefaultAdapter().disable();
                }
            });
            // State Subscription
            radioSubscription = btService.onRadioStatus()
                    .subscribe(adapterState -> {
                        View v = rv.findViewById(R.id.btnScanDevices);
                        // Scanning is allowed only in STATE_ON; while turning on or off the button
                        // is disabled.
                        v.setEnabled(adapterState == BluetoothAdapter.STATE_ON);

                        TextView status = rv.findViewById(R.id.lblBluetoothRadioStatus);
                        ToggleButton toggle = rv.findViewById(R.id.toggleBluetoothRadio);
                        View toggleRow = rv.findViewById(R.id.rowRadioToggle);
                        ImageView img = rv.findViewById(R.id.icoBluetoothRadioStatus);
                        switch (adapterState) {
                            case BluetoothAdapter.STATE_ON: {
                                img.setImageResource(R.drawable.btn_bluetooth_on);
                                status.setText(R.string.enabled);
                                toggle.setChecked(true);
                                toggleRow.setEnabled(true);
                            } break;
                            case BluetoothAdapter.STATE_OFF: {
                                img.setImageResource(R.drawable.btn_bluetooth_off);
                                status.setText(R.string.disabled);
                                toggle.setChecked(false);
                                toggleRow.setEnabled(true);
                            } break;
                            // During either transition the toggle row is disabled so a second
                            // click cannot be sent before the state settles; the icon is left as
                            // it was when turning on.
                            case BluetoothAdapter.STATE_TURNING_ON: {
                                status.setText(R.string.enabling);
                                toggleRow.setEnabled(false);
                            } break;
                            case BluetoothAdapter.STATE_TURNING_OFF: {
                                status.setText(R.string.disabling);
                                img.setImageResource(R.drawable.btn_bluetooth_off);
                                toggleRow.setEnabled(false);
                            } break;
                        }
                    });

            // Discovery Button

            RxView.clicks(rv.findViewById(R.id.btnScanDevices)).subscribe(v -> {
                rediscover();
            });

            // Discovery Swiper
            swipe = rv.findViewById(R.id.swiper);

            swipe.setOnRefreshListener(() -> rediscover());
            // Marks exactly one checked row. setItemChecked takes flat positions, so the
            // group/child pair is packed and converted first; with group 0 expanded holding two
            // devices, child 0 of group 1 is flat position 4 (header 0, children 1 and 2, header
            // 3).
            lv.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
                lv.clearChoices();
                int index = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                lv.setItemChecked(index, true);
                lv.invalidateViews();

                BluetoothDevice dev = (BluetoothDevice) listAdapter.getChild(groupPosition, childPosition);
                // Save the device into the shared preferences
                editor.putString("bt_dev_name", dev.getName());
                editor.putString("bt_dev_addr", dev.getAddress());
                editor.apply();

                // Returning false leaves the click unconsumed by this listener.
                return false;
            });
        }
        return rv;
    }

    /**
     * Only the discovered list is cleared; paired devices stay. A device reported again with an
     * address already listed replaces the earlier entry at the same position, and new addresses
     * are appended, so the list holds one entry per address.
     */
    private void rediscover() {
        listAdapter.discovered.clear();
        listAdapter.notifyDataSetChanged();
        btService.discover().subscribe(newDev-> {
                    Optional<BluetoothDevice> earlier = StreamSupport.stream(listAdapter.discovered)
                            .filter(dev -> dev.getAddress().equals(newDev.getAddress()))
                            .findFirst();

                    if(earlier.isPresent()) {
                        int idx = listAdapter.discovered.indexOf(earlier.get());
                        listAdapter.discovered.set(idx, newDev);
                    }  else listAdapter.discovered.add(newDev);
                    listAdapter.notifyDataSetChanged();

                    Log.i("BTSCAN","Device found" + newDev.toString());
                },
                throwable -> swipe.setRefreshing(false),
                () -> swipe.setRefreshing(false));
        swipe.setRefreshing(true);
    }

    /**
     * The radio state outlives this view, so its subscription ends with the view; onCreateView
     * subscribes the next one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(radioSubscription != null) radioSubscription.dispose();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Store all the discovered devices
        if(outState != null && listAdapter != null)
            outState.putParcelableArrayList("scan_results", listAdapter.discovered);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restore the discovered devices
        if(savedInstanceState != null && savedInstanceState.containsKey("scan_results") && listAdapter != null) {
            // Restored devices are appended to the adapter's discovered list.
            listAdapter.discovered.addAll(savedInstanceState.getParcelableArrayList("scan_results"));
        }
    }
}
