/*
 * Stand-in for the chart library's DashAnimation class
 * (written here because no served version of the library has the API that HeartrateFragment calls).
 * The chart is shown at once; this only marks which animation was requested.
 */
package com.db.chart.view.animation.style;

public class DashAnimation {

    public DashAnimation() {
    }
}
