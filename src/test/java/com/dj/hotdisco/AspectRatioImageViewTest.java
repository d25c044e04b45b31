/*
 * Measures AspectRatioImageView under given MeasureSpecs and compares the result as a "WxH"
 * string. Each view shows a 100 x 50 drawable inside 10 px padding, so every expected size is the
 * drawable times a scale plus 20 on each axis. The second test nests views in FrameLayouts
 * carrying the parentViewId id. It checks that only the nearest such ancestor, scaled by
 * widthRatio and heightRatio, limits the space.
 */
package com.dj.hotdisco;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view inflated from its attributes, showing a 100 x 50 drawable, with 10 px padding all round. */
    private static AspectRatioImageView view(String dynamicSize, String widthRatio, String heightRatio) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dynamicSize, dynamicSize)
                .addAttribute(R.attr.parentViewId, "@id/music_controls");
        // A null ratio adds no attribute, so the view's own default applies.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
        }
        if (heightRatio != null) {
            attrs.addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        view.setPadding(10, 10, 10, 10);
        return view;
    }

    /**
     * Returns one string so a single assert compares width and height together.
     */
    private static String measure(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesOneSideFromTheOtherOrFitsInside() {
        // height from width: 280 px inside the padding scale the drawable by 2.8
        assertEquals("300x160", measure(view("height", null, null), makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST)));
        // width from height: 100 px inside the padding scale it by 2
        assertEquals("220x120", measure(view("width", null, null), makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(120, EXACTLY)));
        // both: the smaller scale keeps the drawable inside the box
        AspectRatioImageView fit = view("height|width", null, null);
        assertEquals("300x160", measure(fit, makeMeasureSpec(300, AT_MOST), makeMeasureSpec(400, AT_MOST)));
        // The padding leaves 280 x 80, giving scales of 2.8 and 1.6. The smaller, 1.6, wins: 160 +
        // 20 wide by 80 + 20 high.
        assertEquals("180x100", measure(fit, makeMeasureSpec(300, AT_MOST), makeMeasureSpec(100, AT_MOST)));
    }

    @Test
    public void availableSpaceIsCappedByTheNearestAncestorWithTheId() {
        int big = makeMeasureSpec(1000, AT_MOST);
        // ancestor 400 x 600: width 400 * 0.5 - 20 = 180 gives a scale of 1.8
        AspectRatioImageView capped = view("height|width", "0.5", null);
        // The 1 x 1 frame in between has no id, so its size does not cap the view; the search goes
        // on to the outer frame. outer is kept for the window case below.
        FrameLayout outer = frame(R.id.music_controls, 400, 600, frame(View.NO_ID, 1, 1, capped));
        assertEquals("200x110", measure(capped, big, big));
        // height 600 * 0.1 - 20 = 40 gives a scale of 0.8
        AspectRatioImageView low = view("height|width", null, "0.1");
        // The frame still holds low as its child, so its return value need not be kept.
        frame(R.id.music_controls, 400, 600, low);
        assertEquals("100x60", measure(low, big, big));
        // with both ratios 1 the ancestor does not cap
        AspectRatioImageView uncapped = view("height|width", "1", "1");
        frame(R.id.music_controls, 400, 600, uncapped);
        // The padding leaves 980 of the 1000, a scale of 9.8: 980 + 20 wide and 490 + 20 high.
        assertEquals("1000x510", measure(uncapped, big, big));
        // only the nearest one counts: 200 * 0.5 - 20 = 80
        AspectRatioImageView nearest = view("height|width", "0.5", null);
        frame(R.id.music_controls, 400, 600, frame(R.id.music_controls, 200, 200, nearest));
        assertEquals("100x60", measure(nearest, big, big));

        // in a window, with no ancestor of that id, the view keeps the whole space
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the id leaves capped with no ancestor to find, now while attached to a window
        // instead of in detached frames.
        outer.setId(View.NO_ID);
        activity.setContentView(outer);
        assertEquals("1000x510", measure(capped, big, big));
    }

    private static FrameLayout frame(int id, int width, int height, View child) {
        FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
        frame.setId(id);
        frame.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        frame.addView(child);
        return frame;
    }
}
