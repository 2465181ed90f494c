/*
 * Card contract: build a fresh row view, and return its current one.
 */
package com.alrirel.cards;

import android.view.View;
import android.view.ViewGroup;

public interface AbstractCard {
    public View getCurrentView();
    public View getView(ViewGroup parent);
}
