/*
 * Turns one delimited row of text into fixed-width printer lines. getTableText splits the text
 * into cells and wraps each cell to its column width. For each output line it then pads every
 * column's piece so the columns line up, and a column that has run out of pieces gets blank
 * padding. The number of output lines is the piece count of the tallest column. Cells beyond
 * widths.length are dropped, and missing cells print as blanks.
 */
package com.ralmenex.print.entity;

import com.ralmenex.print.controller.LocalPrinterController;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lays one row of cells out as plain text for a receipt printer. Widths are in characters, a
 * full-width CJK character takes two. Aligns: 0 left, 1 centre, 2 right. A cell that does not fit
 * its column goes on to further lines of the same row.
 */
public class CustomTable {

    private final String text;
    private final String separator;
    private final int[] widths;
    private final int[] aligns;

    public CustomTable(String text, String separator, int[] widths, int[] aligns) {
        this.text = text;
        this.separator = separator;
        this.widths = widths;
        this.aligns = aligns;
    }

    public String getTableText() {
        // Pattern.quote makes a separator such as "|" match literally, and limit -1 keeps trailing
        // empty cells, so "a||" gives three cells; null text leaves every column blank.
        String[] cells = text == null ? new String[0] : text.split(Pattern.quote(separator), -1);
        List<List<String>> columns = new ArrayList<>();
        int lineCount = 0;
        for (int i = 0; i < widths.length; i++) {
            List<String> lines = wrap(i < cells.length ? cells[i] : "", widths[i]);
            columns.add(lines);
            lineCount = Math.max(lineCount, lines.size());
        }
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < lineCount; line++) {
            if (line > 0) {
                sb.append("\n");
            }
            for (int i = 0; i < widths.length; i++) {
                List<String> lines = columns.get(i);
                String part = line < lines.size() ? lines.get(line) : "";
                // A missing or null aligns array, or an index past its end, means left alignment.
                int align = aligns != null && i < aligns.length ? aligns[i] : 0;
                sb.append(pad(part, widths[i], align));
            }
        }
        return sb.toString();
    }

    /**
     * Splits the cell into pieces no wider than the column; each piece holds at least one
     * character.
     */
    private List<String> wrap(String cell, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int used = 0;
        int i = 0;
        while (i < cell.length()) {
            int codePoint = cell.codePointAt(i);
            int w = charWidth(codePoint);
            // A break happens only when the current piece is not empty. For example, at width 3
            // "ab中d" becomes "ab" (adding 中 would make 4) and then "中d".
            if (used + w > width && current.length() > 0) {
                lines.add(current.toString());
                current.setLength(0);
                used = 0;
            }
            current.appendCodePoint(codePoint);
            used += w;
            i += Character.charCount(codePoint);
        }
        // An empty cell still yields one empty piece, so its column is padded to full width on the
        // first line.
        if (current.length() > 0 || lines.isEmpty()) {
            lines.add(current.toString());
        }
        return lines;
    }

    private String pad(String part, int width, int align) {
        int space = width - textWidth(part);
        // A piece already as wide as the column, or wider (such as a single full-width character
        // in a width 1 column), is returned unpadded and that line runs wide.
        if (space <= 0) {
            return part;
        }
        int left = 0;
        if (align == LocalPrinterController.ALIGN_CENTER) {
            // Odd space puts the extra blank on the right: space 5 gives 2 on the left and 3 on
            // the right. Any align value other than centre or right pads only on the right.
            left = space / 2;
        } else if (align == LocalPrinterController.ALIGN_RIGHT) {
            left = space;
        }
        return spaces(left) + part + spaces(space - left);
    }

    private static String spaces(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static int textWidth(String s) {
        int width = 0;
        // Steps by code point, so a surrogate pair counts as one character with one width.
        for (int i = 0; i < s.length(); ) {
            int codePoint = s.codePointAt(i);
            width += charWidth(codePoint);
            i += Character.charCount(codePoint);
        }
        return width;
    }

    /**
     * 2 for full-width East Asian characters (CJK, kana, Hangul, full-width forms), else 1.
     */
    private static int charWidth(int c) {
        if ((c >= 0x1100 && c <= 0x115F)
                || (c >= 0x2E80 && c <= 0xA4CF)
                || (c >= 0xAC00 && c <= 0xD7A3)
                || (c >= 0xF900 && c <= 0xFAFF)
                || (c >= 0xFE30 && c <= 0xFE4F)
                || (c >= 0xFF00 && c <= 0xFF60)
                || (c >= 0xFFE0 && c <= 0xFFE6)
                || (c >= 0x20000 && c <= 0x3FFFD)) {
            return 2;
        }
        return 1;
    }
}
