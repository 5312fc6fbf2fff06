/*
 * Describes the three supported games as fixed instances, each holding the highest main number,
 * the highest extra number and an internal id. The id alone decides which logo drawable and which
 * raw stats resource a game uses. getStats hands the instance itself to Stats, so probability
 * lookups can wrap around at that game's limits.
 */
package com.quavotec.lottopicker;

import android.content.Context;

public class LottoType {

    /**
     * Arguments are the main-number maximum, the extra-number maximum, then the id that the
     * switches below test.
     */
    public static final LottoType SuperLottoPlus = new LottoType(47, 27, 0);
    public static final LottoType Megamillions = new LottoType(75, 15, 1);
    public static LottoType Powerball = new LottoType(69, 26, 2);

    /**
     * Only 0, 1 or 2 for the shown instances; both switches key on it.
     */
    private int lottoId;
    private int maxValue;
    private int maxExtraValue;

    private LottoType(int maxVal, int maxExtraVal, int lottoTypeId) {
        maxValue = maxVal;
        maxExtraValue = maxExtraVal;
        lottoId = lottoTypeId;
    }

    public int getMaxValue()    {
        return maxValue;
    }

    public int getMaxExtraValue()   {
        return maxExtraValue;
    }

    public int getTitleImageId()    {
        int imageResModId;
        switch (lottoId)    {
            case 0: // Superlottoplus
                imageResModId = R.drawable.superlottoplus_logo;
                break;
            case 1: // Megamillions
                imageResModId = R.drawable.megamillions_logo;
                break;
            case 2: // Powerball
                imageResModId = R.drawable.powerball_logo;
                break;
            // An id outside 0 to 2 yields 0, meaning no drawable.
            default:
                imageResModId = 0;
                break;
        }
        return imageResModId;
    }

    /**
     * Returns null when no stats resource is chosen for the id. Each game reads its own raw JSON
     * resource; for Powerball and Megamillions, isCalifornia picks which of two is read.
     */
    public Stats getStats(Context ctx, boolean isCalifornia)    {
        Stats st = null;
        // Zero doubles as the "no resource" marker tested after the switch.
        int jsonResId = 0;
        switch (lottoId)    {
            case 2: // Powerball
                if (isCalifornia)   {
                    jsonResId = R.raw.powerball_ca_stats;
                }else   {
                    jsonResId = R.raw.powerball_stats;
                }
                break;
            case 0: // Superlottoplus, which has no California flag
                jsonResId = R.raw.superlottoplus_stats;
                break;
            case 1: // Megamillions
                if (isCalifornia)   {
                    jsonResId = R.raw.megamillions_ca_stats;
                }else   {
                    jsonResId = R.raw.megamillions_stats;
                }
                break;
            default:
                break;
        }

        if (jsonResId != 0)   {
            st = new Stats(ctx, jsonResId, this);
        }
        return st;
    }
}
