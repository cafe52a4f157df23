/*
 * Stays hidden and never loads an ad, unlike the SDK's AdView.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Facebook Audience Network's banner AdView (the ad SDK is not served here): an
 * empty, hidden View that loads and shows no ad.
 */
public class AdView extends View {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setVisibility(GONE);
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
