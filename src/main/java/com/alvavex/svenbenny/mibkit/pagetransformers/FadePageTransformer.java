/*
 * Cross-fades pages of either a horizontal pager or the vertical deck pager. It cancels the
 * pager's scroll on the matching axis and fades each page by its distance from the centre.
 */
package com.alvavex.svenbenny.mibkit.pagetransformers;

import android.view.View;

import com.alvavex.svenbenny.mibkit.views.VerticalViewPager;

import androidx.viewpager.widget.ViewPager;

/**
 * Cross-fades pages in place instead of sliding them.
 */
public class FadePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        // On the vertical deck pager the page is held in place on the vertical axis.
        if (page.getParent() instanceof VerticalViewPager) {
            page.setTranslationY(-position * page.getHeight());
        } else {
            page.setTranslationX(-position * page.getWidth());
        }
        // Alpha is 1 − |position|, so position −0.3 gives 0.7. Pages a whole page or more away are
        // hidden.
        page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f - Math.abs(position));
    }
}
