/*
 * Checks how CustomTable lays out semicolon-separated cells into fixed-width columns, including
 * wrapping and full-width characters.
 */
package com.ralmenex.print.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CustomTableTest {

    private static String table(String text, int[] widths, int[] aligns) {
        return new CustomTable(text, ";", widths, aligns).getTableText();
    }

    @Test
    public void cellsArePaddedToTheirAlignment() {
        // Aligns 0, 1 and 2 pad left, centre and right: "c" in width 6 gets 2 spaces before it and
        // 3 after.
        assertEquals("ab  " + "  c   " + "    d", table("ab;c;d", new int[]{4, 6, 5}, new int[]{0, 1, 2}));
    }

    @Test
    public void longCellsWrapOntoFurtherLinesOfTheRow() {
        assertEquals("abcd  x\nefgh   \ni      ", table("abcdefghi;x", new int[]{4, 3}, new int[]{0, 2}));
    }

    @Test
    public void fullWidthCharactersTakeTwoColumns() {
        assertEquals("  小票1 ", table("小票;1", new int[]{6, 2}, new int[]{2, 0}));
        assertEquals("a一\n二 ", table("a一二", new int[]{3}, new int[]{0}));
    }
}
