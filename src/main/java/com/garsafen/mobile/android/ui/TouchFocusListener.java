package com.garsafen.mobile.android.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gives a view focus when it is touched. Here the view is the panel's web view.
 */
final class TouchFocusListener implements View.OnTouchListener {

    /**
     * Process touch event.
     *
     * @param view View touched.
     * @param event The event.
     * @return Always false, so the event is passed on.
     */
    public final boolean onTouch(final View view, final MotionEvent event) {

        // Focus is requested on both down and up, so a web view that lost focus regains it on
        // touch.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
            if (!view.hasFocus()) {
                view.requestFocus();
            }
            break;
        }
        // Returning false lets the web view still handle the touch itself.
        return false;
    }
}
