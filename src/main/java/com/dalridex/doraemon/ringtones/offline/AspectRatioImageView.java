/*
 * Sizes an image view so it follows its drawable's intrinsic aspect ratio. The constructor reads a
 * fit-mode bit mask, an optional ancestor id and two ratio multipliers from XML attributes.
 * onMeasure starts from the spec sizes minus padding and may cap them by that ancestor's size
 * times the ratios. It then hands ImageView EXACTLY specs for the fitted dimensions. With no
 * drawable, no fit flag or a non-positive intrinsic size, the incoming specs pass through
 * unchanged.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that scales one or both of its dimensions to keep the aspect
 * ratio of its drawable, optionally bounded by an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * A fitMode of 3 sets both flags, and the image then fits inside both bounds instead of
     * following one side.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Stays -1 when the ratioAnchor attribute is absent, and -1 means no ancestor is searched.
     */
    private final int anchorViewId;
    /**
     * Multipliers for the anchor's width and height; when both are 1.0 the anchor search is
     * skipped even if an anchor id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Inflation constructor; it delegates with defStyle 0, so only the attributes and theme supply
     * values.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs,
            R.styleable.AspectRatioImageView, defStyle, 0);
        // fitMode holds the scale flags: 1 = width, 2 = height
        matchWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        matchHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
        anchorViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioAnchor, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // All attribute reads must happen before this, since a recycled TypedArray must not be
        // read again.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        final int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        // figure out what padding is being used
        int paddingx = getPaddingLeft() + getPaddingRight();
        int paddingy = getPaddingTop() + getPaddingBottom();

        // default image dimensions to view size (with view padding)
        double reqw = MeasureSpec.getSize(widthMeasureSpec) - paddingx;
        double reqh = MeasureSpec.getSize(heightMeasureSpec) - paddingy;

        // if there is an anchor view, use its dimensions as maxima
        // (if either dimension is zero, it will be ignored)
        if (anchorViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = this.getParent();
            while (parent != null) {
                View anchor;
                if ((anchor = (View) parent).getId() == anchorViewId) {
                    ViewGroup.LayoutParams params = anchor.getLayoutParams();
                    if (params != null) {
                        // A fixed layout size wins; for MATCH_PARENT or WRAP_CONTENT the anchor's
                        // last measured size is used. Example: width 400, widthRatio 0.5, paddingx
                        // 20 gives altw 180.
                        double altw = ((params.width > 0) ? params.width : anchor.getMeasuredWidth())
                            * widthRatio - paddingx;
                        double alth = ((params.height > 0) ? params.height : anchor.getMeasuredHeight())
                            * heightRatio - paddingy;

                        // The cap only ever lowers the size, so with altw 180 a reqw of 300
                        // becomes 180 while a reqw of 150 stays.
                        if (altw > 0 && reqw > altw)
                            reqw = altw;

                        if (alth > 0 && reqh > alth)
                            reqh = alth;
                    }
                    // The search stops at the first matching ancestor, even when it has no layout
                    // params.
                    break;
                }
                parent = anchor.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (matchWidth && matchHeight) {
                // Fit within both dimensions, keeping the aspect ratio
                double dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
                if (dw > 0 && dh > 0) {
                    // The smaller scale keeps both sides inside the bounds: reqw 300, reqh 400 and
                    // a 200x100 drawable give scales 1.5 and 4, so 1.5 and a 300x150 image before
                    // padding.
                    double scale = Math.min(Math.abs(reqw / dw), Math.abs(reqh / dh));

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (dw * scale + .5) + paddingx, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (dh * scale + .5) + paddingy, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                // Scale height relative to width
                int rw = widthMeasureSpec;
                int rh = heightMeasureSpec;

                double dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
                if (dw > 0) {
                    // Only the height is forced; the width keeps the incoming spec. Example: reqw
                    // 300 and a 200x100 drawable give 150 plus paddingy.
                    rh = MeasureSpec.makeMeasureSpec((int) (reqw * dh / dw + .5) + paddingy, MeasureSpec.EXACTLY);
                    super.onMeasure(rw, rh);
                } else {
                    // getIntrinsicWidth returns -1 for drawables with no intrinsic size, and those
                    // are measured as a plain ImageView.
                    super.onMeasure(rw, rh);
                }
            } else if (matchHeight) {
                // Scale width relative to height
                int rw = widthMeasureSpec;
                int rh = heightMeasureSpec;

                double dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
                if (dh > 0) {
                    // The mirror of the width case: reqh 150 and a 200x100 drawable give a width
                    // of 300 plus paddingx, and the height spec is kept.
                    rw = MeasureSpec.makeMeasureSpec((int) (reqh * dw / dh + .5) + paddingx, MeasureSpec.EXACTLY);
                    super.onMeasure(rw, rh);
                } else {
                    super.onMeasure(rw, rh);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
