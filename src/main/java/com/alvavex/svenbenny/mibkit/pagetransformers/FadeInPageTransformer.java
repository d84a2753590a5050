/*
 * Animates a ViewPager page change by pinning every page in place and fading the incoming page in
 * above the outgoing one.
 */
package com.alvavex.svenbenny.mibkit.pagetransformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The incoming page fades in on top of the outgoing one, which stays in place and visible.
 * startPosition is the pager's item when the transformer is set.
 */
public class FadeInPageTransformer implements ViewPager.PageTransformer {
    private final int mStartPosition;

    public FadeInPageTransformer(int startPosition) {
        mStartPosition = startPosition;
    }

    @Override
    public void transformPage(View page, float position) {
        // Cancels the pager's own horizontal scroll, so every page sits at the same spot.
        page.setTranslationX(-position * page.getWidth());
        if (position <= -1f || position >= 1f) {
            page.setAlpha(0f);
        } else if (position <= 0f) {
            page.setAlpha(1f);
            page.setTranslationZ(0f);
        } else {
            page.setAlpha(1f - position);
            page.setTranslationZ(1f);
        }
    }
}
