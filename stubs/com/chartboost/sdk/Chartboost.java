// Stand-in for the Chartboost ad SDK: no ad network is reached here. It logs each call, never
// loads an interstitial (showInterstitial reports the failure to the delegate) and so never has
// one on screen.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

public class Chartboost {

    private static final String TAG = "Chartboost";

    private static ChartboostDelegate delegate;

    public static void startWithAppId(Context context, String appId, String appSignature) {
        Log.i(TAG, "startWithAppId " + appId);
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void cacheInterstitial(String location) {
        Log.i(TAG, "cacheInterstitial " + location);
    }

    public static void showInterstitial(String location) {
        Log.i(TAG, "showInterstitial " + location);
        if (delegate != null) {
            delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
        }
    }

    /** True when an interstitial was on screen and is closed; the stand-in never shows one. */
    public static boolean onBackPressed() {
        return false;
    }

    /**
     * These lifecycle hooks are empty here, unlike the real SDK, which uses them to manage its ad
     * views for the activity.
     */
    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
