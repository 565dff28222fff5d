package com.galvanor.localicious.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.galvanor.localicious.activity.SearchInputOverlay;

/**
 * Every constructor casts the context to SearchInputOverlay, so inflating this layout under any
 * other context throws ClassCastException.
 */
public class SearchInputOverlayLayout extends RelativeLayout {

    private SearchInputOverlay parentActivity;

    public SearchInputOverlayLayout(Context context) {
        super(context);
        parentActivity = (SearchInputOverlay) context;
    }

    public SearchInputOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        parentActivity = (SearchInputOverlay) context;
    }

    public SearchInputOverlayLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parentActivity = (SearchInputOverlay) context;
    }

    /**
     * Override this so that the back key is routed to the parent activity before the IME handles it
     *
     * @param event the event for this key stroke
     * @return if true, the event is finished, so do not continue to process it
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (parentActivity != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            KeyEvent.DispatcherState state = getKeyDispatcherState();
            if (state != null) {
                // Back is consumed before the input method sees it, so it reaches the activity
                // instead of only closing the keyboard. The first down starts tracking, and only a
                // tracked, uncancelled up calls onBackPressed. Key repeats fall through to super.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0)) {
                    state.startTracking(event, this);
                    return true;
                }
                else if ((event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled() && state.isTracking(event)) {
                    parentActivity.onBackPressed();
                    return true;
                }
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }
}
