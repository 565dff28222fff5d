/*
 * Shows a five-star rating as five pairs of filled and empty star images from wp_rating_view,
 * toggling which image of each pair is visible; setRating draws the first rating stars filled and
 * the rest empty.
 */
package com.galvanor.localicious.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvanor.localicious.R;
import com.galvanor.util.WPLog;

/**
 * View that displays a star rating
 */
public class WPRatingView extends LinearLayout {

    /**
     * Index i in both arrays is the same star position, so after setRating exactly one image of
     * each pair is visible.
     */
    private ImageView[] mOnImages, mOffImages;

    private static final String TAG = "WPRatingView";

    public WPRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.wp_rating_view, this, true);

        mOnImages = new ImageView[5];
        mOffImages = new ImageView[5];

        mOnImages[0] = (ImageView) view.findViewById(R.id.rating_on_1);
        mOnImages[1] = (ImageView) view.findViewById(R.id.rating_on_2);
        mOnImages[2] = (ImageView) view.findViewById(R.id.rating_on_3);
        mOnImages[3] = (ImageView) view.findViewById(R.id.rating_on_4);
        mOnImages[4] = (ImageView) view.findViewById(R.id.rating_on_5);

        mOffImages[0] = (ImageView) view.findViewById(R.id.rating_off_1);
        mOffImages[1] = (ImageView) view.findViewById(R.id.rating_off_2);
        mOffImages[2] = (ImageView) view.findViewById(R.id.rating_off_3);
        mOffImages[3] = (ImageView) view.findViewById(R.id.rating_off_4);
        mOffImages[4] = (ImageView) view.findViewById(R.id.rating_off_5);
    }

    public void setRating(int rating) {
        // Values outside 0 to 5 are logged and ignored, leaving the stars as they were.
        if (rating < 0 || rating > 5) {
            WPLog.d(TAG, "Invalid number of stars set in review widget (" + rating + ")");
            return;
        }

        // For rating 3, positions 0 to 2 show filled stars and 3 and 4 empty ones; a rating of 0
        // makes all five empty.
        for (int i = 0; i < 5; ++i) {
            if (i < rating) {
                mOnImages[i].setVisibility(View.VISIBLE);
                mOffImages[i].setVisibility(View.GONE);
            } else {
                mOnImages[i].setVisibility(View.GONE);
                mOffImages[i].setVisibility(View.VISIBLE);
            }
        }
    }
}
