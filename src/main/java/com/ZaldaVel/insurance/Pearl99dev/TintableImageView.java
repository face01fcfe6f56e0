/*
 * Extends ImageView with a tint, read from the tint styleable attribute or set through setTint,
 * and applied as a colour filter with a PorterDuff mode. The tint is a ColorStateList, so the
 * colour chosen depends on the view's current drawable state. drawableStateChanged reapplies it
 * whenever that state changes and the list is stateful.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha shape and replaces its colours with the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * A non-zero resource id is resolved through AppCompatResources, which can load
     * color-state-list resources on older platform versions. Otherwise the attribute's inline
     * value is read, and tintList stays null when the attribute is absent. A missing resource is
     * ignored, leaving the view untinted.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null)
            try {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int resourceId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (resourceId != 0)
                    // Prefer resolving the tint as a color state list resource
                    tintList = AppCompatResources.getColorStateList(context, resourceId);
                else tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
                array.recycle();
                applyTint();
            } catch (Resources.NotFoundException ex) {
                // ignored
            }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Stateless lists give the same colour in every state, so only stateful ones need
        // reapplying, for example to switch colour when pressed.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }

    /**
     * Sets the tint list and blending mode used to tint the source image.
     *
     * @param tint
     *            the tint passed to the image's color filter
     * @param mode
     *            the blending mode used to apply the tint
     */
    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        this.tintMode = mode;

        if (tint != null) {
            // Color.TRANSPARENT is the fallback when no state in the list matches. A null tint
            // clears the filter, and tintList is still set to null.
            super.setColorFilter(tint.getColorForState(getDrawableState(), Color.TRANSPARENT), mode);
            invalidate();
        } else super.clearColorFilter();
    }

    private void applyTint() {
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
    }
}
