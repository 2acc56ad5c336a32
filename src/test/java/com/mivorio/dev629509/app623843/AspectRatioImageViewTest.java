/*
 * Checks how AspectRatioImageView sizes itself around a 200 by 100 image, with each view built
 * from an attribute set made in code. With aspect "width" the height follows the width. With a
 * named parent and ratios the view fits inside that share of the parent. A parent id that is not
 * in the window leaves the plain aspect rule in force.
 */
package com.mivorio.dev629509.app623843;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Every view gets the same 2:1 bitmap, so each expected height is half the width: a width of
     * 300 gives a height of 150.
     */
    private AspectRatioImageView view(AttributeSet attributes) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), image));
        return view;
    }

    @Test
    public void heightFollowsTheWidth() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, "width").build());
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothAspectsFitInsideTheRatioOfTheNamedParent() {
        // The parent is 400 by 400 and both ratios are 0.5, so the box is 200 by 200, and the 2:1
        // image fills its width: 200 by 100.
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect, "width|height")
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(android.R.id.content);
        parent.addView(view, new FrameLayout.LayoutParams(400, 400));
        // The parent is never measured here, so its 400 by 400 size is given only through its
        // layout params.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aNamedParentMissingFromTheWindowLeavesTheSizeToTheAspect() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect, "width")
                .addAttribute(R.attr.parentId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        // The window holds no view with android:id/list, so widthRatio 0.5 is expected to have no
        // effect and a width of 300 still gives 150.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(150, view.getMeasuredHeight());
    }
}
