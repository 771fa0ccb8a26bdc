/*
 * Reads the car database XML into a three-level tree of brands, models and editions. parse() walks
 * the pull parser's events and acts only on start tags. A brand starts a new entry in the result,
 * a model is added to the brand seen last, and an edition to the model seen last, so placement
 * follows document order, not XML nesting. Each brand and model records its list position as idx
 * when it is added. The finished list is published to brands only after the whole stream has been
 * read.
 */
package nl.mitevo.programmer;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The car database of raw/cardb: brands, their models and the editions of each model. An idx is
 * the item's position in its parent's list.
 */
public class CarDatabase {
    /**
     * Null until parse() has read the database.
     */
    public ArrayList<Brand> brands;

    public void parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the encoding from the stream itself.
        parser.setInput(in, null);
        ArrayList<Brand> result = new ArrayList<>();
        Brand brand = null;
        Model model = null;
        for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
            if (ev != XmlPullParser.START_TAG) continue;
            String name = parser.getAttributeValue(null, "name");
            switch (parser.getName()) {
                case "brand":
                    // idx is the list size before the add, so the third brand gets idx 2.
                    brand = new Brand(name, result.size());
                    result.add(brand);
                    break;
                case "model":
                    // Attaches to the most recent brand, so a brand element must come before the
                    // first model. Model idx restarts at 0 for each brand because it counts that
                    // brand's list.
                    model = new Model(name, brand.models.size());
                    brand.models.add(model);
                    break;
                case "edition":
                    Edition ed = new Edition();
                    ed.name = name;
                    // All five numeric attributes are required: a missing one passes null to
                    // parseInt, which throws NumberFormatException and ends the parse.
                    ed.Introduction = Integer.parseInt(parser.getAttributeValue(null, "introduction"));
                    ed.EndOfProduction = Integer.parseInt(parser.getAttributeValue(null, "endofproduction"));
                    ed.CC = Integer.parseInt(parser.getAttributeValue(null, "cc"));
                    ed.Horsepower = Integer.parseInt(parser.getAttributeValue(null, "horsepower"));
                    ed.Torque = Integer.parseInt(parser.getAttributeValue(null, "torque"));
                    model.editions.add(ed);
                    break;
            }
        }
        in.close();
        // Assigned last, so a parse that throws leaves the previous value, or null, in brands.
        brands = result;
    }

    public static class Brand {
        public String name;
        public int idx;
        public ArrayList<Model> models = new ArrayList<>();

        public Brand(String name, int idx) {
            this.name = name;
            this.idx = idx;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class Model {
        public String name;
        public int idx;
        public ArrayList<Edition> editions = new ArrayList<>();

        public Model(String name, int idx) {
            this.name = name;
            this.idx = idx;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class Edition {
        public String name;
        public int Introduction;
        public int EndOfProduction;
        public int CC;
        public int Horsepower;
        public int Torque;
    }
}
