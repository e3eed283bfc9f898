package com.norlalor.peppo8.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Selector frame of a list row: an image view whose height always equals its measured width.
 */
public class SquareView extends ImageView {

    public SquareView(Context context) {
        super(context);
    }

    public SquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is used for both sides, so the view is as tall as it is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
