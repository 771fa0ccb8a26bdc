/*
 * Form for license, number plate, optimization program and car brand, model and edition,
 * persisting each change at once to the activity's private preferences. Car data comes from a raw
 * XML resource parsed once into a static CarDatabase shared by all instances. The brand, model and
 * edition spinners cascade: choosing a brand fills the models and choosing a model fills the
 * editions. Each list starts with a blank entry, so a spinner position is the list index plus one.
 * loadPrefs, run from onViewCreated, restores saved choices before onResume subscribes the
 * listeners. The listeners skip their first emissions so that restoring does not overwrite the
 * preferences.
 */
package nl.mitevo.programmer.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.common.base.Strings;
import com.jakewharton.rxbinding2.widget.RxAdapterView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

import nl.mitevo.programmer.CarDatabase;
import nl.mitevo.programmer.R;
import nl.mitevo.programmer.ui.EditionAdapter;

import org.xmlpull.v1.XmlPullParserException;

public class ParametersFragment extends Fragment {
    EditText edtLicense;
    private EditText edtNumberPlate;

    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    /**
     * Static, so parsing happens once per process; brands being null means it has not been parsed
     * yet.
     */
    private static CarDatabase carDatabase = new CarDatabase();

    private Spinner spinOptimization;
    private Spinner spinBrand;
    private Spinner spinModel;
    private Spinner spinEditions;

    private ArrayAdapter adpOptimization;
    private ArrayAdapter adpBrand;
    private ArrayAdapter adpModel;
    private EditionAdapter adpEditions;

    /**
     * Static, yet rebuilt from the resource array on every onCreateView; loadPrefs uses it to find
     * the saved optimization's position.
     */
    private static ArrayList<String> optimizationChoices;

    public static ParametersFragment newInstance() {
        ParametersFragment fragment = new ParametersFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ParametersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.fragment_parameters, container, false);
        edtLicense = rv.findViewById(R.id.edtLicense);
        spinOptimization = rv.findViewById(R.id.spinOptimization);
        spinBrand = rv.findViewById(R.id.spinBrand);
        spinModel = rv.findViewById(R.id.spinModel);
        spinEditions = rv.findViewById(R.id.spinEditions);
        edtNumberPlate = rv.findViewById(R.id.edtNumberPlate);

