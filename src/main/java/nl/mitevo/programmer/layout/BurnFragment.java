/*
 * Checks that everything needed for a burn is in place and then runs it, showing log lines and a
 * percentage as it goes. updateList turns the saved preferences and the Bluetooth state into three
 * status rows and enables the program button only when all pass and no burn is active. A click
 * builds a BurnProfile from the same preference keys that the Bluetooth and parameters screens
 * write and starts a ProfileBurner. The burner is held in a static field so a running burn
 * outlives a recreated view; onViewCreated hooks its log and progress streams again. Completion of
 * the log stream marks the end of a run: it re-enables the button and releases the burner.
 */
package nl.mitevo.programmer.layout;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import nl.mitevo.programmer.IconLevel;
import nl.mitevo.programmer.ProfileBurner;
import nl.mitevo.programmer.R;
import nl.mitevo.programmer.ui.StaticListView;
import nl.mitevo.programmer.ui.StatusItem;
import nl.mitevo.programmer.ui.StatusItemListAdapter;

public class BurnFragment extends Fragment {
    private StaticListView lvPreparations;
    private StatusItemListAdapter adpPreparations;
    private StatusItemListAdapter adpProgress;
    private ScrollView scroll;

    private StaticListView lvProgress;
    private Button btnProgram;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Static and shared by all instances; non-null means a burn is running, which keeps the
     * program button disabled.
     */
    private static ProfileBurner burner;

    public static BurnFragment newInstance() {
        BurnFragment fragment = new BurnFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public BurnFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No arguments are read.
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rv = inflater.inflate(R.layout.fragment_burn, container, false);

        this.scroll = rv.findViewById(R.id.scroll);
        this.lvPreparations = rv.findViewById(R.id.lvPreparations);
        this.adpPreparations = new StatusItemListAdapter(getContext());
        lvPreparations.setAdapter(adpPreparations);

        this.lvProgress = rv.findViewById(R.id.lvProgress);
        this.adpProgress = new StatusItemListAdapter(getContext());
        lvProgress.setAdapter(adpProgress);

        this.progressBar = rv.findViewById(R.id.progress);
        this.progressText = rv.findViewById(R.id.progress_text);

        this.btnProgram = rv.findViewById(R.id.btnProgram);
        // Preferences are read afresh on each click, so changes made on other screens since the
        // last check are used.
        RxView.clicks(this.btnProgram).subscribe(o-> {
            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            BluetoothAdapter btAdp = BluetoothAdapter.getDefaultAdapter();

            // The progress log is emptied before each run.
            this.adpProgress.items.clear();
            this.adpProgress.notifyDataSetChanged();

            ProfileBurner.BurnProfile p = new ProfileBurner.BurnProfile();
            // The button is enabled only after updateList found a non-empty saved address, so the
            // address is present here.
            p.BtDev = btAdp.getRemoteDevice(prefs.getString("bt_dev_addr",""));
            p.License = prefs.getString("license", "");
            p.Brand = prefs.getString("brand", "");
            p.Model = prefs.getString("model", "");
            p.Edition = prefs.getString("edition", "");
            p.NumberPlate = prefs.getString("number_plate", "");
            p.OptimizationName = prefs.getString("optimization", "");
            // This is the spinner position stored by the parameters screen, not the optimization
            // name.
            p.OptimizationProgram = prefs.getInt("optimization_idx", 0);

            // Assigned before hookBurner, which reads the static field, and hooked before go() so
            // the subscribers are in place when the run starts.
            burner = new ProfileBurner(p);
            this.hookBurner();
            burner.go();
            this.btnProgram.setEnabled(false);
        });

        return rv;
    }

