// Stand-in for Telerik UI for Android (com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView); not the real library.
package com.telerik.widget.chart.visualization.cartesianChart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.telerik.android.common.ObservableCollection;
import com.telerik.widget.chart.engine.axes.common.AxisLabelFitMode;
import com.telerik.widget.chart.visualization.behaviors.ChartBehavior;
import com.telerik.widget.chart.visualization.cartesianChart.axes.DateTimeContinuousAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.CartesianSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.BarSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.CategoricalSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.LineSeries;
import com.telerik.widget.palettes.ChartPalette;
import com.telerik.widget.palettes.PaletteEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Chart of categorical series over time. The horizontal axis spans the time of the data (or the
 * axis' set minimum and maximum), the vertical axis the values shown in that span. Series are
 * drawn in the colours of the palette entry at their position in {@link #getSeries()}; hidden
 * series are left out. Behaviors (pan, zoom, tooltips) are kept but do nothing.
 */
public class RadCartesianChartView extends View {

    private final ObservableCollection<CartesianSeries> series = new ObservableCollection<CartesianSeries>();
    /**
     * Behaviors added here are only stored: nothing in this stub reads them while drawing or
     * handling touch, so pan, zoom and tooltips have no effect, unlike Telerik UI for Android,
     * where they act on the chart.
     */
    private final List<ChartBehavior> behaviors = new ArrayList<ChartBehavior>();
    private ChartPalette palette = new ChartPalette();
    private DateTimeContinuousAxis horizontalAxis;
    private LinearAxis verticalAxis;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    // the ranges and the plot area of the current drawing
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;
    private double stepY;
    private final RectF plot = new RectF();

    public RadCartesianChartView(Context context) {
        this(context, null);
    }

    public RadCartesianChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(12 * density);
        textPaint.setColor(Color.DKGRAY);
        series.addChangeListener(new ObservableCollection.ChangeListener() {
            @Override
            public void onCollectionChanged() {
                for (CartesianSeries s : series) {
                    s.setChart(RadCartesianChartView.this);
                }
                invalidate();
            }
        });
    }

    public List<CartesianSeries> getSeries() {
        return series;
    }

    public List<ChartBehavior> getBehaviors() {
        return behaviors;
    }

    public ChartPalette getPalette() {
        return palette;
    }

    public void setPalette(ChartPalette palette) {
        this.palette = palette;
        invalidate();
    }

    public DateTimeContinuousAxis getHorizontalAxis() {
        return horizontalAxis;
    }

    public void setHorizontalAxis(DateTimeContinuousAxis horizontalAxis) {
        this.horizontalAxis = horizontalAxis;
        invalidate();
    }

    public void setVerticalAxis(LinearAxis verticalAxis) {
        this.verticalAxis = verticalAxis;
        invalidate();
    }

    /** The points of one visible series; index is its position in the series list. */
    private static class Points {
        final CategoricalSeries series;
        final int index;
        final double[] x;
        final double[] y;

        Points(CategoricalSeries series, int index) {
            this.series = series;
            this.index = index;
            List<Object> items = new ArrayList<Object>();
            for (Object item : series.getData()) {
                items.add(item);
            }
            x = new double[items.size()];
            y = new double[items.size()];
            for (int i = 0; i < items.size(); i++) {
                x[i] = toMillis(series.getCategoryBinding().getValue(items.get(i)));
                y[i] = ((Number) series.getValueBinding().getValue(items.get(i))).doubleValue();
            }
        }

        private static double toMillis(Object category) {
            if (category instanceof Calendar) {
                return ((Calendar) category).getTimeInMillis();
            }
            if (category instanceof Date) {
                return ((Date) category).getTime();
            }
            return ((Number) category).doubleValue();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        List<Points> shown = new ArrayList<Points>();
        for (int i = 0; i < series.size(); i++) {
            CartesianSeries s = series.get(i);
            // Only categorical series with data are drawn here, and any other cartesian series
            // type is skipped, unlike Telerik UI for Android, which draws its other series types
            // too.
            if (s.isVisible() && s.getData() != null && s instanceof CategoricalSeries) {
                shown.add(new Points((CategoricalSeries) s, i));
            }
        }
        computeRanges(shown);

        float pad = 8 * density;
        float lineHeight = textPaint.getFontSpacing();

        // value labels
        List<String> yLabels = new ArrayList<String>();
        float yLabelWidth = 0;
        if (verticalAxis != null) {
            for (int i = 0; minY + i * stepY <= maxY + stepY / 2; i++) {
                String label = formatValue(minY + i * stepY, stepY);
                yLabels.add(label);
                yLabelWidth = Math.max(yLabelWidth, textPaint.measureText(label) + pad / 2);
            }
        }

        // time labels
        List<Long> xTicks = new ArrayList<Long>();
        List<String[]> xLabels = new ArrayList<String[]>();
        float xLabelHeight = 0;
        float xLabelHalfWidth = 0;
        if (horizontalAxis != null) {
            long step = horizontalAxis.getMajorStepMillis();
            while ((maxX - minX) / step > 50) {
                step *= 2;
            }
            long offset = TimeZone.getDefault().getOffset((long) minX);
            long first = (long) Math.ceil((minX + offset) / step) * step - offset;
            float labelWidth = 0;
            int lines = 1;
            for (long t = first; t <= maxX; t += step) {
                String label = horizontalAxis.getDateTimeFormat().format(new Date(t));
                String[] parts = horizontalAxis.getLabelFitMode() == AxisLabelFitMode.MULTI_LINE
                        ? label.split(" ") : new String[] {label};
                xTicks.add(t);
                xLabels.add(parts);
                lines = Math.max(lines, parts.length);
                for (String part : parts) {
                    labelWidth = Math.max(labelWidth, textPaint.measureText(part));
                }
            }
            if (horizontalAxis.getLabelFitMode() == AxisLabelFitMode.ROTATE) {
                xLabelHeight = labelWidth * 0.71f + lineHeight;
            } else {
                xLabelHeight = lines * lineHeight;
                xLabelHalfWidth = labelWidth / 2;
            }
        }

        plot.set(pad + yLabelWidth, pad + lineHeight / 2,
                getWidth() - pad - xLabelHalfWidth, getHeight() - pad - xLabelHeight);
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }

        // grid, axes and labels
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0xFFE0E0E0);
        float textCenter = (textPaint.ascent() + textPaint.descent()) / 2;
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < yLabels.size(); i++) {
            float y = py(minY + i * stepY);
            canvas.drawLine(plot.left, y, plot.right, y, paint);
            canvas.drawText(yLabels.get(i), plot.left - pad / 2, y - textCenter, textPaint);
        }
        for (int i = 0; i < xTicks.size(); i++) {
            float x = px(xTicks.get(i));
            float top = plot.bottom + pad / 2;
            canvas.drawLine(x, plot.top, x, plot.bottom, paint);
            if (horizontalAxis.getLabelFitMode() == AxisLabelFitMode.ROTATE) {
                canvas.save();
                canvas.rotate(-45, x, top);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(xLabels.get(i)[0], x, top - textPaint.ascent() / 2, textPaint);
                canvas.restore();
            } else {
                textPaint.setTextAlign(Paint.Align.CENTER);
                String[] parts = xLabels.get(i);
                for (int j = 0; j < parts.length; j++) {
                    canvas.drawText(parts[j], x, top - textPaint.ascent() + j * lineHeight, textPaint);
                }
            }
        }
        paint.setColor(Color.GRAY);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);

        // series
        canvas.save();
        canvas.clipRect(plot);
        for (Points points : shown) {
            // Categorical series other than line and bar series still count toward the value range
            // above but are not drawn in this stub, unlike Telerik UI for Android, which draws
            // types such as area and spline series.
            if (points.series instanceof LineSeries) {
                drawLine(canvas, points);
            } else if (points.series instanceof BarSeries) {
                drawBars(canvas, points);
            }
        }
        canvas.restore();
    }

    private void computeRanges(List<Points> shown) {
        minX = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;
        for (Points points : shown) {
            for (double x : points.x) {
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
            }
        }
        if (horizontalAxis != null && horizontalAxis.getMinimum() != null) {
            minX = horizontalAxis.getMinimum().getTimeInMillis();
        }
        if (horizontalAxis != null && horizontalAxis.getMaximum() != null) {
            maxX = horizontalAxis.getMaximum().getTimeInMillis();
        }
        if (Double.isInfinite(minX) || Double.isInfinite(maxX)) {
            minX = maxX = System.currentTimeMillis();
        }
        if (maxX <= minX) {
            minX -= 30000;
            maxX += 30000;
        }

        minY = Double.POSITIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;
        for (Points points : shown) {
            if (points.series instanceof BarSeries) {
                minY = Math.min(minY, 0);
                maxY = Math.max(maxY, 0);
            }
            for (int i = 0; i < points.y.length; i++) {
                if (points.x[i] >= minX && points.x[i] <= maxX) {
                    minY = Math.min(minY, points.y[i]);
                    maxY = Math.max(maxY, points.y[i]);
                }
            }
        }
        if (Double.isInfinite(minY) || Double.isInfinite(maxY)) {
            minY = 0;
            maxY = 1;
        }
        if (maxY == minY) {
            minY -= 1;
            maxY += 1;
        }
        stepY = niceStep((maxY - minY) / 5);
        minY = Math.floor(minY / stepY) * stepY;
        maxY = Math.ceil(maxY / stepY) * stepY;
    }

    private void drawLine(Canvas canvas, Points points) {
        LineSeries lineSeries = (LineSeries) points.series;
        PaletteEntry entry = palette.getEntry("Line", points.index);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineSeries.getStrokeThickness());
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(entry.getStroke());
        Path path = new Path();
        for (int i = 0; i < points.x.length; i++) {
            if (i == 0) {
                path.moveTo(px(points.x[i]), py(points.y[i]));
            } else {
                path.lineTo(px(points.x[i]), py(points.y[i]));
            }
        }
        canvas.drawPath(path, paint);
        if (points.x.length == 1) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(px(points.x[0]), py(points.y[0]), lineSeries.getStrokeThickness(), paint);
        }
    }

    private void drawBars(Canvas canvas, Points points) {
        PaletteEntry entry = palette.getEntry("Bar", points.index);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(entry.getFill());
        // bars are 80% as wide as the smallest distance between two points
        float gap = plot.width() / 10;
        for (int i = 1; i < points.x.length; i++) {
            float distance = Math.abs(px(points.x[i]) - px(points.x[i - 1]));
            if (distance > 0) {
                gap = Math.min(gap, distance);
            }
        }
        float halfWidth = Math.max(1, gap * 0.8f) / 2;
        float base = py(Math.max(minY, Math.min(maxY, 0)));
        for (int i = 0; i < points.x.length; i++) {
            float x = px(points.x[i]);
            float y = py(points.y[i]);
            canvas.drawRect(x - halfWidth, Math.min(y, base), x + halfWidth, Math.max(y, base), paint);
        }
    }

    private float px(double x) {
        return plot.left + (float) ((x - minX) / (maxX - minX) * plot.width());
    }

    private float py(double y) {
        return plot.bottom - (float) ((y - minY) / (maxY - minY) * plot.height());
    }

    /** 1, 2 or 5 times a power of ten, at least rawStep. */
    private static double niceStep(double rawStep) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(rawStep)));
        double normalized = rawStep / magnitude;
        double nice = normalized <= 1 ? 1 : normalized <= 2 ? 2 : normalized <= 5 ? 5 : 10;
        return nice * magnitude;
    }

    private static String formatValue(double value, double step) {
        if (Math.abs(value) < step / 1e6) {
            value = 0;
        }
        int decimals = step >= 1 ? 0 : (int) Math.ceil(-Math.log10(step));
        return String.format(Locale.getDefault(), "%." + decimals + "f", value);
    }
}
