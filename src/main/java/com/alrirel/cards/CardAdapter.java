/*
 * Backs a list widget with a mutable list of cards, asking each card to build its own row view and
 * passing every built view to an optional listener so the owner can attach handlers. Each method
 * that changes the list calls notifyDataSetChanged afterwards so the list redraws.
 */
package com.alrirel.cards;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CardAdapter extends BaseAdapter {

    private List<AbstractCard> mCards;
    private EventListener mEventListener;

    public CardAdapter(List<AbstractCard> cards, EventListener eventListener) {
        this.mCards = cards;
        this.mEventListener = eventListener;
    }

    @Override
    public int getCount() {
        return mCards.size();
    }

    @Override
    public Object getItem(int position) {
        return mCards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AbstractCard card = (AbstractCard) getItem(position);
        View cardView = card.getView(parent);

        if (mEventListener != null) {
            mEventListener.onCardViewCreated(card, cardView);
        }

        return cardView;
    }

    public void setCards(ArrayList<AbstractCard> cards) {
        this.mCards = cards;
        notifyDataSetChanged();
    }

    /**
     * Returns the count after appending, which is the new card's index plus one; appending to two
     * cards returns 3.
     */
    public int addCard(AbstractCard card) {
        mCards.add(card);
        notifyDataSetChanged();

        return mCards.size();
    }

    public void addCard(int position, AbstractCard card) {
        mCards.add(position, card);
        notifyDataSetChanged();
    }

    public void removeCard(int position) {
        mCards.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Removal matches by equals, and the list is only notified when a card was actually found and
     * removed.
     */
    public void removeCard(AbstractCard card) {
        if (mCards.remove(card)) {
            notifyDataSetChanged();
        }
    }

    public interface EventListener {
        public void onCardViewCreated(AbstractCard card, View cardView);
    }
}
