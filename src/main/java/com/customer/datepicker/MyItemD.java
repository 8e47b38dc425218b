/*
 * Adds a 2 dp bottom gap, in pixels, under every item; the other three sides get no offset.
 */
package com.customer.datepicker;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Plain spacing below every cell of the calendar grid.
 */
public class MyItemD extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The cast truncates, so density 3.0 gives 6 px and 0.75 gives 1 px.
        int space = (int) (2 * view.getResources().getDisplayMetrics().density);
        outRect.set(0, 0, 0, space);
    }
}
