/*
 * Checks that a view set to keep its aspect ratio and fit its width takes its height from the
 * drawable's proportions when the width is fixed and the height only has an upper limit.
 */
package com.lorvedex.bestlagureligiopick;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void keepRatioAndFitWidthMeasureHeightFromTheDrawable() {
        Application app = RuntimeEnvironment.getApplication();
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "keepAspectRatio|fitWidth").build());
        // The bitmap is 200 by 100, a 2:1 ratio.
        view.setImageDrawable(new BitmapDrawable(app.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));

        // The width must be exactly 400, while the height may be anything up to 1000, so the view
        // is free to choose it.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));

        assertEquals(400, view.getMeasuredWidth());
        // Keeping 2:1 at width 400 gives 400 * 100 / 200 = 200, well under the 1000 cap.
        assertEquals(200, view.getMeasuredHeight());
    }
}
