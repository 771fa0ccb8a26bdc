/*
 * Checks the Burn page's preparation checklist and the Program run, using a MainActivity whose
 * preferences hold a complete set of choices. Each preference change is followed by showBurnPage,
 * so the page takes up the new values. The Program tests then poll with eventually, which idles
 * the main looper between short sleeps, until the run posts its log lines and enables the button
 * again. The licence check reaches a database at the URL in the licensedb.url system property, and
 * one test points that URL at a socket that never answers.
 */
package nl.mitevo.programmer.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.mitevo.programmer.IconLevel;
import nl.mitevo.programmer.MainActivity;
import nl.mitevo.programmer.R;
import nl.mitevo.programmer.ui.StatusItem;
import nl.mitevo.programmer.ui.StatusItemListAdapter;

@RunWith(RobolectricTestRunner.class)
public class BurnFragmentTest {
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void fillAllPreferences() {
        BluetoothAdapter.getDefaultAdapter().enable();
        activity = Robolectric.setupActivity(MainActivity.class);
        prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // commit() writes at once, so the values are in place before any page reads them.
        prefs.edit().putString("bt_dev_addr", "AA:BB:CC:DD:EE:01").putString("license", "LIC-42")
                .putString("optimization", "Sport").putInt("optimization_idx", 1).putString("brand", "Opel")
                .putString("model", "Astra").putString("edition", "1.7 CDTI").putString("number_plate", "12-AB-34")
                .commit();
    }

    private void showBurnPage() {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Stepping to page 0 first means each call ends by switching onto the Burn page, even when
        // that page is already showing.
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<StatusItem> items(int list) {
        return ((StatusItemListAdapter) ((ListView) activity.findViewById(list)).getAdapter()).items;
    }

    private boolean programEnabled() {
        return activity.findViewById(R.id.btnProgram).isEnabled();
    }

    private String checked(String header) {
        for (StatusItem item : items(R.id.lvPreparations))
            if (item.header.equals(header)) return item.level + ": " + item.subtext;
        return null;
    }

    private boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // Makes up to 300 tries 50 ms apart, about 15 seconds, and idles the main looper before
        // each check so posted UI updates land.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private boolean logged(String text) throws InterruptedException {
        return eventually(() -> items(R.id.lvProgress).stream().anyMatch(item -> item.subtext.startsWith(text)));
    }

    @Test
    public void programChecksTheLicenceInTheDatabase() throws Exception {
        showBurnPage();
        List<StatusItem> checklist = items(R.id.lvPreparations);
        assertEquals(3, checklist.size());
        assertEquals("Bluetooth", checklist.get(0).header);
        assertEquals("License", checklist.get(1).header);
        assertEquals("Parameters", checklist.get(2).header);
        for (StatusItem item : checklist) assertEquals(IconLevel.Success, item.level);
        assertTrue(programEnabled());

        activity.findViewById(R.id.btnProgram).performClick();
        // The button is disabled as soon as the click is handled, before any result arrives.
        assertFalse(programEnabled());
        // For these preferences the run logs an expired licence, then enables the button again.
        assertTrue(logged("License key has expired"));
        assertTrue(eventually(this::programEnabled));
    }

    @Test
    public void programStaysDisabledUntilTheRunEnds() throws Exception {
        String url = System.getProperty("licensedb.url");
        // Port 0 picks a free port. Nothing reads from or answers on this socket, so the run stays
        // busy until the socket is closed.
        ServerSocket silent = new ServerSocket(0);
        System.setProperty("licensedb.url", "jdbc:postgresql://localhost:" + silent.getLocalPort() + "/licensedb");
        try {
            showBurnPage();
            activity.findViewById(R.id.btnProgram).performClick();
            // Leaving the page and coming back during the run must not enable Program again.
            showBurnPage();
            assertFalse(programEnabled());
            // Closing the socket ends the stalled check with an error. The run still finishes,
            // enables Program again and shows 100%.
            silent.close();
            assertTrue(logged("External error on license check"));
            assertTrue(eventually(this::programEnabled));
            assertEquals("100%", ((TextView) activity.findViewById(R.id.progress_text)).getText().toString());
        } finally {
            silent.close();
            // Restores the URL so that later tests reach the usual database.
            System.setProperty("licensedb.url", url);
        }
    }

    @Test
    public void checklistReportsEachMissingItem() {
        // The checks below build on each other: each edit changes the state left by the one
        // before.
        prefs.edit().putString("model", "").putString("edition", "").commit();
        showBurnPage();
        // With the model empty, the message names the selected brand.
        assertEquals("Error: No model Opel selected", checked("Parameters"));
        assertFalse(programEnabled());

        prefs.edit().putString("brand", "").commit();
        showBurnPage();
        assertEquals("Error: No brand selected", checked("Parameters"));

        prefs.edit().putString("brand", "Opel").putString("model", "Astra").putString("edition", "1.7 CDTI").remove("number_plate").commit();
        showBurnPage();
        assertEquals("Warn: No number plate entered", checked("Parameters"));
        // A warning alone keeps Program disabled.
        assertFalse(programEnabled());

        prefs.edit().putString("number_plate", "12-AB-34").putString("license", "").remove("bt_dev_addr").commit();
        showBurnPage();
        assertEquals("Error: License details not filled out", checked("License"));
        assertEquals("Error: No bluetooth device selected", checked("Bluetooth"));
        // With the parameters complete, the summary joins the optimisation, brand, model and
        // edition.
        assertEquals("Success: Will program mitevo for Sport, tuned for Opel Astra 1.7 CDTI.", checked("Parameters"));
        assertFalse(programEnabled());

        prefs.edit().putString("license", "LIC-42").putString("bt_dev_addr", "AA:BB:CC:DD:EE:01").commit();
        // The device address is set again, so only the disabled radio fails the Bluetooth check.
        BluetoothAdapter.getDefaultAdapter().disable();
        showBurnPage();
        assertEquals("Error: No bluetooth is not enabled", checked("Bluetooth"));
        assertFalse(programEnabled());
    }
}
