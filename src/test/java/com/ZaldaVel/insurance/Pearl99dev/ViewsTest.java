/*
 * Checks three custom views that are measured or attached outside any real screen. Each
 * AspectRatioImageView is built from an attribute set and given a ShapeDrawable whose only
 * property is an intrinsic size. Each expected measurement can therefore be traced from the
 * drawable's ratio and the measure specs. TintableImageView is checked for the colour filter it
 * derives from its tint attribute and from setTint. DetachingRecyclerView is checked for dropping
 * its adapter once it is removed from an attached window.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * The fit mode is passed as an attribute string. A width ratio is optional; when given,
     * ratioParent names the view with the android content id as the ancestor the ratio refers to.
     */
    private static AspectRatioImageView imageView(String fit, String widthRatio, int width, int height) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (widthRatio != null)
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioParent, "@android:id/content");
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        // A ShapeDrawable with only intrinsic sizes gives the view an aspect ratio without any
        // bitmap.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    private static View measured(View view, int widthSpec, int heightSpec) {
        // Only measures the view, with no layout pass; callers read getMeasuredWidth and
        // getMeasuredHeight.
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawable() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        // Fit "1" with an exact width of 300 and a 600x400 drawable gives a height of 300 * 400 /
        // 600 = 200, even though the height spec is unspecified.
        View fitWidth = measured(imageView("1", null, 600, 400), exactly300, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, fitWidth.getMeasuredWidth());
        assertEquals(200, fitWidth.getMeasuredHeight());

        // Fit "2" with an exact height of 300 and a 2:1 drawable gives a width of 600, even though
        // the width spec is unspecified.
        View fitHeight = measured(imageView("2", null, 200, 100), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), exactly300);
        assertEquals(600, fitHeight.getMeasuredWidth());
        assertEquals(300, fitHeight.getMeasuredHeight());

        // Fit "3" with a 2:1 drawable: a height of 300 would need a width of 600, which is over
        // the 400 limit, so the width is 400 and the height 400 / 2 = 200.
        View fitBoth = measured(imageView("3", null, 200, 100), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), exactly300);
        assertEquals(400, fitBoth.getMeasuredWidth());
        assertEquals(200, fitBoth.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewKeepsWithinTheNamedAncestorsRatio() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured. These 1000x1000 layout params are the only size it has,
        // and the expected 500 is half of 1000.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        // The middle frame keeps the ancestor from being the direct parent, so ratioParent has to
        // be found further up the tree.
        FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(middle);
        AspectRatioImageView view = imageView("3", "0.5", 100, 100);
        middle.addView(view);
        int atMost800 = MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST);
        measured(view, atMost800, atMost800);
        // A width ratio of 0.5 against 1000 gives 500, inside the 800 limit, and the square
        // drawable makes the height 500 as well.
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(500, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsFromItsAttributeAndSetTint() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build();
        TintableImageView view = new TintableImageView(RuntimeEnvironment.getApplication(), attrs);
        // The tint attribute alone yields SRC_IN. The comparison works because
        // PorterDuffColorFilter equality compares colour and mode.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        view.setTint(ColorStateList.valueOf(Color.BLUE), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        // A null tint clears the filter entirely; it does not fall back to the attribute's red.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // setupActivity supplies a window, so adding the recycler to the content view attaches it
        // and removing it detaches it.
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(recycler);
        // While attached, the adapter set above is still present.
        assertNotNull(recycler.getAdapter());
        content.removeView(recycler);
        // Removing the view detaches it, and the view then clears its own adapter.
        assertNull(recycler.getAdapter());
    }
}
