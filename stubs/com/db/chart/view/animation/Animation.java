/*
 * Stand-in for the chart library's Animation class
 * (written here because no served version of the library has the API that HeartrateFragment calls).
 * The settings are kept, but the chart is shown at once.
 */
package com.db.chart.view.animation;

import com.db.chart.view.animation.easing.linear.LinearEase;

public class Animation {

    private int duration;
    private LinearEase easing;

    public Animation() {
    }

    public Animation setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public Animation setEasing(LinearEase easing) {
        this.easing = easing;
        return this;
    }
}
