// Stand-in for Telerik UI for Android (com.telerik.widget.palettes.PaletteEntry); not the real library.
package com.telerik.widget.palettes;

/**
 * Colours of one series: the line colour is the stroke, the bar colour the fill.
 */
public class PaletteEntry {

    private int fill;
    private int stroke;
    private int additionalFill;

    PaletteEntry(int color) {
        fill = color;
        stroke = color;
        additionalFill = color;
    }

    PaletteEntry(PaletteEntry source) {
        fill = source.fill;
        stroke = source.stroke;
        additionalFill = source.additionalFill;
    }

    public int getFill() {
        return fill;
    }

    public void setFill(int fill) {
        this.fill = fill;
    }

    public int getStroke() {
        return stroke;
    }

    public void setStroke(int stroke) {
        this.stroke = stroke;
    }

    /** Kept but not drawn: the chart draws no data point indicators. */
    public void setAdditionalFill(int additionalFill) {
        this.additionalFill = additionalFill;
    }
}
