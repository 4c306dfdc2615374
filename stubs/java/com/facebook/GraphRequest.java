// Stand-in for the Facebook SDK's GraphRequest: the Graph API cannot be reached here. A "me"
// request answers with the profile held by its access token (which only a test hands in), or
// fails with a null object when there is none.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Stored but never read, so a fields parameter does not trim the profile handed back; the SDK
     * sends these parameters with the request.
     */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers the callback at once, on the calling thread.
     */
    public void executeAsync() {
        if (callback == null) {
            return;
        }
        JSONObject profile = accessToken == null ? null : accessToken.profile;
        if (profile == null) {
            callback.onCompleted(null, new GraphResponse(new FacebookException("The Graph API is not available here")));
        } else {
            callback.onCompleted(profile, new GraphResponse(null));
        }
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
