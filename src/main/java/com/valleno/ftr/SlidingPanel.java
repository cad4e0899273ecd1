/*
 * Extends a vertical or horizontal layout so that XML can set an animation duration, which
 * defaults to 300 ms, and loads the fade animation resource when the view is built. The listener
 * switches the panel to GONE once an animation that it is attached to finishes. SavedState carries
 * one int in a parcel after the base view state.
 */
package com.valleno.ftr;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    /**
     * Hiding happens in onAnimationEnd rather than at the start, so the panel stays visible while
     * the animation runs; it only acts on animations that have this listener set.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override public final void onAnimationStart(Animation animation) {}
        @Override public final void onAnimationRepeat(Animation animation) {}
        @Override public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Zero for defStyleAttr and defStyleRes means only the XML attributes and the theme are
        // read, with no default style; the TypedArray is pooled, so recycle() must follow.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 ms when the XML does not set it.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int value;

        /**
         * The base state must be read first because writeToParcel writes it before value; both
         * must keep the same order.
         */
        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState from a parcel when the view
         * state is restored.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override public final SavedState createFromParcel(Parcel in) { return new SavedState(in); }
            @Override public final SavedState[] newArray(int size) { return new SavedState[size]; }
        };
    }
}
