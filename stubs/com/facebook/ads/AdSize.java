/*
 * Has no width or height, unlike the Audience Network AdSize.
 */
package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdSize (the ad SDK is not served here): only the
 * banner size the settings pages name.
 */
public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
