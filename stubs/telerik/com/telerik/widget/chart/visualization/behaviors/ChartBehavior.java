// Stand-in for Telerik UI for Android (com.telerik.widget.chart.visualization.behaviors.ChartBehavior); not the real library.
package com.telerik.widget.chart.visualization.behaviors;

/**
 * An interaction added to a chart's behaviors. In this stand-in the behaviors do nothing.
 */
public abstract class ChartBehavior {
}
