// Stand-in for Telerik UI for Android (com.telerik.widget.chart.visualization.cartesianChart.series.categorical.LineSeries); not the real library.
package com.telerik.widget.chart.visualization.cartesianChart.series.categorical;

/**
 * Draws its points joined by a line in the stroke colour of its "Line" palette entry.
 */
public class LineSeries extends CategoricalSeries {

    private float strokeThickness = 3;

    public float getStrokeThickness() {
        return strokeThickness;
    }

    public void setStrokeThickness(float strokeThickness) {
        this.strokeThickness = strokeThickness;
    }
}
