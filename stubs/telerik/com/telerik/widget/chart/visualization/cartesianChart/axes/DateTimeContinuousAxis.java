// Stand-in for Telerik UI for Android (com.telerik.widget.chart.visualization.cartesianChart.axes.DateTimeContinuousAxis); not the real library.
package com.telerik.widget.chart.visualization.cartesianChart.axes;

import com.telerik.widget.chart.engine.axes.common.AxisLabelFitMode;
import com.telerik.widget.chart.engine.axes.common.TimeInterval;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Time axis of a chart. Its range is the set minimum and maximum or, while they are not set, the
 * times of the data; it has a label every major step.
 */
public class DateTimeContinuousAxis {

    private TimeInterval majorStepUnit = TimeInterval.SECOND;
    private double majorStep = 1;
    private DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    private AxisLabelFitMode labelFitMode = AxisLabelFitMode.MULTI_LINE;
    private Calendar minimum;
    private Calendar maximum;

    public void setMajorStepUnit(TimeInterval majorStepUnit) {
        this.majorStepUnit = majorStepUnit;
    }

    public void setMajorStep(double majorStep) {
        this.majorStep = majorStep;
    }

    /** The major step in milliseconds. */
    public long getMajorStepMillis() {
        long unit;
        // In this stub any unit other than day, hour or minute counts as seconds, unlike Telerik,
        // which steps by the unit set.
        switch (majorStepUnit) {
            case DAY:
                unit = 24 * 60 * 60 * 1000L;
                break;
            case HOUR:
                unit = 60 * 60 * 1000L;
                break;
            case MINUTE:
                unit = 60 * 1000L;
                break;
            default:
                unit = 1000L;
                break;
        }
        return Math.max(1, Math.round(majorStep * unit));
    }

    public DateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(DateFormat dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public AxisLabelFitMode getLabelFitMode() {
        return labelFitMode;
    }

    public void setLabelFitMode(AxisLabelFitMode labelFitMode) {
        this.labelFitMode = labelFitMode;
    }

    public Calendar getMinimum() {
        return minimum;
    }

    public void setMinimum(Calendar minimum) {
        this.minimum = minimum;
    }

    public Calendar getMaximum() {
        return maximum;
    }

    public void setMaximum(Calendar maximum) {
        this.maximum = maximum;
    }
}
