/*
 * Stand-in for the chart library's YController class
 * (written here because no served version of the library has the API that HeartrateFragment calls).
 */
package com.db.chart.view;

public class YController {

    public enum LabelPosition {
        OUTSIDE
    }
}
