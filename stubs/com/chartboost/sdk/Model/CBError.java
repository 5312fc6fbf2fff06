// Stand-in for the Chartboost ad SDK's error type: the one reason the stand-in reports.
package com.chartboost.sdk.Model;

public class CBError {

    public enum CBImpressionError {
        /**
         * The real SDK's CBImpressionError lists many more reasons than this one.
         */
        NO_AD_FOUND
    }
}
