/*
 * A horizontal navigation-drawer row that inflates its own icon-and-title layout into itself and
 * reads an optional iconTints colour state list from XML attributes. setContent loads an icon
 * drawable, wraps it so the tint list can be applied, and sets the title from a string resource.
 */
package com.alrirel.billpaymentreminder.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.alrirel.billpaymentreminder.R;

public class NavDrawerItemView extends ForegroundLinearLayout {
    private ColorStateList mIconTints;

    public NavDrawerItemView(Context context) {
        this(context, null);
    }

    public NavDrawerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.navdrawer_item_view, this, true);

        // The TypedArray is recycled after reading. The tint list is stored only when the
        // attribute is present; otherwise mIconTints stays null and icons are left untinted.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavDrawerItemView);
        if (a.hasValue(R.styleable.NavDrawerItemView_iconTints)) {
            mIconTints = a.getColorStateList(R.styleable.NavDrawerItemView_iconTints);
        }
        a.recycle();
    }

    public void setContent(int iconResId, int titleResId) {
        // A non-positive icon id skips the icon entirely and leaves whatever the icon view already
        // shows. The title is set in every case.
        if (iconResId > 0) {
            Drawable icon = ContextCompat.getDrawable(getContext(), iconResId);
            // Wrapping lets DrawableCompat apply the tint list on platform versions without native
            // drawable tinting.
            icon = DrawableCompat.wrap(icon);
            if (mIconTints != null) {
                DrawableCompat.setTintList(icon, mIconTints);
            }
            ImageView iconView = findViewById(R.id.icon);
            iconView.setImageDrawable(icon);
        }

        ((TextView) findViewById(R.id.title)).setText(titleResId);
    }
}
