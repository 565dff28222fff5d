/*
 * Extends Gallery with a one-step move to the right, animated and stopping at the last item.
 */
package com.galvanor.localicious.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The home screen's gallery of trending places, which its timer scrolls one item at a time.
 */
public class TrendingGallery extends Gallery
{
    public TrendingGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Moves to the next item; the last one stays.
     */
    public void scrollRight()
    {
        // With 5 items at position 4, next is 5, which is not below 5, so nothing moves. An empty
        // gallery reports position -1, giving next 0, which is not below 0 either.
        int next = getSelectedItemPosition() + 1;
        if (next < getCount())
        {
            setSelection(next, true);
        }
    }
}
