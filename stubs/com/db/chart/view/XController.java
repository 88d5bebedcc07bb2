/*
 * Stand-in for the chart library's XController class
 * (written here because no served version of the library has the API that HeartrateFragment calls).
 */
package com.db.chart.view;

public class XController {

    public enum LabelPosition {
        OUTSIDE
    }
}
