/*
 * Builds currency entries by joining a JSON array of country descriptors with a JSON object that
 * maps currency codes to rates. parseCurrencies first copies every rate into a map. It then walks
 * the descriptors in order and makes one Currency for each descriptor whose code has a rate, so
 * descriptors without a rate are dropped. toString gives the label shown for a currency.
 */
package com.fenberel.hamaraapp.forex;

import com.fenberel.hamaraapp.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Currency {
    public String country;
    public String flag;
    public String symbol;
    public String code;
    public String currency;
    public Double rate;

    public Currency(JSONObject json, Double rate) {
        AppUtils.log(json+" "+rate);
        country = json.optString("country");
        flag = json.optString("flag");
        symbol = json.optString("symbol");
        code = json.optString("code");
        currency = json.optString("currency");

        this.rate = rate;
    }

    public static List<Currency> parseCurrencies(JSONArray flags, JSONObject rateJson) {
        List<Currency> currencies = new ArrayList<>();
        try {

            Map<String, Double> rates = new HashMap<>();
            Iterator<String> keys = rateJson.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                AppUtils.log("Current key = " + key);
                // optDouble gives NaN for a value that is not numeric, so such a code is still
                // stored and its descriptor is still kept.
                rates.put(key, rateJson.optDouble(key));
            }

            // Only currencies that have a known rate are kept
            for (int i = 0; i < flags.length(); i++) {


                JSONObject flag = flags.optJSONObject(i);
                if (rates.get(flag.optString("code")) != null) {
                    currencies.add(new Currency(flag, rates.get(flag.optString("code"))));
                }
            }
        }catch (Exception e){
            // Any exception stops parsing, and the currencies built up to that point are still
            // returned.
            e.printStackTrace();
        }

        return currencies;
    }

    @Override
    public String toString() {
        return country + " [" + currency + "(" + symbol + ")]";
    }
}
