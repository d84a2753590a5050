/*
 * Makes page changes look instant by pinning pages in place and showing only the page within half
 * a page of the centre.
 */
package com.alvavex.svenbenny.mibkit.pagetransformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Switches pages without animation: only the page nearest the centre is shown, in place.
 */
public class InstantPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(-position * page.getWidth());
        // At exactly ±0.5 this test fails, so at the halfway point both pages are transparent.
        page.setAlpha(Math.abs(position) < 0.5f ? 1f : 0f);
    }
}
