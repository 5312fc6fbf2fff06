/*
 * Loads one game's probabilities from a raw JSON resource with "Numbers" and "Extras" objects
 * keyed by two-digit number strings. Lookups return the stored probability, or 0 when the key is
 * absent. The improvement methods compare a number with its two neighbours, wrapping at the game's
 * limits taken from the LottoType, and report whether a neighbour is likelier.
 */
package com.quavotec.lottopicker;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Stats {
    /**
     * Each stays null if its object cannot be read, since the exception is only printed.
     */
    JSONObject numberProbabilities = null;
    JSONObject extraProbabilities = null;
    LottoType lotto;

    public Stats(Context ctx, int jsonResId, LottoType _lotto)  {
        lotto = _lotto;
        readFile(ctx, jsonResId);
    }

    private void readFile(Context ctx, int jsonResId)   {
        String fileData = readRawJsonFile(ctx, jsonResId);
        try {

            // json object
            JSONObject json = new JSONObject(fileData);
            numberProbabilities = json.getJSONObject("Numbers");
            extraProbabilities = json.getJSONObject("Extras");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public double probabilityOfNumber(int number)   {
        return probabilityOf(number, numberProbabilities);
    }

    public double probabilityOfExtraNumber(int extraNumber)   {
        return probabilityOf(extraNumber, extraProbabilities);
    }

    private double probabilityOf(int number, JSONObject probabilities)  {
        // Keys are zero-padded to two digits: 7 becomes "07" and 47 stays "47".
        String numAsStr = String.format("%02d", number);
        double retVal = 0;
        try {
            String value = probabilities.getString(numAsStr);
            retVal = Double.parseDouble(value);
        } catch (JSONException e) {

        }
        return retVal;
    }

    public class NumberImprovement  {
        public double oldProbability;
        public double newProbability;
        /**
         * 0 keeps the number, 1 moves up one, -1 moves down one.
         */
        public int direction;
    }

    public NumberImprovement improvementForNumber(int number) {
        return improvementForNumberWithProbabilities(number, numberProbabilities, false);
    }

    public NumberImprovement improvementForExtraNumber(int extraNumber)    {
        return improvementForNumberWithProbabilities(extraNumber, extraProbabilities, true);
    }

    private NumberImprovement improvementForNumberWithProbabilities(int number, JSONObject probabilities, boolean isExtraNumber)    {
        int totalNumbers;
        if (isExtraNumber)  {
            totalNumbers = lotto.getMaxExtraValue();
        }else   {
            totalNumbers = lotto.getMaxValue();
        }

        NumberImprovement retVal = new NumberImprovement();
        double nProbability = probabilityOf(number, probabilities);
        // Neighbours wrap: with 47 numbers, the lower neighbour of 1 is 47, and the upper
        // neighbour of 47 is 1.
        int ndNumber = number > 1 ? number - 1: totalNumbers;
        double ndProbability = probabilityOf(ndNumber, probabilities);

        int nuNumber = number == totalNumbers ? 1: number + 1;
        double nuProbability = probabilityOf(nuNumber, probabilities);

        retVal.oldProbability = nProbability;
        // Ties favour staying put: a number at least as likely as both neighbours reports
        // direction 0.
        if (nProbability >= ndProbability && nProbability >= nuProbability) {
            // current is the best probability
            retVal.newProbability = nProbability;
            retVal.direction = 0;
        }else   {
            // decide direction
            double maxProbability = Math.max(ndProbability, nuProbability);
            retVal.newProbability = maxProbability;
            // Equal neighbours resolve to -1. For example, current 0.02 with both neighbours at
            // 0.03 gives newProbability 0.03 and direction -1.
            retVal.direction = nuProbability > ndProbability ? 1:-1;
        }

        return retVal;
    }

    /**
     * Returns the whole resource text with a newline after each line, or null if reading fails.
     * The resource is closed either way.
     */
    private static String readRawJsonFile(Context ctx, int RawId) {
        InputStream inputStream = ctx.getResources().openRawResource(RawId);

        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String receiveString = "";
        StringBuilder stringBuilder = new StringBuilder();

        try {
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
                stringBuilder.append('\n');
            }
        } catch (IOException ex) {

            return null;
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException ex) {
            }
        }
        return stringBuilder.toString();
    }
}
