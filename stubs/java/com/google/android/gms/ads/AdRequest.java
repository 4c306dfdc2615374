// Stand-in for Google Mobile Ads' AdRequest: ads cannot be fetched here, so a request carries
// nothing.
package com.google.android.gms.ads;

/**
 * Builder offers only build; the SDK's builder also takes keywords and other request settings.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
