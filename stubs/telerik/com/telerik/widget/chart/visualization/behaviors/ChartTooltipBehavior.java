// Stand-in for Telerik UI for Android (com.telerik.widget.chart.visualization.behaviors.ChartTooltipBehavior); not the real library.
package com.telerik.widget.chart.visualization.behaviors;

import android.content.Context;

/**
 * Tooltips on the data points of a chart. Inert: no tooltips are shown.
 */
public class ChartTooltipBehavior extends ChartBehavior {

    public ChartTooltipBehavior(Context context) {
    }
}
