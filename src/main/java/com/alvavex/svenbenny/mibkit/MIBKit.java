/*
 * Inflates the issue layout and wires its two pagers. The main pager gets an IssueViewerAdapter
 * over the verticals and the overlay pager an OverlayAdapter. Both use the fragment's child
 * FragmentManager, so their pages live and die with that fragment. The renderer is set up before
 * inflation, and the start page is applied last, once the adapter exists.
 */
package com.alvavex.svenbenny.mibkit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.OverlayAdapter;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;
import com.alvavex.svenbenny.mibkit.views.OverlayViewPager;

/**
 * Entry point of the MIB reader: builds the view that shows a parsed issue, the vertical pager
 * (R.id.pager) with the overlay pager (R.id.overlay) above it, its pages being child fragments of
 * the given fragment.
 */
public class MIBKit {

    public View createIssueView(Fragment fragment, FavoriteCallbacks favoriteCallbacks, int startPosition, MIBIssue issue, boolean readMibBackwards) {
        // Delegates with a null URL and user agent.
        return createIssueView(fragment, favoriteCallbacks, startPosition, issue, readMibBackwards, null, null);
    }

    /** As above, for an issue read from a URL whose verticals download as they are shown. */
    public View createIssueView(Fragment fragment, FavoriteCallbacks favoriteCallbacks, int startPosition, MIBIssue issue, boolean readMibBackwards,
                                String issueUrl, String userAgent) {
        Context context = fragment.requireContext();
        // Set up before any adapter exists that could render a page.
        RenderUtils.initRenderer(context);
        // Inflated without a parent, so the layout params are set by hand on the next line.
        View view = LayoutInflater.from(context).inflate(R.layout.issue_view, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        IssueViewPager pager = (IssueViewPager) view.findViewById(R.id.pager);
        pager.setMIBIssue(issue, readMibBackwards);
        pager.setAdapter(new IssueViewerAdapter(fragment.getChildFragmentManager(), issue, favoriteCallbacks, context, issueUrl, userAgent, readMibBackwards));
        OverlayViewPager overlay = (OverlayViewPager) view.findViewById(R.id.overlay);
        // With no overlay list or an empty one, the overlay pager is GONE, so it takes no space
        // and no touches.
        if (issue.getOverlay() != null && !issue.getOverlay().isEmpty()) {
            overlay.setAdapter(new OverlayAdapter(fragment.getChildFragmentManager(), issue, favoriteCallbacks, readMibBackwards));
        } else {
            overlay.setVisibility(View.GONE);
        }
        // 0 is already the first page, and out-of-range positions are ignored: with 5 verticals, 4
        // is applied but 5 is not. false jumps there without animation.
        if (startPosition > 0 && startPosition < issue.getVerticalList().size()) {
            pager.setCurrentItem(startPosition, false);
        }
        return view;
    }
}
