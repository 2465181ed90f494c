/*
 * Compound view that shows a card list inside a pull-to-refresh container, with an empty-state
 * panel and an undo bar for swipe dismissals. initData inflates the layout into this view, looks
 * up its children and wires them. The adapter calls onCardViewCreated for every row, which
 * attaches click, long-click and swipe handlers. A swipe dismissal records the removed card and
 * its index, which the undo button later reinserts. The add and remove methods keep the empty
 * panel's visibility in step with the card count.
 */
package com.alrirel.cards;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

public class CardsView extends FrameLayout implements CardAdapter.EventListener{
    private ListView mListView;
    private LinearLayout mUndoLayout;
    private LinearLayout mEmptyTextLayout;
    private CardAdapter mAdapter;
    private CardsViewActionListener mActionListener;
    private View mUndoAckView;
    private Button mUndoButton;
    private TextView mEmptyLabel;
    private TextView mInstructionLabel;
    /**
     * Card most recently removed by swipe, kept with its former index so the undo button can put
     * it back there.
     */
    private AbstractCard mDismissedCard;
    private int mDismissedPosition;
    private SwipeDismissListViewTouchListener mTouchListener;
    private SwipeRefreshLayout mSwipeRefresh;
    private Handler mHandler;

    public interface CardsViewActionListener {
        void onCardClicked(AbstractCard card);
        void onCardLongClicked(AbstractCard card);
        void onCardDismissed(AbstractCard card);
        void onCardDismissUndone(AbstractCard card);
    }

    /**
     * Read only when a row view is created, so changing it affects rows built afterwards, not ones
     * already shown.
     */
    private boolean mSwipeDismissEnabled = true;

    public CardsView(Context context) {
        super(context);
        initData(context);
    }

