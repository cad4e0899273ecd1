/*
 * Checks custom views built from Robolectric attribute sets. For SlidingPanel it checks the
 * duration attribute and its default, hiding when an animation ends, and that SavedState survives
 * a parcel. For TintableImageView it checks the colour filter set from a plain colour, from a
 * state list before and after pressing, and its removal with a null tint.
 */
package com.valleno.ftr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static int filterColour(TintableImageView view) {
        return ((PorterDuffColorFilter) view.getColorFilter()).getColor();
    }

    @Test
    public void slidingPanelTakesItsDurationFromXmlAndHidesWhenAnAnimationEnds() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "450").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        // duration is read by reflection under that exact field name, so renaming the field breaks
        // this test.
        assertEquals(450, (int) ReflectionHelpers.getField(panel, "duration"));
        SlidingPanel plain = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        // 300 is what the panel uses when no duration attribute is given.
        assertEquals(300, (int) ReflectionHelpers.getField(plain, "duration"));

        // The listener is called with a null animation, so it must not use its argument to hide
        // the panel.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void slidingPanelSavedStateSurvivesAParcel() {
        Parcel in = Parcel.obtain();
        // The parcel is built by hand in the order SavedState reads it: the super state first,
        // then one int.
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(42);
        in.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(in);

        Parcel out = Parcel.obtain();
        state.writeToParcel(out, 0);
        out.setDataPosition(0);
        assertEquals(42, SlidingPanel.SavedState.CREATOR.createFromParcel(out).value);
    }

    @Test
    public void tintableImageViewTintsFromAColourOrAStateList() {
        TintableImageView plain = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build());
        assertEquals(0xff00ff00, filterColour(plain));

        TintableImageView stateful = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@color/control_states").build());
        // With no state set, the state list gives its default colour; pressing re-tints the view
        // to the pressed colour.
        assertEquals(0xff3f51b5, filterColour(stateful));
        stateful.setPressed(true);
        assertEquals(0xffff9800, filterColour(stateful));

        // A null tint removes the colour filter entirely rather than setting a transparent one.
        stateful.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(stateful.getColorFilter());
    }
}
