// Small replacement for ViewPagerIndicator (com.viewpagerindicator; the registry serves only an old
// apklib built on the pre-AndroidX support library): the interface of a view that shows a
// ViewPager's position and follows its page changes.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();
}
