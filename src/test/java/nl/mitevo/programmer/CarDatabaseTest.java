/*
 * Parses the raw cardb resource bundled with the app and checks one path through the tree: the
 * second brand, its second model, and that model's second edition with every numeric field.
 */
package nl.mitevo.programmer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarDatabaseTest {

    @Test
    public void parsesTheShippedDatabaseWithPositionsAndFigures() throws Exception {
        CarDatabase db = new CarDatabase();
        db.parse(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.cardb));

        assertEquals(3, db.brands.size());
        CarDatabase.Brand opel = db.brands.get(1);
        assertEquals("Opel", opel.name);
        // idx equals the list position, here 1 for the second brand.
        assertEquals(1, opel.idx);
        CarDatabase.Model corsa = opel.models.get(1);
        assertEquals("Corsa", corsa.name);
        assertEquals(1, corsa.idx);
        assertEquals(2, corsa.editions.size());
        CarDatabase.Edition diesel = corsa.editions.get(1);
        assertEquals("1.3 CDTI", diesel.name);
        assertEquals(2006, diesel.Introduction);
        assertEquals(2014, diesel.EndOfProduction);
        assertEquals(1248, diesel.CC);
        assertEquals(75, diesel.Horsepower);
        assertEquals(170, diesel.Torque);
        // The third brand's first model has idx 0, which shows that model positions restart for
        // each brand.
        assertEquals(0, db.brands.get(2).models.get(0).idx);
    }
}
