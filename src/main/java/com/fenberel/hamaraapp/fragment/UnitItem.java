/*
 * Pairs a unit name with its factor, both as text; toString joins them as "name = factor", so "A"
 * and "2" give "A = 2".
 */
package com.fenberel.hamaraapp.fragment;

/**
 * One area unit: its name from R.array.land_units and its factor from LandUnitData, kept as text.
 */
public class UnitItem {
    public String name;
    public String factor;

    public UnitItem(String name, String factor) {
        this.name = name;
        this.factor = factor;
    }

    @Override
    public String toString() {
        return name + " = " + factor;
    }
}
