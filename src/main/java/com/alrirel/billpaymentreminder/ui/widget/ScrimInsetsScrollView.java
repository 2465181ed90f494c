package com.alrirel.billpaymentreminder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.ScrollView;

import com.alrirel.billpaymentreminder.R;

/**
 * Navigation drawer scroll view that lets its content run under the system bars and covers those
 * strips with the appInsetForeground drawable. It only receives the insets when the layout sets
 * android:fitsSystemWindows="true" on it; otherwise it is a plain ScrollView.
 */
public class ScrimInsetsScrollView extends ScrollView {
    private Drawable mInsetForeground;
    private Rect mInsets;
    private final Rect mTempRect = new Rect();

    public ScrimInsetsScrollView(Context context) {
        this(context, null);
    }

    public ScrimInsetsScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrimInsetsScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsView, defStyleAttr, 0);
        mInsetForeground = a.getDrawable(R.styleable.ScrimInsetsView_appInsetForeground);
        a.recycle();
    }

    /**
     * Keeps the system window insets for draw and consumes them without padding, so the drawer
     * content is not pushed down below the status bar.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (!getFitsSystemWindows()) {
            return super.onApplyWindowInsets(insets);
        }

        mInsets = new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        postInvalidateOnAnimation();
        return insets.consumeSystemWindowInsets();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (mInsets == null || mInsetForeground == null) {
            return;
        }

        int width = getWidth();
        int height = getHeight();

        // The canvas is scrolled with the content; moving it back keeps the scrim fixed over the
        // system bars.
        int saveCount = canvas.save();
        canvas.translate(getScrollX(), getScrollY());

        // Top
        mTempRect.set(0, 0, width, mInsets.top);
        drawInsetForeground(canvas);

        // Bottom
        mTempRect.set(0, height - mInsets.bottom, width, height);
        drawInsetForeground(canvas);

        // Left and right, between the top and bottom strips
        mTempRect.set(0, mInsets.top, mInsets.left, height - mInsets.bottom);
        drawInsetForeground(canvas);

        mTempRect.set(width - mInsets.right, mInsets.top, width, height - mInsets.bottom);
        drawInsetForeground(canvas);

        canvas.restoreToCount(saveCount);
    }

    private void drawInsetForeground(Canvas canvas) {
        if (mTempRect.isEmpty()) {
            return;
        }
        mInsetForeground.setBounds(mTempRect);
        mInsetForeground.draw(canvas);
    }
}
