/*
 * Sizes an ImageView from the aspect ratio of its drawable while it is being measured. The
 * constructor reads the fit mode, an ancestor id and two ratios from XML attributes into final
 * fields. onMeasure first works out the content size from the parent's measure specs minus
 * padding. It may then shrink that size to a fraction of a named ancestor's size. It finally hands
 * exact specs, scaled to the drawable's intrinsic dimensions, to ImageView's own measuring.
 */
package com.obratix.pikatansikatanlondo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * <p>Subclass of ImageView that sizes itself from the aspect ratio
 * of the drawable it displays. The "fit" flags choose whether the
 * width, the height or both are used to scale the drawable, and an
 * optional ancestor view id with width and height ratios bounds the
 * available space to a fraction of that ancestor's size.
 * </p>
 */

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);

        // The TypedArray must be recycled, which happens once all attributes have been read.
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);

        // Fit flags: 1 = width, 2 = height.
        fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_ariv_fit, 0) & 1) == 1);
        // A fit value of 3 sets both bits, so both flags become true.
        fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_ariv_fit, 0) & 2) == 2);
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_ariv_parentId, View.NO_ID);
        // A ratio of 1 is the default, and the ancestor bound is only computed when at least one
        // ratio differs from it.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_heightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

        final int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        final int availableHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();

        // These are content sizes with padding removed. They can be zero or negative when the spec
        // size is 0 or smaller than the padding.
        double adjustedWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double adjustedHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
        	ViewParent parent = this.getParent();
        	// Walks up the view tree to the first ancestor with the matching id. The walk stops at
        	// the first parent that is not a View, leaving the sizes unbounded when no ancestor
        	// matches.
        	while(parent instanceof View) {
        		View parentAsView = (View)parent;
        		if (parentAsView.getId() == parentId) {
                	ViewGroup.LayoutParams parentLayoutParams = parentAsView.getLayoutParams();
                	if (parentLayoutParams != null) {
                    	final double upperBoundWidth;
                    	final double upperBoundHeight;
                    	// A positive layout width is a fixed size and is used directly.
                    	// MATCH_PARENT, WRAP_CONTENT and 0 fall back to the ancestor's last
                    	// measured width. For example, a width of 400 with ratio 0.5 and padding
                    	// 20 gives a bound of 180.
                    	if (parentLayoutParams.width > 0) {
                        	upperBoundWidth = (parentLayoutParams.width * widthRatio) - paddingHorizontal;
                    	} else {
                        	upperBoundWidth = (parentAsView.getMeasuredWidth() * widthRatio) - paddingHorizontal;
                    	}
                    	if (parentLayoutParams.height > 0) {
                        	upperBoundHeight = (parentLayoutParams.height * heightRatio) - paddingVertical;
                    	} else {
                        	upperBoundHeight = (parentAsView.getMeasuredHeight() * heightRatio) - paddingVertical;
                    	}
                    	// A bound only ever shrinks the size, and is ignored when it is not
                    	// positive.
                    	if ((upperBoundWidth > 0) && (adjustedWidth > upperBoundWidth)) {
                        	adjustedWidth = upperBoundWidth;
                    	}
                    	if ((upperBoundHeight > 0) && (adjustedHeight > upperBoundHeight)) {
                        	adjustedHeight = upperBoundHeight;
                    	}
                	}
            	// The walk ends at the first id match, even when that ancestor has no layout
            	// params.
            	break;
        		} else {
        			parent = parentAsView.getParent();
        		}
        	}
        }

        final Drawable  d = getDrawable();

        if ((d != null) && ((fitWidth) || (fitHeight))) {
            if ((fitWidth) && (fitHeight)) {
                    // Fit to both width and height:

                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size, which report -1, get ImageView's default
                // measuring.
                if ((intrinsicWidth <= 0) || (intrinsicHeight <= 0)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // For a 300x300 content area and a 600x400 drawable, the factors are 0.5 and
                    // 0.75. The smaller one gives 300x200, rounded and padded, as EXACTLY specs.
                    // Math.abs turns a negative content size into a positive factor.
                    final double scalingFactor = Math.min( Math.abs(adjustedWidth / intrinsicWidth), Math.abs(adjustedHeight / intrinsicHeight) );
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec( (int)(scalingFactor * intrinsicWidth + 0.5) + paddingHorizontal, View.MeasureSpec.EXACTLY ),
                                    View.MeasureSpec.makeMeasureSpec( (int)(scalingFactor * intrinsicHeight + 0.5) + paddingVertical, View.MeasureSpec.EXACTLY) );
                }
            } else if (fitWidth) {
                    // Fit to width:

                final double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Height follows the width: for a content width of 300 and a 600x400 drawable
                    // it becomes 200 plus vertical padding. The width spec passes through
                    // unchanged.
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec( (int)(0.5 + adjustedWidth * d.getIntrinsicHeight() / intrinsicWidth) + paddingVertical, View.MeasureSpec.EXACTLY) );
                }
            } else {
                    // Fit to height:

                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Width follows the height the same way, and the height spec passes through
                    // unchanged.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec( (int)(0.5 + adjustedHeight * d.getIntrinsicWidth() / intrinsicHeight) + paddingHorizontal, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                }
            }
        } else {
            // Reached when there is no drawable or no fit flag is set.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    } // onMeasure

}
