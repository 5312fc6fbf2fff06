/*
 * Keeps small per-user settings in the app's default SharedPreferences: a running count of actions
 * used to space out ads, and one California flag per game. Every public method opens the
 * preferences afresh, so values persist across launches and each caller reads the latest stored
 * value.
 */
package com.quavotec.lottopicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class User {

    private static final String ACTION_COUNT = "actionCount";
    /**
     * An ad is due whenever the count is a multiple of this, such as 4, 8 or 12.
     */
    private static final int AD_FREQUENCY = 4;

    private static final String POWERBALL_CA_KEY = "powerballCA";
    private static final String MEGAMILLIONS_CA_KEY = "megaMillionsCa";

    public static void actionPerformed(Context ctx) {

        // An unset count reads as 0, so the first call stores 1.
        int actionCount = getStoredInt(ACTION_COUNT, ctx);
        actionCount++;
        storeValue(ACTION_COUNT, actionCount, ctx);
    }

    public static boolean needsAd(Context ctx)  {
        int actionCount = getStoredInt(ACTION_COUNT, ctx);
        // A count of 0, as before any action is recorded, also returns true.
        return (actionCount % AD_FREQUENCY) == 0;
    }

    public static void setCaFlagForLotto(LottoType lotto, boolean val, Context ctx)    {
        // Only Megamillions has its own key; any other game, SuperLottoPlus included, shares the
        // Powerball key. The comparison is by reference, which matches because LottoType's
        // constructor is private and the games are shared constants.
        String key = lotto == LottoType.Megamillions ? MEGAMILLIONS_CA_KEY: POWERBALL_CA_KEY;
        storeValue(key, val, ctx);
    }

    public static boolean hasCaFlagForLotto(LottoType lotto, Context ctx)   {
        // Unset flags read as false.
        String key = lotto == LottoType.Megamillions ? MEGAMILLIONS_CA_KEY: POWERBALL_CA_KEY;

        return getStoredBooleanValue(key, ctx);
    }

    //****************************************************************************************************
    //**
    //**       Private Methods
    //**
    //****************************************************************************************************

    private static String getStoredValue(String key , Context ctx)   {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getString(key, null);
    }

    private static int getStoredInt(String key, Context ctx)   {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getInt(key, 0);
    }

    private static boolean getStoredBooleanValue(String key, Context ctx)   {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getBoolean(key, false);
    }

    private static void storeValue(String key, String value, Context ctx)   {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key,value);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    private static void storeValue(String key, int value, Context ctx)   {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private static void storeValue(String key, boolean value, Context ctx)   {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
