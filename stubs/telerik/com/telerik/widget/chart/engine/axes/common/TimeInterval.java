// Stand-in for Telerik UI for Android (com.telerik.widget.chart.engine.axes.common.TimeInterval); not the real library.
package com.telerik.widget.chart.engine.axes.common;

/**
 * Unit of the step between the labels of a time axis.
 */
public enum TimeInterval {
    SECOND,
    MINUTE,
    HOUR,
    DAY
}
