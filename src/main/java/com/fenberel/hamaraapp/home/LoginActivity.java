/*
 * Signs the user in with Facebook, then fetches the profile, stores it and moves to the main
 * screen. onCreate wires the login button to a callback manager. onActivityResult forwards the
 * Facebook login screen's result to that manager, which then calls onSuccess. onSuccess starts a
 * Graph "me" request for the listed profile fields. When that request completes, it saves the
 * profile JSON and the logged-in flag, starts MainActivity and finishes this screen.
 */
package com.fenberel.hamaraapp.home;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;

import java.util.Arrays;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    LoginButton loginButton;
    CallbackManager callbackManager;
    PreferenceStore prefs;
    String userDataJson;
    String userId;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The login result arrives here, so without this forwarding the Facebook callback
        // registered in onCreate never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        FacebookSdk.sdkInitialize(this);

        prefs = new PreferenceStore(this);
        // Shown while the profile request runs and dismissed when it completes, whether or not a
        // profile came back.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait..");

        loginButton = (LoginButton) findViewById(R.id.login_button);
        callbackManager = CallbackManager.Factory.create();
        // Read permissions asked for at login; fields such as email in the profile request below
        // depend on them.
        loginButton.setReadPermissions(Arrays.asList("email", "user_photos", "public_profile"));
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                progressDialog.show();
                loginResult.getAccessToken().getToken();

                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        progressDialog.dismiss();
                        // A failed request answers with no object: the user stays here and is told.
                        if (object == null) {
                            Toast.makeText(LoginActivity.this, "Login failed, please try again", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        userDataJson = object.toString();
                        // The profile is saved before the logged-in flag, so the flag is set only
                        // once a profile has been received.
                        prefs.saveString("fbdata", userDataJson);
                        userId = object.optString("id");
                        prefs.saveBoolean("isLoggedIn", true);
                        // finish() removes this screen, so pressing Back from the main screen does
                        // not return to login.
                        startActivity(new Intent(LoginActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    }
                });

                Bundle parameters = new Bundle();
                // picture.width(300) asks for the profile picture at about 300 pixels wide.
                parameters.putString("fields", "id, first_name, last_name, email,gender, birthday, age_range, link, picture.width(300), locale, updated_time, verified");
                request.setParameters(parameters);
                // Runs asynchronously: onSuccess returns at once, and onCompleted runs when the
                // reply arrives.
                request.executeAsync();

            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });
    }
}
