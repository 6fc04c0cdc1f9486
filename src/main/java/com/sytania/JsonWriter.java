/*
 * Formats key/value maps as plain-text tables for change descriptions and fills such maps with
 * rows of bracketed cells.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.util.Map;
import java.util.Set;

public final class JsonWriter {

    private JsonWriter() {}

    /**
     * Keys are padded to the longest key plus three. The dashed separator also spans the longest
     * value, capped at 100, though values are never cut. For keys "page" and "games" with longest
     * value "OWN_GAMES", it has 5+9+3+1 = 18 dashes. Rows end in CRLF, and null values print
     * empty.
     */
    public static String formatTable(Map<String, Object> values) {
        int widestLabel = 0;
        int widestValueWidth = 0;

        Set<String> keys = values.keySet();
        for (String key : keys) {
            if (key.length() > widestLabel) {
                widestLabel = key.length();
            }
            Object value = values.get(key);
            if (value == null) {
                value = "";
            }
            int width = value.toString().length();
            if (width > widestValueWidth) {
                widestValueWidth = width;
            }
        }
        if (widestValueWidth > 100) {
            widestValueWidth = 100;
        }

        int totalWidth = (widestLabel + widestValueWidth + 3) + 1;
        String separator = StringLib.repeat('-', totalWidth);

        StringBuilder table = new StringBuilder();
        table.append(separator).append("\r\n");
        for (String key : keys) {
            Object value = values.get(key);
            if (value == null) {
                value = "";
            }
            String valueText = value.toString();
            table.append(' ')
                    .append(StringLib.paddingRight(key, widestLabel + 3, ' '))
                    .append(valueText)
                    .append("\r\n");
        }
        table.append(separator).append("\r\n");
        return table.toString();
    }

    public static String colorName(int color) {
        switch (color) {
            case 0: return "WHITE";
            case 1: return "BLACK";
            // Any color other than 0 or 1 throws.
            default: throw new IllegalStateException();
        }
    }

    /**
     * Every cell is padded to the longest cell, so inactive cells leave equally wide gaps and rows
     * line up. active needs at least cells.length entries.
     */
    public static void putBracketedRow(Map<String, Object> values, String key, String[] cells, boolean[] active) {
        StringBuilder row = new StringBuilder();

        int cellWidth = 0;
        for (String cell : cells) {
            if (cell.length() > cellWidth) {
                cellWidth = cell.length();
            }
        }

        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                row.append(' ');
            }
            row.append(active[i] ? '[' : ' ');
            row.append(StringLib.paddingLeft(active[i] ? cells[i] : "", cellWidth, ' '));
            row.append(active[i] ? ']' : ' ');
        }

        values.put(StringLib.safe(key), row.toString());
    }

    private static final String[] ARROWS_6 = { "<<", "|<", " <", " >", ">|", ">>" };
    private static final String[] ARROWS_4 = { "<<", " <", " >", ">>" };

    /**
     * The disabled flags are passed as the active flags, so true entries appear bracketed. A
     * six-entry array selects six arrows; any other length selects four and needs at least four
     * entries.
     */
    public static void putArrows(Map<String, Object> values, boolean[] disabled) {
        String[] cells = (disabled.length == 6) ? ARROWS_6 : ARROWS_4;
        putBracketedRow(values, "arrows", cells, disabled);
    }
}
