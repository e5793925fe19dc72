/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest, which these machines can't have.
 * It carries nothing; only the members the app calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
