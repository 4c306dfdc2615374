/*
 * Shows a currency converter and a list of rupee rates, built from a cached home response.
 * onCreateView binds the views and creates the empty currency list. onActivityCreated then either
 * builds the UI straight from the cached "home" entry or requests it; in the second case onResult
 * saves the response before building. setupUi refills the shared currencies list, which backs both
 * spinners and the rate list, and wires listeners that recompute the rate texts and the converted
 * amount. All rates share one base, so any pair converts as the ratio of their two rates.
 */
package com.fenberel.hamaraapp.forex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.api.ApiCallback;
import com.fenberel.hamaraapp.data.api.CachedApiLoader;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;
import com.fenberel.hamaraapp.home.DateUtils;
import com.fenberel.hamaraapp.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForexFragment extends Fragment implements ApiCallback {

    BottomSheetBehavior bottomSheetBehavior;
    TextView rateForwardText;
    TextView rateReverseText;
    TextView resultText;
    TextView disclaimerText;
    TextView updatedText;
    EditText amountInput;
    Spinner fromSpinner;
    Spinner toSpinner;
    ImageView swapButton;
    RecyclerView recyclerView;
    private CardView bottomSheet;
    /**
     * Created once in onCreateView and afterwards only cleared and refilled, because the spinner
     * adapter and the rate list adapter both read this same list object.
     */
    List<Currency> currencies;
    /**
     * Holds the raw home response under the key "home"; whether that key exists decides if
     * onActivityCreated fetches.
     */
    PreferenceStore cache;
    /**
     * Rate of INR in the shared base, set by loadCurrencies; each rate row shows inrRate / rate
     * rupees per unit of its currency.
     */
    Double inrRate;
    CachedApiLoader httpClient;
    /**
     * Decodes a flag image from the app assets and closes the stream even when decoding throws; an
     * IOException reaches the caller, which here only logs it.
     */
    public Bitmap loadFlagBitmap(String assetPath) throws IOException {
        try (InputStream in = getActivity().getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in);
        }
    }
    /**
     * Needs the views bound in onCreateView and a cached "home" entry. When called again from
     * onResult it rebuilds the adapters and listeners against the same list.
     */
    public void setupUi() {
        currencies.clear();
        currencies.addAll(loadCurrencies());
        // One adapter serves both spinners: the open dropdown shows the full toString label, and
        // the closed spinner shows only the code.
        ArrayAdapter<Currency> currencyAdapter = new ArrayAdapter<Currency>(getContext(),
                R.layout.spn_currency1, R.id.country, currencies) {
            @Override
            public View getDropDownView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    convertView = inflater.inflate(R.layout.spn_currency1, parent, false);
                }
                ImageView imageview = (ImageView) convertView.findViewById(R.id.icon);
                // Cleared first, as in the rate list, so a recycled view drops the previous flag.
                imageview.setImageDrawable(null);
                try {
                    imageview.setImageBitmap(loadFlagBitmap(currencies.get(position).flag));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TextView textView = (TextView) convertView.findViewById(R.id.country);
                textView.setText(currencies.get(position).toString());
                return convertView;

            }

            @NonNull
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    convertView = inflater.inflate(R.layout.spn_currency1, parent, false);
                }
                ImageView imageview = (ImageView) convertView.findViewById(R.id.icon);
                // Cleared first, as in the rate list, so a recycled view drops the previous flag.
                imageview.setImageDrawable(null);
                try {
                    imageview.setImageBitmap(loadFlagBitmap(currencies.get(position).flag));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TextView textView = (TextView) convertView.findViewById(R.id.country);
                textView.setText(currencies.get(position).code);
                return convertView;
            }
        };
        AppUtils.log("List size = "+currencies.size());
        fromSpinner.setAdapter(currencyAdapter);
        // Fixed start positions into the list as it stands after sorting by country name.
        fromSpinner.setSelection(103);
        toSpinner.setAdapter(currencyAdapter);
        toSpinner.setSelection(45);

        swapButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // With no currencies there is nothing to swap.
                   if (currencies.isEmpty()) return;
                   // Both positions are read before either spinner is changed, so the second
                   // setSelection still uses the original source position.
                   int fromPosition = fromSpinner.getSelectedItemPosition();
                   int toPosition = toSpinner.getSelectedItemPosition();
                   fromSpinner.setSelection(toPosition);
                   toSpinner.setSelection(fromPosition);
                   convertAmount();
               }
           });

        fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // All rates share one base, so one unit of the source currency is worth toRate /
                // fromRate of the target. With rates 2 and 160, 1 source unit = 80 target units.
                Double currentRate = currencies.get(position).rate;
                Double toRate = currencies.get(toSpinner.getSelectedItemPosition()).rate;
                rateForwardText.setText(currencies.get(position).symbol + " 1  = " +
                        currencies.get(toSpinner.getSelectedItemPosition()).symbol +
                        " " + AppUtils.formatRate(toRate / currentRate));

                // The reverse line swaps the two rates: with source rate 2 and target rate 160,
                // one target unit is worth 2 / 160 = 0.0125 source units.
                currentRate = currencies.get(toSpinner.getSelectedItemPosition()).rate;
                toRate = currencies.get(position).rate;
                rateReverseText.setText(currencies.get(toSpinner.getSelectedItemPosition()).symbol
                        + " 1  =  " +
                        currencies.get(position).symbol +
                        " " + AppUtils.formatRate(toRate / currentRate));
                convertAmount();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Mirror of the source listener: position is now the target, so the first text
                // written is the reverse line and the second is the forward line.
                Double currentRate = currencies.get(position).rate;
                Double toRate = currencies.get(fromSpinner.getSelectedItemPosition()).rate;
                rateReverseText.setText(currencies.get(position).symbol + " 1  = " +
                        currencies.get(fromSpinner.getSelectedItemPosition()).symbol +
                        " " + AppUtils.formatRate(toRate / currentRate));

                currentRate = currencies.get(fromSpinner.getSelectedItemPosition()).rate;
                toRate = currencies.get(position).rate;
                rateForwardText.setText(currencies.get(fromSpinner.getSelectedItemPosition()).symbol
                        + " 1  = " +
                        currencies.get(position).symbol +
                        " " + AppUtils.formatRate(toRate / currentRate));

                convertAmount();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke reconverts, so clearing the field shows the error straight away.
                convertAmount();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Anonymous adapter over the same currencies list; getItemCount reads the list live, so
        // its size always follows the latest refill.
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return currencies.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                RateViewHolder rateHolder = (RateViewHolder) holder;
                rateHolder.currencyText.setText(currencies.get(position).toString());
                Double rate = currencies.get(position).rate;
                // Rupees per unit: with inrRate 160 and a rate of 2, the row reads ₹ 80.0000.
                rateHolder.rateText.setText(String.format("%s %.4f", "₹",
                        inrRate / rate));
                // Cleared before loading so a recycled row does not keep the previous flag when
                // the new one fails to load.
                rateHolder.flagImage.setImageDrawable(null);
                try {
                    rateHolder.flagImage.setImageBitmap(loadFlagBitmap(currencies.get(position).flag));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = getActivity().getLayoutInflater().inflate(R.layout.row_exchangerate, parent, false);
                return new RateViewHolder(row);
            }

        });
        // The no-data view is looked up through the activity, not through this fragment's own
        // view.
        if (recyclerView.getAdapter().getItemCount() == 0) {
            getActivity().findViewById(R.id.nodata).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.nodata).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while the list is empty; otherwise needs a selection in both spinners that
     * indexes into currencies. Logs an analytics event on every call, including keystrokes.
     * Result = amount × to/from, so 100 at rates 2 and 160 shows 8000.00.
     */
    public void convertAmount() {
        // With no currencies there is nothing selected to convert between.
        if (currencies.isEmpty()) return;
        Double fromRate = currencies.get(fromSpinner.getSelectedItemPosition()).rate;
        Double toRate = currencies.get(toSpinner.getSelectedItemPosition()).rate;
        AppUtils.trackEvent("Currency conversion", "convert", "From" + currencies.get(fromSpinner.getSelectedItemPosition()).country + " to " + currencies.get(toSpinner.getSelectedItemPosition()).country);
        String value = amountInput.getText().toString();
        // An empty field marks the input with an error and leaves the previous result text as it
        // was.
        if (!value.isEmpty()) {
            Double amount;
            try {
                amount = Double.valueOf(value);
            } catch (NumberFormatException e) {
                amountInput.setError("Invalid amount");
                return;
            }
            Double result = (toRate / fromRate) * amount;
            AppUtils.log("Result = " + result);

            // The result is shown with the target currency's symbol and two decimals.
            resultText.setText(currencies.get(toSpinner.getSelectedItemPosition()).symbol +
                    " " + String.format("%.2f", result));
        } else {
            amountInput.setError("Invalid amount");
        }

    }

    public List<Currency> loadCurrencies() {
        try {
            List<Currency> list = new ArrayList<>();
            // Reads the forex section of the cached response. If the section is missing, the next
            // line throws, and the catch below turns any failure into an empty list.
            JSONObject forexObj = new JSONObject(cache.getString("home")).optJSONObject("forex");
            disclaimerText.setText("Disclaimer: "+forexObj.optString("disclaimer"));
            updatedText.setText("Last Updated: "+
                    DateUtils.formatDate(Long.parseLong(forexObj.optString("timestamp")) * 1000));
            AppUtils.log("Last updated = "+Long.parseLong(forexObj.optString("timestamp")));
            JSONObject rates = forexObj.optJSONObject("rates");
            JSONArray flags = new JSONArray(readFlagsJson());
            list.addAll(Currency.parseCurrencies(flags, rates));
            // Read from the same rates object after parsing so that every row can express its rate
            // in rupees.
            inrRate = rates.optDouble("INR");


            // Sorted by country name, so spinner positions and list rows follow that order rather
            // than the order of the flags file.
            Collections.sort(list, new Comparator<Currency>() {
                @Override
                public int compare(Currency o1, Currency o2) {
                    return o1.country.compareTo(o2.country);
                }
            });
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public String readFlagsJson() {
        String json = null;
        try {

            InputStream is = getActivity().getAssets().open("flags_name.json");

            // available() is taken as the whole asset length, and a single read is expected to
            // fill the buffer.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with the activity's inflater; the view is not attached here, and the container
        // only supplies layout parameters.
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_forex_list, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_forex);
        bottomSheet = (CardView) v.findViewById(R.id.botton_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        rateForwardText = (TextView) v.findViewById(R.id.forex1);
        rateReverseText = (TextView) v.findViewById(R.id.forex2);
        amountInput = (EditText) v.findViewById(R.id.input1);
        resultText = (TextView) v.findViewById(R.id.result);
        fromSpinner = (Spinner) v.findViewById(R.id.spn1);
        toSpinner = (Spinner) v.findViewById(R.id.spn2);
        swapButton = (ImageView) v.findViewById(R.id.swap);
        disclaimerText = (TextView) v.findViewById(R.id.disclaimer);
        updatedText = (TextView) v.findViewById(R.id.updated);
        // Created here so that onActivityCreated can check for a cached response.
        cache = new PreferenceStore(getActivity());
        currencies = new ArrayList<>();
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tapping the card collapses an expanded sheet; any other state, such as collapsed or
        // dragging, expands it.
        bottomSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        // A cached response skips the network entirely and is not refreshed here.
        if (cache.hasKey("home")) {
            setupUi();
        } else {
            // This fragment is the callback, so the loader reports back through onResult or
            // onError.
            httpClient = new CachedApiLoader(getActivity(), this);
            HashMap<String, String> map = new HashMap<>();
            map.put("action", "home");
            httpClient.load("http://tools.api.example/", map);
        }
    }

    @Override
    public void onResult(String requestUrl, String response) {
        // A response can arrive after the view is gone; in that case it is dropped and not cached.
        if (getView() != null) {
            AppUtils.log(response);
            // Responses of two characters or fewer, such as {}, are neither cached nor shown.
            if (response.length() > 2) {
                cache.saveString("home", response);
                try {
                    setupUi();
                } catch (Exception e) {
                    e.printStackTrace();
                    getView().findViewById(R.id.nodata).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onError(String requestUrl, int code,String message) {
        try {
            // Any exception from showing the toast is caught and ignored.
            AppUtils.showToast(getActivity(), message);
        } catch (Exception e) {
        }
    }

    /**
     * Holds the flag, label and rupee-rate views of one row_exchangerate row, looked up once so
     * binding does not search the row again.
     */
    class RateViewHolder extends RecyclerView.ViewHolder {
        TextView currencyText;
        TextView rateText;
        ImageView flagImage;
        public RateViewHolder(View itemView) {
            super(itemView);
            flagImage = (ImageView) itemView.findViewById(R.id.img);
            currencyText = (TextView) itemView.findViewById(R.id.currency);
            rateText = (TextView) itemView.findViewById(R.id.rate);
        }
    }
}
