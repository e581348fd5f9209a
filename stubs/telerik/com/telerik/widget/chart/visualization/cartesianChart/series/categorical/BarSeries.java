// Stand-in for Telerik UI for Android (com.telerik.widget.chart.visualization.cartesianChart.series.categorical.BarSeries); not the real library.
package com.telerik.widget.chart.visualization.cartesianChart.series.categorical;

/**
 * Draws a bar from zero to each value, filled with the fill colour of its "Bar" palette entry.
 */
public class BarSeries extends CategoricalSeries {

    private float strokeWidth;

    /** Kept but not drawn: bars have no outline. */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
