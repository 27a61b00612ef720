/*
 * Checks that AspectRatioImageView, given ariv_parentId, takes its bound from the ancestor that id
 * names. With the screen's content view as the ancestor and a width ratio of 0.5, a width of W
 * measures W/2. With the toolbar id, which names no ancestor of the art, the art keeps the full
 * width W.
 */
package com.obratix.pikatansikatanlondo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The screens' header art: AspectRatioImageView sized from its drawable within its ancestor bound.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** The art bounds itself by the ancestor its id names; an id of no ancestor bounds nothing. */
    @Test
    public void headerArtIsBoundedOnlyByTheAncestorItsIdNames() {
        new Host();
        Activity screen = Robolectric.buildActivity(Audio278736.class).setup().get();
        ViewGroup list = (ViewGroup) screen.findViewById(R.id.recycler).getParent();
        int width = screen.findViewById(android.R.id.content).getMeasuredWidth();
        // The art is built twice, once for each ariv_parentId value. Each copy is added beside the
        // recycler and measured on its own.
        for (String ancestor : new String[] {"@android:id/content", "@id/toolbar"}) {
            AspectRatioImageView art = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.ariv_fit, "width|height").addAttribute(R.attr.ariv_widthRatio, "0.5")
                    .addAttribute(R.attr.ariv_parentId, ancestor).build());
            art.setImageResource(R.drawable.header_art);
            list.addView(art);
            // The height limit of ten widths is loose, so only the width setting and the bounding
            // ancestor decide the result.
            art.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10 * width, View.MeasureSpec.AT_MOST));
            assertEquals(ancestor, ancestor.startsWith("@android") ? width / 2 : width, art.getMeasuredWidth());
        }
    }
}
