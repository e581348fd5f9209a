// Stand-in for Telerik UI for Android (com.telerik.widget.chart.visualization.behaviors.ChartPanAndZoomBehavior); not the real library.
package com.telerik.widget.chart.visualization.behaviors;

/**
 * Pan and zoom settings of a chart. Inert: the chart neither pans nor zooms.
 */
public class ChartPanAndZoomBehavior extends ChartBehavior {

    private int panMode;
    private int zoomMode;
    private ChartZoomStrategy zoomStrategy;

    public void setPanMode(int panMode) {
        this.panMode = panMode;
    }

    public void setZoomMode(int zoomMode) {
        this.zoomMode = zoomMode;
    }

    public void setZoomStrategy(ChartZoomStrategy zoomStrategy) {
        this.zoomStrategy = zoomStrategy;
    }
}
