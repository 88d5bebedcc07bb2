/*
 * Stand-in for the chart library's LinearEase class
 * (written here because no served version of the library has the API that HeartrateFragment calls).
 */
package com.db.chart.view.animation.easing.linear;

public class LinearEase {

    public LinearEase() {
    }
}
