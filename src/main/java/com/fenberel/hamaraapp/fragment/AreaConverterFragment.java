/*
 * Converts an area value between two land units chosen in spinners and shows the result as text.
 * onCreateView pairs names from the land_units array with LandUnitData.factors by index and binds
 * the views. onActivityCreated then wires the listeners, so each edit of the number, change of
 * either spinner and press of swap runs convert(). Each factor acts as the amount of that unit in
 * one common base unit, so a value converts by multiplying by the target factor over the source
 * factor.
 */
package com.fenberel.hamaraapp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.fenberel.hamaraapp.utils.AppUtils;
import com.fenberel.hamaraapp.utils.LandUnitData;

import java.util.ArrayList;
import java.util.List;

public class AreaConverterFragment extends Fragment {
    EditText inputField;
    List<UnitItem> units;

    String[] unitNames;

    Spinner fromSpinner;
    Spinner toSpinner;
    TextView resultText;
    ImageView swapButton;
    public AreaConverterFragment() {
        // Required empty public constructor
    }
    /**
     * Reads the input and both spinner positions and writes "value sourceName = result targetName"
     * into resultText. An empty or unparseable input only sets an error on the field and leaves
     * the previous result. Spinner positions index units directly, which lines up because both
     * spinners list R.array.land_units, the same array the names come from.
     */
    public void convert() {
        String inputValueText = inputField.getText().toString();
        if (!inputValueText.isEmpty()) {
            Double inputValueDouble;
            try {
                inputValueDouble = Double.parseDouble(inputValueText);
            } catch (NumberFormatException e) {
                inputField.setError("Invalid number.");
                return;
            }

            int fromIndex = fromSpinner.getSelectedItemPosition();
            int toIndex = toSpinner.getSelectedItemPosition();

            double fromConversion = Double.parseDouble(units.get(fromIndex).factor);
            double toConversion = Double.parseDouble(units.get(toIndex).factor);

            // For example, an input of 2 with source factor "0.01" and target factor "1" gives 2 ×
            // (1 / 0.01) = 200.
            double result = inputValueDouble * (toConversion / fromConversion);
            // The input is printed through Double's toString, so an input of 2 shows as "2.0",
            // while the result goes through AppUtils.formatNumber.
            resultText.setText(inputValueDouble + " " + units.get(fromSpinner.getSelectedItemPosition()).name +
                    " = " + AppUtils.formatNumber(result) + " " + units.get(toSpinner.getSelectedItemPosition()).name);
            AppUtils.trackEvent("Area conversion", "convert",
                    "From " + units.get(fromSpinner.getSelectedItemPosition()).name +" to "+ units.get(toSpinner.getSelectedItemPosition()).name);
        } else {
            inputField.setError("Invalid number.");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, after onCreateView has bound the views; one listener
        // instance serves both spinners.
        AdapterView.OnItemSelectedListener spinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {convert();}

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        };
        toSpinner.setOnItemSelectedListener(spinnerItemSelectedListener);
        fromSpinner.setOnItemSelectedListener(spinnerItemSelectedListener);

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                convert();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Swapping exchanges the two selections and recomputes, so the same input is shown
        // converted in the reverse direction.
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int from = fromSpinner.getSelectedItemPosition();
                int to = toSpinner.getSelectedItemPosition();
                fromSpinner.setSelection(to);
                toSpinner.setSelection(from);
                convert();
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_land_convertor, container, false);

        // units is rebuilt each time the view is created, with one UnitItem per factor taking the
        // name at the same index, so unitNames must have at least as many entries as factors.
        units = new ArrayList<>();
        unitNames = getResources().getStringArray(R.array.land_units);

        for (int i = 0; i < LandUnitData.factors.length; i++) {
            UnitItem unit = new UnitItem(unitNames[i], LandUnitData.factors[i]);
            units.add(unit);
            AppUtils.log(unit.toString());
        }

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.land_units, R.layout.spinner_style);

        swapButton = (ImageView)view.findViewById(R.id.swap);
        inputField = (EditText) view.findViewById(R.id.input);
        fromSpinner = (Spinner) view.findViewById(R.id.spn_input);
        toSpinner = (Spinner) view.findViewById(R.id.spn_output);

        fromSpinner.setAdapter(adapter);
        toSpinner.setAdapter(adapter);
        // The target starts on the second unit, so at start the source and target differ.
        toSpinner.setSelection(1);

        resultText = (TextView) view.findViewById(R.id.result);


        return view;
    }
}
