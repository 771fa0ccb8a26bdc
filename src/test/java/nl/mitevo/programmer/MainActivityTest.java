/*
 * Starts MainActivity and checks the pager: three titled pages, Parameters shown first, and each
 * later page inflating its own views when selected.
 */
package nl.mitevo.programmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.mitevo.programmer.layout.ParametersFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsThreePagesParametersFirst() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Parameters", pager.getAdapter().getPageTitle(0));
        assertEquals("Bluetooth", pager.getAdapter().getPageTitle(1));
        assertEquals("Burn", pager.getAdapter().getPageTitle(2));
        assertEquals(0, pager.getCurrentItem());
        // At start the only fragment is at index 0 of the fragment manager, and it must be the
        // Parameters page.
        assertEquals(ParametersFragment.class, activity.getSupportFragmentManager().getFragments().get(0).getClass());
        for (int page = 1; page < 3; page++) {
            // Switching without animation brings the page and its views in at once. Each page is
            // then identified by a view only it contains: the device list or the Program button.
            pager.setCurrentItem(page, false);
            assertNotNull(activity.findViewById(page == 1 ? R.id.lvDevices : R.id.btnProgram));
        }
    }
}
