package com.printer.sdk;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for the text table of the Bluetooth receipt printer SDK. Each row is split at the
 * separator into cells; each cell is padded with spaces to its column width (in printed
 * characters, a double-byte character counting two). An empty separator keeps the row as one cell.
 */
public class Table {

    private final String separator;
    private final int[] widths;
    private final List<String> rows = new ArrayList<>();

    public Table(String row, String separator, int[] widths) {
        this.separator = separator;
        this.widths = widths;
        rows.add(row);
    }

    public void addRow(String row) {
        rows.add(row);
    }

    /** The rows laid out as text, one line each. */
    String getTableText(Charset charset) {
        StringBuilder sb = new StringBuilder();
        for (String row : rows) {
            String[] cells = separator.isEmpty()
                    ? new String[]{row} : row.split(Pattern.quote(separator), -1);
            for (int i = 0; i < widths.length; i++) {
                String cell = i < cells.length ? cells[i] : "";
                sb.append(cell);
                for (int w = cell.getBytes(charset).length; w < widths[i]; w++) {
                    sb.append(' ');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
