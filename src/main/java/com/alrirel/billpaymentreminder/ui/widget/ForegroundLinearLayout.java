package com.alrirel.billpaymentreminder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.alrirel.billpaymentreminder.R;

/**
 * LinearLayout that draws an android:foreground drawable over its children, placed by
 * android:foregroundGravity, so a drawer row can show a pressed or activated ripple on top of its
 * icon and title.
 */
public class ForegroundLinearLayout extends LinearLayout {
    // No initializer: on API 23 and later the View constructor calls setForeground before the
    // fields of this class are initialized, and an initializer would run afterwards.
    private Drawable mForeground;
    private boolean mForegroundBoundsChanged;

    private int mForegroundGravity = Gravity.FILL;
    private final Rect mSelfBounds = new Rect();
    private final Rect mOverlayBounds = new Rect();

    public ForegroundLinearLayout(Context context) {
        this(context, null);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Read here even where View has already read the attribute, because ViewGroup marks itself
        // as not drawing after the View constructor ran, and setForeground has to undo that.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ForegroundView, defStyleAttr, 0);
        mForegroundGravity = a.getInt(R.styleable.ForegroundView_android_foregroundGravity, mForegroundGravity);
        Drawable foreground = a.getDrawable(R.styleable.ForegroundView_android_foreground);
        a.recycle();

        if (foreground != null) {
            setForeground(foreground);
        }
    }

    /**
     * Replaces the framework foreground, which exists only from API 23, so the drawable is drawn
     * once by this class on every version.
     */
    @Override
    public void setForeground(Drawable drawable) {
        if (mForeground == drawable) {
            return;
        }

        if (mForeground != null) {
            mForeground.setCallback(null);
            unscheduleDrawable(mForeground);
        }

        mForeground = drawable;

        if (drawable != null) {
            // A LinearLayout without a background skips draw() unless told otherwise.
            setWillNotDraw(false);
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
        }

        mForegroundBoundsChanged = true;
        requestLayout();
        invalidate();
    }

    @Override
    public Drawable getForeground() {
        return mForeground;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mForegroundBoundsChanged = true;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == mForeground;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mForeground != null) {
            mForeground.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mForeground != null && mForeground.isStateful()) {
            mForeground.setState(getDrawableState());
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (mForeground == null) {
            return;
        }

        if (mForegroundBoundsChanged) {
            mForegroundBoundsChanged = false;
            mSelfBounds.set(0, 0, getWidth(), getHeight());
            // With the default FILL gravity the drawable covers the whole row; other gravities
            // place it at its intrinsic size.
            Gravity.apply(mForegroundGravity, mForeground.getIntrinsicWidth(), mForeground.getIntrinsicHeight(),
                    mSelfBounds, mOverlayBounds, getLayoutDirection());
            mForeground.setBounds(mOverlayBounds);
        }

        mForeground.draw(canvas);
    }
}
