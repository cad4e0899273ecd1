/*
 * Tints an image's drawable with the colour that a ColorStateList gives for the view's current
 * drawable state, applied as a colour filter with a PorterDuff mode. The list comes from the tint
 * attribute when the view is built, or from setTint. drawableStateChanged applies the tint again
 * for lists that vary with state.
 */
package com.valleno.ftr;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} that has support for
 * {@link android.content.res.ColorStateList}s for tinting.
 */
public class TintableImageView extends ImageView {

    /**
     * SRC_IN keeps the drawable's alpha and replaces its colour with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    /**
     * Specifies the tint that should be applied to the drawable image.
     * This colour will be applied to the current drawable state.
     */
    public final void setTint(ColorStateList colour, PorterDuff.Mode mode) {
        tintList = colour;
        tintMode = mode;

        if (colour != null) {
            // When no state matches, the fallback colour is 0, which is fully transparent, so with
            // SRC_IN the image would not be visible.
            final int color = colour.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, mode);
            invalidate();
        } else {
            // A null list also clears tintList, so later state changes no longer apply a tint.
            super.clearColorFilter();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            // A NotFoundException is caught and ignored, so a missing colour resource leaves the
            // image untinted instead of failing inflation.
            try {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                final int colorId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource reference is resolved through AppCompatResources, which supports
                // colour lists on older platforms. An inline colour is read directly, and with no
                // attribute set the list is null.
                tintList = colorId != 0 ? AppCompatResources.getColorStateList(context, colorId) : a.getColorStateList(R.styleable.TintableImageView_tint);
                a.recycle();
                applyTint();
            } catch (Resources.NotFoundException nfe) { }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can give a different colour after a state change, so other lists
        // skip the extra filter update.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
