// Stand-in for the outside library it.ghero.csv (not served by any registry): only the members this project calls.
package it.ghero.csv;

import java.util.List;

public class CsvRows {

    private final List<Row> rows;

    CsvRows(List<Row> rows) {
        this.rows = rows;
    }

    public int length() {
        return rows.size();
    }

    public Row getRow(int index) {
        return rows.get(index);
    }

    public static class Row {

        private final String[] values;

        Row(String[] values) {
            this.values = values;
        }

        public String get(int column) {
            return column < values.length ? values[column] : null;
        }
    }
}
