/*
 * Has no width or height, unlike the Mobile Ads AdSize.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads AdSize (play-services-ads is not served here): only the
 * banner size the signature page names.
 */
public class AdSize {

    public static final AdSize BANNER = new AdSize();
}
