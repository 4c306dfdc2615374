// Stand-in for the Facebook SDK's LoginManager: Facebook cannot be reached here, so nobody is
// ever signed in except by a test calling signInForTest.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Empty body here; the SDK's logOut clears the current access token and profile.
     */
    public void logOut() {
    }

    /**
     * Called by LoginButton.registerCallback: the last registered callback is the one a test
     * sign-in answers.
     */
    public void registerCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Test hook: answers the last registered LoginButton callback with onSuccess, on the calling
     * thread. A later GraphRequest.newMeRequest(...).executeAsync() for that result's access
     * token answers with the given profile; with a null profile it answers with a null object, as
     * a failed request would.
     */
    public void signInForTest(JSONObject profile) {
        if (callback == null) {
            throw new IllegalStateException("No LoginButton callback is registered");
        }
        callback.onSuccess(new LoginResult(new AccessToken("test-token", profile)));
    }
}
