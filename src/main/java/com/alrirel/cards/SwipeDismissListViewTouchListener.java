package com.alrirel.cards;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Swipe-to-dismiss for the cards of a ListView. It is set as the touch listener of each card view,
 * so onTouch receives the card itself, and its scroll listener has to be installed on the list so
 * that swiping pauses while the list scrolls.
 *
 * A card dragged sideways by more than half its width, or flung sideways, slides out and is
 * reported through DismissCallbacks.onDismiss; a shorter drag slides it back. Touches that never
 * become a swipe are left to the card, so its click and long click still work.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;

    /**
     * Cards whose slide-out has started. They are reported together once the last of their
     * animations ends, so the positions stay valid until the callback removes them.
     */
    private final List<PendingDismiss> mPendingDismisses = new ArrayList<>();
    private int mDismissAnimationRefCount = 0;

    // State of the gesture in progress. Positions are raw screen coordinates, because the card's
    // own coordinates move with it while it is dragged.
    private View mDownView;
    private int mDownPosition;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private boolean mPaused;

    public interface DismissCallbacks {
        /**
         * Asked when a card is touched; a card that cannot be dismissed is never swiped.
         */
        boolean canDismiss(int position);

        /**
         * The positions are sorted high to low, so they can be removed from the adapter in order.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * While disabled no new swipe starts; a swipe already under way is finished.
     */
    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /**
     * Returns a listener for the list that disables swiping whenever the list is scrolling or
     * flinging.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                setEnabled(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(view, event);
                // The card still gets the down event, so a tap becomes a click.
                return false;

            case MotionEvent.ACTION_MOVE:
                return onMove(view, event);

            case MotionEvent.ACTION_UP:
                return onUp(view, event);

            case MotionEvent.ACTION_CANCEL:
                if (view == mDownView) {
                    if (mSwiping) {
                        slideBack(view);
                    }
                    resetGesture();
                }
                return false;

            default:
                return false;
        }
    }

    private void onDown(View view, MotionEvent event) {
        resetGesture();

        if (mPaused || isPendingDismiss(view)) {
            return;
        }

        // The card must currently be a row of the list, and one the callbacks allow to go.
        int position = mListView.getPositionForView(view);
        if (position == ListView.INVALID_POSITION || !mCallbacks.canDismiss(position)) {
            return;
        }

        mDownView = view;
        mDownPosition = position;
        mDownX = event.getRawX();
        mDownY = event.getRawY();
        mVelocityTracker = VelocityTracker.obtain();
        trackVelocity(event);
    }

    private boolean onMove(View view, MotionEvent event) {
        if (view != mDownView || mVelocityTracker == null) {
            return false;
        }

        trackVelocity(event);
        float deltaX = event.getRawX() - mDownX;
        float deltaY = event.getRawY() - mDownY;

        if (!mSwiping) {
            if (!mPaused && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                startSwipe(view, event, deltaX);
            } else {
                if (mPaused || Math.abs(deltaY) > mSlop) {
                    // The list is scrolling, or the finger went up or down first; this touch is
                    // not a swipe.
                    resetGesture();
                }
                return false;
            }
        }

        // The card moves from where the swipe started rather than jumping by the slop.
        view.setTranslationX(deltaX - mSwipingSlop);
        view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / view.getWidth())));
        return true;
    }

    private void startSwipe(View view, MotionEvent event, float deltaX) {
        mSwiping = true;
        mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;

        // Keep the list and its parents from taking over this touch as a scroll.
        mListView.requestDisallowInterceptTouchEvent(true);

        // Cancel what the list and the card have made of this touch so far, so the list does not
        // scroll and the card is neither left pressed nor clicked or long clicked. onTouchEvent is
        // called directly so the cancel does not come back through this listener.
        MotionEvent cancelEvent = MotionEvent.obtain(event);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
        view.onTouchEvent(cancelEvent);
        mListView.onTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    private boolean onUp(View view, MotionEvent event) {
        if (view != mDownView || mVelocityTracker == null) {
            return false;
        }

        if (!mSwiping) {
            // A tap, or a touch too short to be a swipe; the card handles the up event.
            resetGesture();
            return false;
        }

        trackVelocity(event);
        float deltaX = event.getRawX() - mDownX;
        mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
        float velocityX = mVelocityTracker.getXVelocity();
        float absVelocityX = Math.abs(velocityX);
        float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());

        boolean dismiss = false;
        boolean dismissRight = false;
        if (Math.abs(deltaX) > view.getWidth() / 2f) {
            dismiss = true;
            dismissRight = deltaX > 0;
        } else if (absVelocityX >= mMinFlingVelocity && absVelocityY < absVelocityX) {
            // A fling counts only in the direction the card was dragged; flinging it back towards
            // its place keeps it.
            dismiss = (velocityX < 0) == (deltaX < 0);
            dismissRight = velocityX > 0;
        }

        if (dismiss) {
            slideOut(view, mDownPosition, dismissRight);
        } else {
            slideBack(view);
        }

        resetGesture();
        return true;
    }

    private void slideOut(final View view, int position, boolean toRight) {
        mPendingDismisses.add(new PendingDismiss(position, view));
        ++mDismissAnimationRefCount;

        view.animate()
                .translationX(toRight ? view.getWidth() : -view.getWidth())
                .alpha(0)
                .setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view's animator keeps its listener, so it is removed before any
                        // later animation of the same view could run it again.
                        view.animate().setListener(null);
                        onSlideOutEnd();
                    }
                })
                .start();
    }

    private void slideBack(View view) {
        view.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(mAnimationTime)
                .setListener(null)
                .start();
    }

    private void onSlideOutEnd() {
        --mDismissAnimationRefCount;
        if (mDismissAnimationRefCount > 0) {
            return;
        }

        List<PendingDismiss> dismisses = new ArrayList<>(mPendingDismisses);
        mPendingDismisses.clear();

        // Highest position first
        Collections.sort(dismisses, (a, b) -> Integer.compare(b.position, a.position));
        int[] positions = new int[dismisses.size()];
        for (int i = 0; i < positions.length; ++i) {
            positions[i] = dismisses.get(i).position;
        }

        mCallbacks.onDismiss(mListView, positions);

        // Cards keep their views and show them again (after an undo, for example), so the views
        // are put back in place once the list no longer shows them as dismissed.
        for (PendingDismiss dismiss : dismisses) {
            dismiss.view.setTranslationX(0);
            dismiss.view.setAlpha(1);
        }
    }

    private boolean isPendingDismiss(View view) {
        for (PendingDismiss dismiss : mPendingDismisses) {
            if (dismiss.view == view) {
                return true;
            }
        }
        return false;
    }

    /**
     * Feeds the tracker screen coordinates, since the card's own coordinates shift as it moves.
     */
    private void trackVelocity(MotionEvent event) {
        MotionEvent screenEvent = MotionEvent.obtain(event);
        screenEvent.setLocation(event.getRawX(), event.getRawY());
        mVelocityTracker.addMovement(screenEvent);
        screenEvent.recycle();
    }

    private void resetGesture() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mDownX = 0;
        mDownY = 0;
        mSwiping = false;
        mSwipingSlop = 0;
    }

    private static class PendingDismiss {
        final int position;
        final View view;

        PendingDismiss(int position, View view) {
            this.position = position;
            this.view = view;
        }
    }
}