        optimizationChoices = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.optimizationChoices)));
        adpOptimization = new ArrayAdapter(rv.getContext(), android.R.layout.simple_spinner_item, optimizationChoices);
        adpBrand = new ArrayAdapter(rv.getContext(), android.R.layout.simple_spinner_item);
        adpModel = new ArrayAdapter(rv.getContext(), android.R.layout.simple_spinner_dropdown_item);
        adpEditions = new EditionAdapter(rv.getContext());

        adpOptimization.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        adpBrand.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        adpModel.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spinOptimization.setAdapter(adpOptimization);
        spinBrand.setAdapter(adpBrand);
        spinModel.setAdapter(adpModel);
        spinEditions.setAdapter(adpEditions);

        if(carDatabase.brands == null) { // Parse the database if not already parsed
            try {
                carDatabase.parse(getResources().openRawResource(R.raw.cardb));
            }  catch (XmlPullParserException e) {
                // A parse failure is only printed.
                e.printStackTrace();
            }  catch (IOException e) {
                e.printStackTrace();
            }
        }
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // One editor serves every listener below; each change is written with apply.
        editor = prefs.edit();

        return rv;
    }

    @Override
    public void onResume() {
        // RxBinding's textChanges and itemSelections emit the current value on subscribe, which is
        // what the skip calls drop.
        super.onResume();

        // TEXT BOXES
        RxTextView.textChanges(edtLicense)
                .debounce(200, TimeUnit.MILLISECONDS)
                .skip(1) // Initial get text
                .subscribe(cs-> {
                    this.editor.putString("license", cs.toString());
                    this.editor.apply();
                });
        RxTextView.textChanges(edtNumberPlate)
                .debounce(200, TimeUnit.MILLISECONDS)
                .skip(1) // Initial get text
                .subscribe(np -> {
                    this.editor.putString("number_plate", np.toString());
                    this.editor.apply();
                });

        // SPINNER EVENTS
        RxAdapterView.itemSelections(spinOptimization).skip(1).subscribe(pos-> {
            String opt = (String)spinOptimization.getItemAtPosition(pos);
            this.editor.putString("optimization", opt);
            // Both the name and the position are stored; the burn screen reads the position as the
            // optimization program.
            this.editor.putInt("optimization_idx", pos);
            this.editor.apply();

            Log.i("SELECTION", "OptimizationName value chosen: " + opt);
        });


        RxAdapterView.itemSelections(spinBrand).skip(2).subscribe(pos-> { // skip 2, one for the item selection and the other for when the prefs are loaded
            CarDatabase.Brand b = (CarDatabase.Brand)spinBrand.getItemAtPosition(pos);
            // Choosing the blank first entry stores its empty name, which the burn checks treat as
            // no brand selected.
            if(b != null) {
                // loadBrand runs before the new name is saved, so it compares against the
                // previously saved brand.
                this.loadBrand(b);
                this.editor.putString("brand", b.name);
                Log.i("SELECTION", "Brand chosen: " + b.name);
            } else {
                this.editor.putString("brand", "");
            }
            this.editor.apply();
        });


        RxAdapterView.itemSelections(spinModel).skip(1).subscribe(pos-> {
            CarDatabase.Model m = (CarDatabase.Model)spinModel.getItemAtPosition(pos);
            if(m != null) {
                // As with brands, the model list is refreshed against the previously saved model
                // before the new name is stored.
                this.loadModel(m);
                this.editor.putString("model", m.name);
                Log.i("SELECTION", "Model chosen: " + m.name);
            } else {
                this.editor.putString("model", "");
            }
            this.editor.apply();
        });

        RxAdapterView.itemSelections(spinEditions).skip(1).subscribe(pos -> {
            Object edition = spinEditions.getItemAtPosition(pos);
            // The editions list is headed by null, so position 0 fails this test and stores an
            // empty edition.
            if(edition instanceof CarDatabase.Edition) {
                CarDatabase.Edition ed = (CarDatabase.Edition)edition;
                this.editor.putString("edition", ed.name);
                Log.i("SELECTION", "Edition chosen: " + ed.name);
            } else {
                this.editor.putString("edition", "");
            }
            this.editor.apply();
        });
    }

    private void loadBrand(CarDatabase.Brand b) {
        // The model list is rebuilt only when it is empty or the brand differs from the saved one.
        // With "A" saved, picking "B" rebuilds it and resets to the blank entry, while picking "A"
        // with models already loaded keeps the current choice.
        if(adpModel.getCount()<=0 || !(prefs.getString("brand","")).equals(b.name)){
            adpModel.clear();
            // Blank model at position 0, which is why model positions are idx + 1 elsewhere.
            adpModel.add(new CarDatabase.Model("",0));
            adpModel.addAll(b.models);
            spinModel.setSelection(0);
            adpModel.notifyDataSetChanged();
        }
    }

    private void loadModel(CarDatabase.Model m) {
        // Same rule as loadBrand, keyed on the saved model name.
        if(adpEditions.getCount() <= 0 || !(prefs.getString("model","")).equals(m.name)) {
            adpEditions.items.clear();
            // A null head stands for "no edition", handled by the instanceof check in the edition
            // listener.
            adpEditions.items.add(null);
            adpEditions.items.addAll(m.editions);
            spinEditions.setSelection(0);
            adpEditions.notifyDataSetChanged();
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadPrefs();
    }

    private void loadPrefs() {
        try {
            edtLicense.setText(prefs.getString("license",""));
            edtNumberPlate.setText(prefs.getString("number_plate",""));
            // Maps the saved optimization name to its position in the resource array.
            spinOptimization.setSelection(optimizationChoices.indexOf(prefs.getString("optimization", "")));

            adpBrand.clear();
            // The blank brand comes first, so a brand with idx i sits at spinner position i + 1.
            adpBrand.add(new CarDatabase.Brand("",0));
            adpBrand.addAll(carDatabase.brands);

            String brandStr = prefs.getString("brand","");
            if(!Strings.isNullOrEmpty(brandStr)) {
                Optional<CarDatabase.Brand> b = StreamSupport.stream(carDatabase.brands).filter(br -> br.name.equals(brandStr)).findFirst();
                if (b.isPresent()) {
                    // Called before setSelection so the model list exists when the saved model is
                    // looked up; since the saved brand matches, it rebuilds only if the list is
                    // empty.
                    loadBrand(b.get());
                    spinBrand.setSelection(b.get().idx + 1);
                    String modelStr = prefs.getString("model","");

                    if(!Strings.isNullOrEmpty(modelStr)) {
                        Optional<CarDatabase.Model> m = StreamSupport.stream(b.get().models).filter(mo -> mo.name.equals(modelStr)).findFirst();
                        if (m.isPresent()) {
                            loadModel(m.get());
                            // The same +1 offset applies for the blank model entry.
                            spinModel.setSelection(m.get().idx + 1);

                            String editionStr = prefs.getString("edition","");
                            if(!Strings.isNullOrEmpty(editionStr)) {
                                Optional<CarDatabase.Edition> e = StreamSupport.stream(m.get().editions).filter(ed -> ed.name.equals(editionStr)).findFirst();
                                if(e.isPresent()) {
                                    // The edition position comes from its index in the model's
                                    // list, plus one for the null head.
                                    int idx = m.get().editions.indexOf(e.get());
                                    spinEditions.setSelection(idx + 1);
                                }
                            }

                        }
                    }
                }
            }

        } catch(Exception ex) {
            // If exception, just delete the preferences as an cleanup action
            this.editor.clear();
            // Any failure while restoring wipes every key in the activity's preferences, including
            // the license and the chosen Bluetooth device; commit writes synchronously.
            this.editor.commit();
        }



    }
}
