/*
 * Draws a ScrimInsetsFrameLayout into a real bitmap and reads back its pixels. With an
 * insetForeground colour, the four inset bands are painted over the child; without one, the blue
 * child shows everywhere. NATIVE graphics mode makes Canvas really draw pixels, which getPixel
 * then reads.
 */
package com.britero.HolaComoEstas;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    /**
     * Draws a 100x100 layout, its child all blue, inside a parent (which skips draw() of a view
     * that will not draw), after insets of 10 left, 20 top, 30 right, 40 bottom.
     */
    private static Bitmap draw(String scrim) {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (scrim != null) {
            attrs.addAttribute(R.attr.insetForeground, scrim);
        }
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, attrs.build());
        View child = new View(context);
        child.setBackgroundColor(Color.BLUE);
        layout.addView(child, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout parent = new FrameLayout(context);
        parent.addView(layout);
        layout.fitSystemWindows(new Rect(10, 20, 30, 40));
        int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        parent.measure(exactly, exactly);
        parent.layout(0, 0, 100, 100);
        // ARGB_8888 keeps full colour, so getPixel returns exactly Color.RED or Color.BLUE.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        parent.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimCoversTheFourInsetBandsOverTheChildren() {
        // The sample points fall in the top band (y < 20), the bottom band (y >= 60, since 100 -
        // 40), the left band (x < 10), the right band (x >= 70, since 100 - 30), and the two
        // corners.
        int[][] bands = {{50, 5}, {50, 80}, {5, 50}, {85, 50}, {0, 0}, {99, 99}};
        Bitmap scrimmed = draw("#FF0000");
        for (int[] p : bands) {
            assertEquals("band " + p[0] + "," + p[1], Color.RED, scrimmed.getPixel(p[0], p[1]));
        }
        assertEquals(Color.BLUE, scrimmed.getPixel(50, 50));
        // (10,20) and (69,59) are the first and last pixels inside the insets, so these checks pin
        // each band to exactly 10, 20, 30 and 40 pixels.
        assertEquals(Color.BLUE, scrimmed.getPixel(10, 20));
        assertEquals(Color.BLUE, scrimmed.getPixel(69, 59));

        // Without the insetForeground attribute, no scrim is drawn at all.
        Bitmap plain = draw(null);
        for (int[] p : bands) {
            assertEquals(Color.BLUE, plain.getPixel(p[0], p[1]));
        }
    }
}
