// Stand-in for the Facebook SDK's FacebookSdk: there is nothing to set up, as Facebook cannot be
// reached here.
package com.facebook;

import android.content.Context;

/**
 * sdkInitialize has an empty body here, whereas the SDK's sets the SDK up for the given context.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
