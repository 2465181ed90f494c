package com.alrirel.billpaymentreminder.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose pages change only through setCurrentItem. Swipes and arrow keys are ignored, so
 * a wizard page cannot be left without the checks its caller runs before paging. Touches still
 * reach the views inside the current page.
 */
public class NoSwipeViewPager extends ViewPager {

    public NoSwipeViewPager(Context context) {
        super(context);
    }

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * ViewPager pages left and right on arrow and tab keys that the page itself did not use; those
     * keys are left to normal focus handling instead.
     */
    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        return false;
    }
}
