// Stand-in for Telerik UI for Android (com.telerik.widget.palettes.ChartPalette); not the real library.
package com.telerik.widget.palettes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Colours of a chart's series, by family ("Line", "Bar", "DataPointIndicators") and series
 * position. Entries that were never asked for get default colours.
 */
public class ChartPalette {

    private static final int[] DEFAULT_COLORS = {
            0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1
    };

    private final Map<String, List<PaletteEntry>> families = new HashMap<String, List<PaletteEntry>>();

    public PaletteEntry getEntry(String family, int index) {
        List<PaletteEntry> entries = families.get(family);
        if (entries == null) {
            entries = new ArrayList<PaletteEntry>();
            families.put(family, entries);
        }
        while (entries.size() <= index) {
            entries.add(new PaletteEntry(DEFAULT_COLORS[entries.size() % DEFAULT_COLORS.length]));
        }
        return entries.get(index);
    }

    /** A copy whose entries can be changed without changing this palette. */
    @Override
    public ChartPalette clone() {
        ChartPalette copy = new ChartPalette();
        for (Map.Entry<String, List<PaletteEntry>> family : families.entrySet()) {
            List<PaletteEntry> entries = new ArrayList<PaletteEntry>();
            for (PaletteEntry entry : family.getValue()) {
                entries.add(new PaletteEntry(entry));
            }
            copy.families.put(family.getKey(), entries);
        }
        return copy;
    }
}
