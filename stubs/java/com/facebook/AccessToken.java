// Stand-in for the Facebook SDK's AccessToken. Only a test makes one (through
// LoginManager.signInForTest); it carries the profile that a "me" request answers with.
package com.facebook;

import org.json.JSONObject;

/**
 * Holds only a token string and a test profile; the SDK's AccessToken also carries an application
 * id, user id, permissions and expiry.
 */
public class AccessToken {
    private final String token;
    final JSONObject profile;

    /**
     * @param profile what GraphRequest.newMeRequest answers with for this token; null makes the
     *                request fail.
     */
    public AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }
}
