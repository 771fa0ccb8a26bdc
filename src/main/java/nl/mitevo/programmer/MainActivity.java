/*
 * Hosts a three-page ViewPager and routes four Bluetooth broadcasts to a
 * BluetoothService.AdapterStateReceiver. The receiver is registered at the end of onCreate and
 * unregistered in onDestroy, so broadcasts are handled only while this activity instance exists.
 */
package nl.mitevo.programmer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import nl.mitevo.programmer.layout.BluetoothFragment;
import nl.mitevo.programmer.layout.BurnFragment;
import nl.mitevo.programmer.layout.ParametersFragment;

/**
 * Shows the Parameters, Bluetooth and Burn pages, and hands the system's Bluetooth broadcasts to
 * BluetoothService while it runs.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Its length sets the page count, and each index is both a page title and the position getItem
     * switches on.
     */
    private static final String[] TITLES = {"Parameters", "Bluetooth", "Burn"};
    /**
     * Held in a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private final BluetoothService.AdapterStateReceiver receiver = new BluetoothService.AdapterStateReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return ParametersFragment.newInstance();
                    case 1: return BluetoothFragment.newInstance();
                    // Position 2, and any position past the named cases, gets the Burn page.
                    default: return BurnFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });

        // Radio state changes, devices found, device renames and the end of a scan all go to the
        // same receiver.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
