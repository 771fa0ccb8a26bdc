/*
 * Checks that choices on the Parameters page are saved to the activity's preferences and restored
 * when a new activity is created. RxJava's computation scheduler is replaced by a TestScheduler
 * before each test and reset after it, so debounced saving runs only when the test advances the
 * virtual clock. select() sets a spinner position and idles the main looper, so the selection
 * listener runs before the next step.
 */
package nl.mitevo.programmer.layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nl.mitevo.programmer.CarDatabase;
import nl.mitevo.programmer.MainActivity;
import nl.mitevo.programmer.R;

@RunWith(RobolectricTestRunner.class)
public class ParametersFragmentTest {
    private final TestScheduler debounce = new TestScheduler();

    @Before
    public void useTestScheduler() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> debounce);
    }

    @After
    public void resetScheduler() {
        RxJavaPlugins.reset();
    }

    private static void select(MainActivity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object selected(MainActivity activity, int spinner) {
        return ((Spinner) activity.findViewById(spinner)).getSelectedItem();
    }

    @Test
    public void choicesAreSavedAndComeBackWhenThePageIsCreatedAgain() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        // Runs any debounced work the page queued while it was being created, before the test
        // makes its own choices.
        debounce.advanceTimeBy(1, TimeUnit.SECONDS);

        // Position 0 of the brand, model and edition spinners is a placeholder. Position 2 is
        // therefore the second brand, Opel, which has idx 1 in the database.
        select(activity, R.id.spinBrand, 2);
        Spinner models = activity.findViewById(R.id.spinModel);
        assertEquals(3, models.getCount());
        assertEquals("Astra", models.getItemAtPosition(1).toString());
        select(activity, R.id.spinModel, 1);
        Spinner editions = activity.findViewById(R.id.spinEditions);
        assertEquals(3, editions.getCount());
        // getView is called for row 0 directly to read the placeholder text the spinner shows.
        assertEquals("Choose edition", ((TextView) editions.getAdapter().getView(0, null, editions)).getText().toString());
        select(activity, R.id.spinEditions, 2);
        select(activity, R.id.spinOptimization, 1);
        ((EditText) activity.findViewById(R.id.edtLicense)).setText("LIC-42");
        ((EditText) activity.findViewById(R.id.edtNumberPlate)).setText("12-AB-34");
        // Advancing the clock by one second fires the debounced saves for the text fields and the
        // selections.
        debounce.advanceTimeBy(1, TimeUnit.SECONDS);

        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals("LIC-42", prefs.getString("license", null));
        assertEquals("12-AB-34", prefs.getString("number_plate", null));
        assertEquals("Sport", prefs.getString("optimization", null));
        assertEquals(1, prefs.getInt("optimization_idx", -1));
        assertEquals("Opel", prefs.getString("brand", null));
        assertEquals("Astra", prefs.getString("model", null));
        assertEquals("1.7 CDTI", prefs.getString("edition", null));
        // The first activity is fully torn down, so the second one reads only what was saved.
        first.pause().stop().destroy();

        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals("LIC-42", ((EditText) again.findViewById(R.id.edtLicense)).getText().toString());
        assertEquals("12-AB-34", ((EditText) again.findViewById(R.id.edtNumberPlate)).getText().toString());
        assertEquals("Sport", selected(again, R.id.spinOptimization));
        assertEquals("Opel", selected(again, R.id.spinBrand).toString());
        assertEquals("Astra", selected(again, R.id.spinModel).toString());
        // The edition spinner holds Edition objects, which have no toString override, so the test
        // compares the name field.
        assertEquals("1.7 CDTI", ((CarDatabase.Edition) selected(again, R.id.spinEditions)).name);

        select(again, R.id.spinBrand, 0);
        // This is checked without advancing the clock: picking the placeholder brand writes an
        // empty string at once.
        assertEquals("", again.getPreferences(Context.MODE_PRIVATE).getString("brand", null));
    }
}
