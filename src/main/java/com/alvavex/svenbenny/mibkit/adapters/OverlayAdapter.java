/*
 * Pages over the issue's overlay list, one VerticalFragment each, with the live fragments kept in
 * a SparseArray keyed by position so that getFragment can reach them. Entries are added in
 * instantiateItem and removed in destroyItem. getFragment therefore returns null for any page not
 * currently created.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;

/**
 * The overlay verticals of an issue (mirrored when the issue is read backwards), shown above the
 * verticals by the overlay pager. An overlay that does not fit the orientation is hidden.
 */
public class OverlayAdapter extends FragmentStatePagerAdapter {
    private final MIBIssue mMibIssue;
    private final FavoriteCallbacks mFavoriteCallbacks;
    private final boolean mReadMibBackwards;
    private final SparseArray<VerticalFragment> mFragments = new SparseArray<VerticalFragment>();

    public OverlayAdapter(FragmentManager fragmentManager, MIBIssue mibIssue, FavoriteCallbacks favoriteCallbacks, boolean readMibBackwards) {
        super(fragmentManager);
        mMibIssue = mibIssue;
        mFavoriteCallbacks = favoriteCallbacks;
        mReadMibBackwards = readMibBackwards;
    }

    @Override
    public Fragment getItem(int position) {
        // Backwards reading maps from the end: with 3 overlays, position 0 shows entry 2 and
        // position 2 shows entry 0. The fragment itself still receives the pager position.
        int index = mReadMibBackwards ? getCount() - 1 - position : position;
        VerticalListElement element = mMibIssue.getOverlay().get(index);
        // The vertical's path is the MIB path, then "/verticals/", then the element's link.
        return VerticalFragment.newInstance(position, mMibIssue.getMIBPath() + "/verticals/" + element.getLink(), mFavoriteCallbacks,
                mMibIssue.getIssueGUID(), mMibIssue.getMIBPath(), mMibIssue.getHotZoneMargin(), element.getName(),
                new IssueSize(mMibIssue.getIssueHeight(), mMibIssue.getIssueWidth()), mMibIssue.isDeckViewSlideIndicatorsDisabled(),
                mMibIssue.isVerticalsCompact(), false, mMibIssue.getVersion(), mMibIssue.getOrientation(), true, mMibIssue);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object object = super.instantiateItem(container, position);
        // The superclass may hand back a fragment it already holds rather than a new one; either
        // way it is recorded.
        if (object instanceof VerticalFragment) {
            mFragments.put(position, (VerticalFragment) object);
        }
        return object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mFragments.remove(position);
    }

    @Override
    public int getCount() {
        // A null overlay list counts as empty, so the pager gets no pages.
        return mMibIssue.getOverlay() == null ? 0 : mMibIssue.getOverlay().size();
    }

    public VerticalFragment getFragment(int position) {
        return mFragments.get(position);
    }
}
