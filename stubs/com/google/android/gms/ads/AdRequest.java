package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads AdRequest (play-services-ads is not served here): an empty
 * request, built by its Builder.
 */
public class AdRequest {

    /**
     * Offers only build(), none of the library's builder setters.
     */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
