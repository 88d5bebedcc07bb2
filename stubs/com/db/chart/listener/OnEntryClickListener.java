/*
 * Stand-in for the chart library's OnEntryClickListener interface
 * (written here because no served version of the library has the API that HeartrateFragment calls).
 */
package com.db.chart.listener;

import android.graphics.Rect;

public interface OnEntryClickListener {

    /** Called when a dot is tapped; rect is the dot's bounds in the chart view's coordinates. */
    void onClick(int setIndex, int entryIndex, Rect rect);
}
