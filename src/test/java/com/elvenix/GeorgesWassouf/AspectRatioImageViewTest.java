/*
 * Checks how AspectRatioImageView sizes itself from its drawable and from a ratio of the ancestor
 * named by ratioTargetId. view() builds one from attributes holding the constraint flags and the
 * two ratios, and gives it a 400x200 drawable. measure() places it under a FrameLayout that
 * carries that id and a chosen size, then measures it within a 600 by 600 AT_MOST bound. Every
 * expected number is the target size times a ratio, with the 2:1 drawable shape setting the other
 * side.
 */
package com.elvenix.GeorgesWassouf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String flags, String widthRatio, String heightRatio) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.constrainDimensions, flags)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .addAttribute(R.attr.ratioTargetId, "@id/list")
                .build());
        // A 2:1 bitmap, so every expected size has width = 2 x height.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // Giving the bitmap the display's density keeps BitmapDrawable from scaling it, so the
        // intrinsic size stays exactly 400x200 pixels.
        bitmap.setDensity(activity.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
        return view;
    }

    private AspectRatioImageView measure(String flags, String widthRatio, String heightRatio, int width, int height) {
        AspectRatioImageView view = view(flags, widthRatio, heightRatio);
        FrameLayout target = new FrameLayout(activity);
        // The id matches the @id/list given as ratioTargetId, so this FrameLayout is the ancestor
        // the view looks for.
        target.setId(R.id.list);
        target.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The target is never measured or laid out, so its width and height reach the view only
        // through these params.
        target.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        // A 600 AT_MOST bound is larger than every expected result, so the target's ratio, not
        // this bound, decides the size.
        view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void sizesItselfByItsDrawableAndTheTargetRatio() {
        // Width bound: half of the 400-wide target gives 200, so a 400x200 drawable is 100 high.
        assertEquals(100, measure("1", "0.5", "1", 400, 400).getMeasuredHeight());
        // Both bounds: 200 wide by 600 high keeps the ratio, 200x100.
        AspectRatioImageView both = measure("3", "0.5", "1", 400, 600);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
        // Height bound only: a quarter of the 400-high target makes it 200 wide.
        assertEquals(200, measure("2", "1", "0.25", 400, 400).getMeasuredWidth());
    }

    @Test
    public void withNoAncestorOfTheTargetIdOrAnUnboundedHeightTheImageKeepsItsSize() {
        // In the window no ancestor has the target id: the walk ends at the window's root, and the
        // 400x200 drawable fills the 600-wide bound.
        AspectRatioImageView view = view("3", "0.5", "1");
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST));
        assertEquals(600, view.getMeasuredWidth());
        // A vertical scroller's UNSPECIFIED height of 0 bounds nothing: the width alone sizes it.
        view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // 600 / 2 = 300: the width keeps the 600 bound and the 2:1 drawable halves it.
        assertEquals(300, view.getMeasuredHeight());
    }
}
