// Stand-in for Telerik UI for Android (com.telerik.widget.chart.engine.axes.common.AxisLabelFitMode); not the real library.
package com.telerik.widget.chart.engine.axes.common;

/**
 * How axis labels are drawn: split into lines at spaces, or rotated by 45 degrees.
 */
public enum AxisLabelFitMode {
    MULTI_LINE,
    ROTATE
}
