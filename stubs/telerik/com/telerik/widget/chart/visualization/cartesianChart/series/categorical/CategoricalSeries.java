// Stand-in for Telerik UI for Android (com.telerik.widget.chart.visualization.cartesianChart.series.categorical.CategoricalSeries); not the real library.
package com.telerik.widget.chart.visualization.cartesianChart.series.categorical;

import com.telerik.widget.chart.engine.databinding.PropertyNameDataPointBinding;
import com.telerik.widget.chart.visualization.cartesianChart.series.CartesianSeries;

/**
 * A series whose data items each give a category (the time, on the horizontal axis) and a value
 * (on the vertical axis), read through bindings.
 */
public abstract class CategoricalSeries extends CartesianSeries {

    private PropertyNameDataPointBinding categoryBinding;
    private PropertyNameDataPointBinding valueBinding;

    public PropertyNameDataPointBinding getCategoryBinding() {
        return categoryBinding;
    }

    public void setCategoryBinding(PropertyNameDataPointBinding categoryBinding) {
        this.categoryBinding = categoryBinding;
    }

    public PropertyNameDataPointBinding getValueBinding() {
        return valueBinding;
    }

    public void setValueBinding(PropertyNameDataPointBinding valueBinding) {
        this.valueBinding = valueBinding;
    }
}
