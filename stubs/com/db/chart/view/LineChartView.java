/*
 * Stand-in for the chart library's LineChartView class
 * (written here because no served version of the library has the API that HeartrateFragment calls).
 */
package com.db.chart.view;

import android.content.Context;
import android.util.AttributeSet;

public class LineChartView extends ChartView {

    public LineChartView(Context context) {
        super(context);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