    public CardsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData(context);
    }

    public CardsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData(context);
    }

    /**
     * Shared by all three constructors; the layout is inflated with this view as parent before the
     * lookups, so findViewById finds its children.
     */
    private void initData(Context context) {
        // Handler bound to the constructing thread's looper; animateInsertCard posts delayed work
        // to it.
        mHandler = new Handler();
        mActionListener = null;
        // Passing this as listener routes every row view the adapter builds to onCardViewCreated.
        mAdapter = new CardAdapter(new ArrayList<AbstractCard>(), this);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.cards_view, this);

        // getting views
        mListView = findViewById(R.id.listView);
        mSwipeRefresh = findViewById(R.id.swipeRefresh);
        mUndoLayout = findViewById(R.id.undoLayout);
        mEmptyTextLayout = findViewById(R.id.emptyTextLayout);
        mUndoButton = findViewById(R.id.buttonUndoDelete);
        mUndoAckView = findViewById(R.id.undoAckTouchView);
        mEmptyLabel = findViewById(R.id.emptyLabel);
        mInstructionLabel = findViewById(R.id.instruction);

        // pull-to-refresh is off and the undo bar is hidden at the beginning
        mSwipeRefresh.setEnabled(false);
        mListView.setAdapter(mAdapter);
        mUndoLayout.setVisibility(View.GONE);

        // Any touch here hides the undo bar; returning false leaves the touch unconsumed so normal
        // handling continues.
        mUndoAckView.setOnTouchListener((v, event) -> {
            mUndoLayout.setVisibility(View.GONE);
            return false;
        });

        mUndoButton.setOnClickListener(v -> {
            // removing the undo button
            mUndoLayout.setVisibility(View.GONE);

            // adding card again
            addCard(mDismissedPosition, mDismissedCard, true);

            if (mActionListener != null) {
                mActionListener.onCardDismissUndone(mDismissedCard);
            }
        });

        // Create a ListView-specific touch listener. ListViews are given special treatment because
        // by default they handle touches for their list items... i.e. they're in charge of drawing
        // the pressed state (the list selector), handling list item clicks, etc.
        mTouchListener = new SwipeDismissListViewTouchListener(
                mListView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        // Every row may be swiped away.
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // Each position is removed in turn; if they arrive highest first, earlier
                        // removals do not shift the later indices. The saved card and index end up
                        // as those of the last position handled.
                        for (int position : reverseSortedPositions) {
                            mDismissedCard = (AbstractCard) mAdapter.getItem(position);
                            mDismissedPosition = position;
                            removeCard(position);

                            if (mActionListener != null) {
                                mActionListener.onCardDismissed(mDismissedCard);
                            }
                        }

                        mAdapter.notifyDataSetChanged();
                        // The undo bar appears once all positions have been removed.
                        mUndoLayout.setVisibility(View.VISIBLE);
                    }
                });

        mListView.setOnScrollListener(mTouchListener.makeScrollListener());
    }

    @Override
    public void onCardViewCreated(AbstractCard card, View cardView) {
        cardView.setOnClickListener(v -> {
            if (mActionListener != null) {
                mActionListener.onCardClicked(card);
            }
        });

        cardView.setLongClickable(true);
        cardView.setOnLongClickListener(v -> {
            if (mActionListener != null) {
                mActionListener.onCardLongClicked(card);
            }

            // Returning true consumes the long press, so the click handler does not also fire.
            return true;
        });

        // With swipe dismissal off, rows get only click and long-click handlers.
        if (isSwipeDismissEnabled()) {
            cardView.setOnTouchListener(mTouchListener);
        }
    }

    /**
     * Moves the list out of the refresh container and straight into this view, then drops the
     * container; getSwipeRefreshLayout still returns the detached container after this.
     */
    public void removeSwipeView() {
        mSwipeRefresh.removeView(mListView);
        addView(mListView);
        this.removeView(mSwipeRefresh);
    }

    /**
     * Any exception from scrolling is printed and not rethrown.
     */
    public void scrollToCard(int position) {
        try {
            mListView.smoothScrollToPosition(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Offsets the list view's own content by a pixel amount, not by list rows.
     */
    public void scrollToY(int position) {
        try {
            mListView.scrollTo(0, position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ListView getScrollView() {
        return mListView;
    }

    /**
     * Index of the last card, or -1 when there are none.
     */
    public int getLastCardStackPosition() {
        return mAdapter.getCount() - 1;
    }

    /**
     * Hides the empty panel before inserting; a position outside 0..count makes the list insert
     * throw.
     */
    public void addCard(int position, AbstractCard card, boolean smoothScroll) {
        mEmptyTextLayout.setVisibility(GONE);
        mAdapter.addCard(position, card);

        if (smoothScroll) {
            scrollToCard(position);
            animateInsertCard(card);
        }
    }

    public void addCard(AbstractCard card, boolean smoothScroll) {
        mEmptyTextLayout.setVisibility(GONE);
        // addCard returns the new count, which is one past the new card's index.
        int position = mAdapter.addCard(card);

        if (smoothScroll) {
            // With three cards before the call, addCard returns 4, so the list scrolls to index 3.
            scrollToCard(position - 1);
            animateInsertCard(card);
        }
    }

    private void animateInsertCard(AbstractCard card) {
        // Runs 50 ms later on the handler's thread, after the data change has been posted; a card
        // that has no current view by then gets no animation.
        mHandler.postDelayed(() -> {
            View cardView = card.getCurrentView();

            if (cardView != null) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.card_add_animation);
                cardView.startAnimation(animation);
            }
        }, 50);
    }

    /**
     * Shows the empty panel once the last card is gone; no removal hides it.
     */
    public void removeCard(int position) {
        mAdapter.removeCard(position);

        if (mAdapter.getCount() == 0) {
            mEmptyTextLayout.setVisibility(VISIBLE);
        }
    }

    public void removeCard(AbstractCard card) {
        // A card not in the list changes nothing, apart from showing the panel again when the list
        // is already empty.
        mAdapter.removeCard(card);

        if (mAdapter.getCount() == 0) {
            mEmptyTextLayout.setVisibility(VISIBLE);
        }
    }

    public void clearCards() {
        mEmptyTextLayout.setVisibility(VISIBLE);
        // Swaps in a new empty list, leaving the previous list object unchanged.
        mAdapter.setCards(new ArrayList<>());
    }

    public int getCardCount() {
        return mAdapter.getCount();
    }

    public void setActionListener(CardsViewActionListener actionListener) {
        this.mActionListener = actionListener;
    }

    public void setEmptyLabel(String label) {
        // findViewById returns null when the layout lacks the id, hence the check before setting
        // text.
        if (mEmptyLabel != null) {
            mEmptyLabel.setText(label);
        }
    }

    public void setInstructionLabel(String label) {
        if (mInstructionLabel != null) {
            mInstructionLabel.setText(label);
        }
    }

    public void setEmptyBackgroundColor(int color) {
        mEmptyTextLayout.setBackgroundColor(color);
    }

    public AbstractCard getCard(int position) {
        return (AbstractCard) mAdapter.getItem(position);
    }

    /**
     * Uses the list's current width, which is 0 before the list is laid out, so call this after
     * layout.
     */
    public int getTotalHeight() {
        // Each child is measured at the list's width, so text that wraps there counts all its
        // lines.
        int desiredWidth = MeasureSpec.makeMeasureSpec(mListView.getWidth(), MeasureSpec.EXACTLY);
        View childView = null;
        int totalHeight = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            // The previous child is passed as convertView, but the adapter builds a fresh view
            // every time, and each view also passes through onCardViewCreated.
            childView = mAdapter.getView(i, childView, mListView);
            // An UNSPECIFIED height lets each card report its full natural height.
            childView.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
            totalHeight = totalHeight + childView.getMeasuredHeight();
        }

        // Adds one divider between each pair of cards; with no cards there is none.
        totalHeight += mListView.getDividerHeight() * Math.max(0, mAdapter.getCount() - 1);

        // Three cards of 100 px each with a 2 px divider give 300 + 2 × 2 = 304.
        return totalHeight;
    }

    /**
     * Fixes the list height to the sum from getTotalHeight, so every card fits without scrolling;
     * it needs the layout params that the list has once it sits in its parent.
     */
    public void resizeToContents() {
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        params.height = getTotalHeight();

        mListView.setLayoutParams(params);
        mListView.requestLayout();
    }

    public void setSwipeDismissEnabled(boolean swipeDismissEnabled) {
        this.mSwipeDismissEnabled = swipeDismissEnabled;
    }

    public boolean isSwipeDismissEnabled() {
        return mSwipeDismissEnabled;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefresh;
    }
}