    private void hookBurner() {
        // Messages can arrive off the main thread; observeOn moves them to it because the adapter
        // and scroll view are touched here.
        burner.onLogMessage()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(logMessage -> {
                            this.adpProgress.items.add(new StatusItem(logMessage.tag, logMessage.message, logMessage.level));
                            this.adpProgress.notifyDataSetChanged();
                            // Keeps the newest log line in view.
                            scroll.fullScroll(ScrollView.FOCUS_DOWN);
                        },
                        throwable -> {},
                        () -> {
                            this.btnProgram.setEnabled(true); // Enable the program button after we are finished
                            if(burner != null) burner.dispose();
                            burner = null; // Dispose of the burner if we are finished
                        });
        burner.onProgressUpdate()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(progressMessage -> {
                    // The percentage goes straight to the bar and the label; 42 shows as "42%".
                    progressBar.setProgress(progressMessage.percentage);
                    progressText.setText(Integer.toString(progressMessage.percentage) + "%");
                });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rebuilds the checklist as soon as the view exists.
        updateList();
        if(burner != null) this.hookBurner(); // Re-hook the burner, if it was running before the GUI got recreated
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Rechecks whenever the page becomes visible, since license, parameters or device may have
        // changed on another page.
        if(isVisibleToUser) this.updateList();
    }

    /**
     * Does nothing before onCreateView has created the adapter. The program button is enabled only
     * when all three checks pass and no burn is running.
     */
    private void updateList() {
        if(adpPreparations != null) {
            adpPreparations.items.clear();
            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

            boolean canContinue = true;
            StatusItem piLicense = new StatusItem("License");
            // A missing or empty license is an error.
            if(Strings.isNullOrEmpty(prefs.getString("license", null))) {
                piLicense.set("License details not filled out", IconLevel.Error);
                canContinue = false;
            } else piLicense.set("License details entered", IconLevel.Success);

            StatusItem piBluetooth = new StatusItem("Bluetooth");
            BluetoothAdapter adp = BluetoothAdapter.getDefaultAdapter();
            // The checks run in order and the first failure decides the message: no adapter, radio
            // off, no saved address, then an unusable device.
            if(adp == null) {
                piBluetooth.set("No bluetooth adpPreparations found", IconLevel.Error);
                canContinue = false;
            } else if(!adp.isEnabled()) {
                piBluetooth.set("No bluetooth is not enabled", IconLevel.Error);
                canContinue = false;
            } else if(Strings.isNullOrEmpty(prefs.getString("bt_dev_addr", null))) {
                piBluetooth.set("No bluetooth device selected", IconLevel.Error);
                canContinue = false;
            } else {
                BluetoothDevice dev = adp.getRemoteDevice(prefs.getString("bt_dev_addr", ""));
                if(dev == null) {
                    piBluetooth.set("Invalid bluetooth device selected", IconLevel.Error);
                    canContinue = false;
                } else piBluetooth.set("Bluetooth device '" + dev.getName() + "' will be programmed", IconLevel.Success);
            }

            StatusItem piParams = new StatusItem("Parameters");
            String optimization = prefs.getString("optimization", null);
            String brand = prefs.getString("brand", null);
            String model = prefs.getString("model", null);
            String edition = prefs.getString("edition", null);
            String plate = prefs.getString("number_plate", null);

            // Parameters are checked in order optimization, brand, model, edition, plate, and only
            // the first missing one is reported; with brand "X" and no model the row reads "No
            // model X selected".
            if(Strings.isNullOrEmpty(optimization)) {
                piParams.set("No optimization program selected", IconLevel.Error);
                canContinue = false;
            } else if(Strings.isNullOrEmpty(brand)) {
                piParams.set("No brand selected", IconLevel.Error);
                canContinue = false;
            } else if(Strings.isNullOrEmpty(model)) {
                piParams.set("No model " + brand + " selected", IconLevel.Error);
                canContinue = false;
            } else if(Strings.isNullOrEmpty(edition)) {
                piParams.set("No edition chosen for " + brand + " " + model, IconLevel.Error);
                canContinue = false;
            } else if(Strings.isNullOrEmpty(plate)) {
                // A missing plate shows at Warn level but still clears canContinue, so it blocks
                // programming like the errors.
                piParams.set("No number plate entered", IconLevel.Warn);
                canContinue = false;
            } else {
                piParams.set("Will program mitevo for " + optimization + ", tuned for " + brand + " " + model + " " + edition + ".", IconLevel.Success);
            }

            // Rows are shown Bluetooth, License, Parameters, which differs from the order they are
            // checked in.
            adpPreparations.items.add(piBluetooth);
            adpPreparations.items.add(piLicense);
            adpPreparations.items.add(piParams);
            btnProgram.setEnabled(canContinue && burner == null);
            adpPreparations.notifyDataSetChanged();
        }
    }
}
