/*
 * Plain holder for one table row: three parallel arrays indexed by column, which the setters store
 * and the getters return as the very same array references.
 */
package com.ralmenex.print.entity;

/**
 * One table row from JS: the cell texts, their widths and their alignments.
 */
public class TableContent {

    /**
     * Index i of each array describes the same column; nothing here checks that the three lengths
     * agree.
     */
    private String[] colsTextArr;
    private int[] colsWidthArr;
    private int[] colsAlign;

    public String[] getColsTextArr() {
        return colsTextArr;
    }

    public void setColsTextArr(String[] colsTextArr) {
        this.colsTextArr = colsTextArr;
    }

    public int[] getColsWidthArr() {
        return colsWidthArr;
    }

    public void setColsWidthArr(int[] colsWidthArr) {
        this.colsWidthArr = colsWidthArr;
    }

    public int[] getColsAlign() {
        return colsAlign;
    }

    public void setColsAlign(int[] colsAlign) {
        this.colsAlign = colsAlign;
    }
}
