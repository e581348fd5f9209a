// Stand-in for Telerik UI for Android (com.telerik.widget.chart.visualization.cartesianChart.series.CartesianSeries); not the real library.
package com.telerik.widget.chart.visualization.cartesianChart.series;

import com.telerik.android.common.ObservableCollection;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;

/**
 * A series of a cartesian chart: its data items and whether it is drawn. When the data is an
 * {@link ObservableCollection}, changes to it redraw the chart that shows the series.
 */
public abstract class CartesianSeries {

    private RadCartesianChartView chart;
    private Iterable<?> data;
    private boolean visible = true;
    private String legendTitle;
    private boolean showLabels;

    private final ObservableCollection.ChangeListener dataListener = new ObservableCollection.ChangeListener() {
        @Override
        public void onCollectionChanged() {
            redraw();
        }
    };

    public Iterable<?> getData() {
        return data;
    }

    public void setData(Iterable<?> data) {
        if (this.data instanceof ObservableCollection) {
            ((ObservableCollection<?>) this.data).removeChangeListener(dataListener);
        }
        this.data = data;
        if (data instanceof ObservableCollection) {
            ((ObservableCollection<?>) data).addChangeListener(dataListener);
        }
        redraw();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw();
    }

    /** Kept but not drawn: the chart has no legend. */
    public void setLegendTitle(String legendTitle) {
        this.legendTitle = legendTitle;
    }

    /** Kept but not drawn: the chart draws no point labels. */
    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    /** Called by the chart this series is added to. */
    public void setChart(RadCartesianChartView chart) {
        this.chart = chart;
    }

    private void redraw() {
        if (chart != null) {
            chart.invalidate();
        }
    }
}
