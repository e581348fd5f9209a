// Stand-in for Telerik UI for Android (com.telerik.widget.chart.visualization.behaviors.ChartZoomStrategy); not the real library.
package com.telerik.widget.chart.visualization.behaviors;

/**
 * When a zoom gesture is applied. Inert, see {@link ChartPanAndZoomBehavior}.
 */
public enum ChartZoomStrategy {
    IMMEDIATE
}
