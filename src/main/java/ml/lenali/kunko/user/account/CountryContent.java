/*
 * Builds the country list from strings of the form "code,zip" and keeps it in two static
 * collections: a list in input order and a map keyed by lowercase zip. createContent clears both
 * before refilling them, so each call replaces the previous content. The list object itself is
 * never replaced, so anything holding ITEMS sees the new content.
 */
package ml.lenali.kunko.user.account;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the list of countries shown by the country selection screen.
 */
public class CountryContent {

    private static final int COUNT = 25;

    /**
     * An array of country items.
     */
    public static final List<Country> ITEMS = new ArrayList<>();

    /**
     * A map of country items, by zip.
     */
    public static final Map<String, Country> ITEM_MAP = new HashMap<>();

    private static void addItem(Country item) {
        ITEMS.add(item);
        // A duplicate zip adds a second list entry but overwrites the map entry, so the map can
        // hold fewer items than the list.
        ITEM_MAP.put(item.zip, item);
    }

    public static void createContent(Context context, String[] countries) {
        ITEMS.clear();
        ITEM_MAP.clear();

        for (String country: countries) {
            addItem(createDummyItem(context, country.split(",")));
        }
    }

    private static Country createDummyItem(Context context, String[] items) {
        // Only the first two comma-separated fields are read; a line with fewer fields throws, and
        // a non-numeric first field makes parseInt throw.
        String zip = items[1].trim().toLowerCase(Locale.ROOT);
        // Example: the entry "1, FR" gives zip "fr" and that country's display name in the
        // device's default locale.
        String name = new Locale("", zip).getDisplayCountry().trim();

        // The flag drawable is looked up using the zip as its resource name; getIdentifier returns
        // 0 when no such drawable exists.
        int drawableResId = context.getResources().getIdentifier("drawable/" + zip,
                "drawable", context.getPackageName());

        return new Country(Integer.parseInt(items[0]), zip, name, drawableResId);
    }

    /**
     * A country item representing an individual country.
     */
    public static class Country {

        public final int code;
        public final String zip;
        public final String name;
        public final int flag;

        public Country(int code, String zip, String name) {
            this.code = code;
            this.zip = zip;
            this.name = name;
            // -1 marks a country built without a flag resource.
            this.flag = -1;
        }

        public Country(int code, String zip, String name, int resId) {
            this.code = code;
            this.zip = zip;
            this.name = name;
            this.flag = resId;
        }

        @Override
        public String toString() { return name; }
    }
}
