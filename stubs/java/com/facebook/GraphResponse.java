// Stand-in for the Facebook SDK's GraphResponse: what came back from a GraphRequest.
package com.facebook;

/**
 * Exposes its error only through toString; the SDK's response also offers getError and the
 * returned JSON.
 */
public class GraphResponse {
    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return error == null ? "GraphResponse{ok}" : "GraphResponse{error: " + error.getMessage() + "}";
    }
}
