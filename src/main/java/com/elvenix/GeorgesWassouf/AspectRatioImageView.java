package com.elvenix.GeorgesWassouf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself to its drawable's aspect ratio within the measured bounds. Those
 * bounds can be capped by a scaled size of the ancestor whose id is ratioTargetId.
 */
public class AspectRatioImageView extends ImageView {
    private final int ratioTargetId;
    private final boolean constrainWidth;
    private final boolean constrainHeight;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // constrainDimensions is a bit mask: 0x01 constrains width, 0x02 constrains height. With
        // both bits set, the drawable is fitted inside both bounds.
        constrainWidth = (a.getInt(R.styleable.AspectRatioImageView_constrainDimensions, 0) & 0x01) == 0x01;
        constrainHeight = (a.getInt(R.styleable.AspectRatioImageView_constrainDimensions, 0) & 0x02) == 0x02;
        // NO_ID means no target view, and the ancestor search in onMeasure is skipped.
        ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTargetId, NO_ID);
        // Both ratios default to 1. With both at 1 the ancestor search is skipped, even when a
        // target id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        //  Calculate the necessary max width and height; an UNSPECIFIED spec sets no bound
        double maxWidth = (widthMode == MeasureSpec.UNSPECIFIED)? Double.POSITIVE_INFINITY : widthSize - paddingWidth;
        double maxHeight = (heightMode == MeasureSpec.UNSPECIFIED)? Double.POSITIVE_INFINITY : heightSize - paddingHeight;

        //  Constrain to a ratio of a 2nd dimension?
        //  Either width, or height is defined by ratioTargetId
        if ((ratioTargetId != NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            View currentView = (View) this.getParent();

            // Walks up the parents until one has the target id. If none matches, the bounds stay
            // at the spec sizes minus padding.
            while (currentView != null) {
                //  Is this our target dimension?
                if (currentView.getId() == ratioTargetId) {
                    ViewGroup.LayoutParams lp = currentView.getLayoutParams();

                    if (lp != null) {
                        //  If the width attribute of that dimension
                        //  is set to a fixed value, use it as target
                        //  otherwise use that view's actual measured size
                        double targetWidth = (lp.width > 0)?
                            lp.width : currentView.getMeasuredWidth();
                        //  Same with height
                        double targetHeight = (lp.height > 0)?
                            lp.height : currentView.getMeasuredHeight();

                        if (widthRatio != 1) {
                            targetWidth *= widthRatio;
                        }

                        if (heightRatio != 1) {
                            targetHeight *= heightRatio;
                        }

                        targetWidth -= paddingWidth;
                        targetHeight -= paddingHeight;

                        // The target can only shrink the bounds, never grow them, and non-positive
                        // targets are ignored. E.g. spec width 600 with padding 20 gives maxWidth
                        // 580; a target width of 400 at ratio 0.5 gives 200 - 20 = 180, so
                        // maxWidth becomes 180.
                        if ((targetWidth > 0) && (maxWidth > targetWidth)) {
                            maxWidth = targetWidth;
                        }

                        if ((targetHeight > 0) && (maxHeight > targetHeight)) {
                            maxHeight = targetHeight;
                        }
                    }

                    break;
                }

                // The top view's parent (the window's root) is no View, and ends the walk.
                ViewParent parent = currentView.getParent();
                currentView = (parent instanceof View)? (View) parent : null;
            }
        }

        Drawable drawable = this.getDrawable();

        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (constrainWidth && constrainHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();

            // Drawables without an intrinsic size report -1 (a ColorDrawable, for example), so
            // default measuring is used, as it is when neither dimension is bounded.
            if (intrinsicWidth <= 0 || intrinsicHeight <= 0 || Double.isInfinite(maxWidth) && Double.isInfinite(maxHeight)) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The smaller scale keeps both dimensions inside the bounds, and +0.5 rounds to the
            // nearest pixel. E.g. a 400x300 drawable in 200x200 gives scales 0.5 and 0.667; 0.5
            // wins, giving 200x150 plus padding.
            double scale = Math.min(
                Math.abs(maxWidth / intrinsicWidth),
                Math.abs(maxHeight / intrinsicHeight));

            super.onMeasure(
                MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY));

            return;
        }

        if (constrainWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();

            // Only the width is checked because it is the divisor. A zero intrinsic height yields
            // a zero content height. An unbounded width leaves default measuring.
            if (intrinsicWidth <= 0 || Double.isInfinite(maxWidth)) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Width spec passes through unchanged, and height follows from maxWidth. E.g. maxWidth
            // 300 with a 400x200 drawable gives 150 plus paddingHeight.
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((int) (0.5 + maxWidth * intrinsicHeight / intrinsicWidth) + paddingHeight, MeasureSpec.EXACTLY));

            return;
        }

        if (constrainHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();

            if (intrinsicHeight <= 0 || Double.isInfinite(maxHeight)) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Mirror of the width case. E.g. maxHeight 100 with a 400x200 drawable gives 200 plus
            // paddingWidth.
            super.onMeasure(
                MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * intrinsicWidth / intrinsicHeight) + paddingWidth, MeasureSpec.EXACTLY),
                heightMeasureSpec);

            return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
