// Stand-in for the outside library it.ghero.csv (not served by any registry): hands on to Apache commons-csv.
package it.ghero.csv;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public final class CsvLib {

    private CsvLib() {
    }

    /** Reads every record after the first one, which is the header. */
    public static CsvRows parseCsvRows(InputStream in, String charsetName, CSVFormat format) throws IOException {
        CSVFormat withHeader = format.builder().setHeader().setSkipHeaderRecord(true).build();
        List<CsvRows.Row> rows = new ArrayList<>();
        try (CSVParser parser = withHeader.parse(new InputStreamReader(in, charsetName))) {
            for (CSVRecord record : parser) {
                rows.add(new CsvRows.Row(record.values()));
            }
        }
        return new CsvRows(rows);
    }
}
