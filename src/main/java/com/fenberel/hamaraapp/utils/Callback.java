/*
 * Declares a single method, onDone, which takes no arguments and returns nothing, for callers to
 * implement.
 */
package com.fenberel.hamaraapp.utils;

public interface Callback {
    void onDone();
}
