/*
 * Stand-in for the chart library's Tools class
 * (written here because no served version of the library has the API that HeartrateFragment calls).
 */
package com.db.chart;

import android.content.res.Resources;

public final class Tools {

    private Tools() {
    }

    /** Converts density-independent pixels to pixels using the system display density. */
    public static float fromDpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
