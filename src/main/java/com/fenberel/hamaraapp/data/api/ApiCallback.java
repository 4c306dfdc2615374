/*
 * Receives the outcome of an API request, tagged with the request's action.
 */
package com.fenberel.hamaraapp.data.api;

public interface ApiCallback {
    void onResult(String action, String result);
    void onError(String action, int errorCode, String errorMessage);
}
