/*
 * Holds two static lookups: the factors array that AreaConverterFragment pairs by index with
 * R.array.land_units, and the builder for the rashi image map. The factors are kept as decimal
 * strings and parsed with Double.parseDouble at every conversion.
 */
package com.fenberel.hamaraapp.utils;

import com.fenberel.hamaraapp.R;

import java.util.HashMap;

/**
 * Static data for the area converter and the rashi image lookup.
 */
public class LandUnitData
{
    /**
     * Position i holds the factor for the i-th land unit name, read as the amount of that unit in
     * one common base unit, and the converter multiplies by the target factor over the source
     * factor. Several values repeat, so two units with identical factors convert at a ratio of
     * exactly 1. The array is public and not final, so a write from elsewhere changes every later
     * conversion.
     */
    public static String[] factors = new String[]
    {
            "0.149498756",
            "0.000247105",
            "0.01",
            "0.000747494",
            "0.000395369",
            "0.000617763",
            "0.001235527",
            "0.001328878",
            "0.000896993",
            "0.001186106",
            "0.007907372",
            "0.012355269",
            "0.024710538",
            "0.026577557",
            "0.023722117",
            "1",
            "0.024710538",
            "0.059799502",
            "0.024710538",
            "0.158147444",
            "2.989975117",
            "0.000247105",
            "0.004484963",
            "0.009884215",
            "0.0001",
            "0.001976843",
            "0.003737469",
            "0.014949876",
            "0.007907372",
            "0.017939851",
            "0.000247105",
            "0.149498756",
            "0.002471054",
            "0.074749378",
            "0.039536861",
            "0.00000988422",
            "0.004983292",
            "0.039536861",
            "0.000988422",
            "0.355831749",
            "0.024710538",
            "10000",
            "10.76391042",
            "1550.0031",
            "0.000001",
            "1",
            "0.000000386102",
            "1.195990047",
    };

    /**
     * Builds a new map on every call from a rashi's index, "0" to "11" as in R.array.rashi, to
     * its image.
     */
    public static HashMap<String, Integer> rashiImages() {
        // Keys are decimal strings, not ints, so a lookup must use a string such as "7" for index
        // 7. An unknown key gives null from get, and unboxing that null into an int throws.
        HashMap<String, Integer> images = new HashMap<>();
        images.put("0", R.drawable.r0);
        images.put("1", R.drawable.r1);
        images.put("2", R.drawable.r2);
        images.put("3", R.drawable.r3);
        images.put("4", R.drawable.r4);
        images.put("5", R.drawable.r5);
        images.put("6", R.drawable.r6);
        images.put("7", R.drawable.r7);
        images.put("8", R.drawable.r8);
        images.put("9", R.drawable.r9);
        images.put("10", R.drawable.r10);
        images.put("11", R.drawable.r11);
        return images;
    }
}
