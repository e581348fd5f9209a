// Stand-in for Telerik UI for Android (com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis); not the real library.
package com.telerik.widget.chart.visualization.cartesianChart.axes;

/**
 * Value axis of a chart. Its range follows the values shown.
 */
public class LinearAxis {
}
