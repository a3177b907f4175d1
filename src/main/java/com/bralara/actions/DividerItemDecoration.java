package com.bralara.actions;

import android.content.Context;

/**
 * The support library's divider between the rows of the action list.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
