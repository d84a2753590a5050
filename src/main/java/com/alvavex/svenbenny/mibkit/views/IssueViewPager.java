/*
 * Displays an issue's verticals as swipeable pages and acts on event-bus events for jumps,
 * triggers, popups, media, favorites, hot zones, downloads and search results, passing most of
 * them to the fragment on the current page. While the user scrolls it keeps a sibling overlay
 * pager (R.id.overlay) on the overlay assigned to the page being reached, and closes open popups
 * when the target page changes. It posts a sticky VerticalSelectedEvent whenever the settled page
 * changes. For a preview issue that is not entitled, it shows a purchase dialog when the last page
 * is reached. setMIBIssue must be called before the view is attached or scrolled, because nearly
 * every handler reads the issue; setAdapter only accepts an IssueViewerAdapter, which every cast
 * below relies on.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.OverlayAdapter;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.IssueSelectedEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.events.SearchJumpEvent;
import com.alvavex.svenbenny.mibkit.events.ShowPreviewIssueEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadedEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.PreviewProductSharedPreferences;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IssueViewPager extends ViewPager {
    /**
     * Reserved tokens in jump paths: TOP is passed to a fragment's scrollToBlock, and CURRENT,
     * FIRST, LAST, NEXT and PREVIOUS name a vertical relative to the current page in
     * getRelativePosition.
     */
    public static final String TOP = "$top";
    public static final String BOTTOM = "$bottom";
    public static final String CURRENT = "$current";
    public static final String FIRST = "$first";
    public static final String LAST = "$last";
    public static final String NEXT = "$next";
    public static final String PREVIOUS = "$previous";
    public static final String SLIDE_FIRST = "$slide-first";
    public static final String SLIDE_LAST = "$slide-last";
    public static final String SLIDE_NEXT = "$slide-next";
    public static final String SLIDE_PREVIOUS = "$slide-previous";
    public static final String SLIDE_CURRENT = "$slide-current";
    public static final String SLIDE_INDEX_PREFIX = "$slide-";
    /**
     * Matches a whole slide segment such as "$slide-3"; group 1 is a 1-based index that
     * jumpToSlide turns into 0-based, so "$slide-3" scrolls to slide 2.
     */
    private Pattern mSlideIndexPattern = Pattern.compile("^\\$slide-(\\d+)$");

    private MIBIssue mMIBIssue;
    /**
     * When true, pager index p shows vertical list element size - 1 - p; with 5 verticals, page 0
     * shows element 4. Every lookup below mirrors its index on this flag.
     */
    private boolean mReadMibBackwards;
    /**
     * -1 means not yet initialised; updateCurrentPage ignores every change until
     * onAttachedToWindow copies getCurrentItem() into this field.
     */
    private int mCurrentPage = -1;

    /**
     * Gates both touch methods; when false, this pager neither intercepts nor consumes touches, so
     * swiping is disabled.
     */
    private boolean mUserCanSwipe = true;


    public IssueViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Set JSON representation of the issue
     */
    public void setMIBIssue(MIBIssue mibIssue, boolean readMibBackwards) {
        mMIBIssue = mibIssue;
        mReadMibBackwards = readMibBackwards;
    }

    /**
     * Sends a "close" action to the overlay fragment at each page index that has received a popup,
     * reusing the stored PopupEvent. Page indices are used directly as overlay adapter positions.
     * Entries stay in popEventIds afterwards, so later calls send "close" again to the same
     * positions.
     */
    public void closePop(OverlayViewPager pager) {
        if (popEventIds.size() > 0) {
            for (Integer pos : popEventIds) {
                PopupEvent event = popEventList.get(pos);

                VerticalFragment fragment = ((OverlayAdapter) pager.getAdapter()).getFragment(pos);
                if (event != null && fragment != null) {

                    // Mutates the stored event, so popEventList now holds the "close" action for
                    // that page.
                    event.mAction = "close";
                    fragment.handlePopupEvent(event.mPopup, event.mAction);

                }
            }
        }
    }

    /**
     * Same as closePop, but sends "close" to this pager's own fragments;
     * onEventMainThread(JumpEvent) calls it before any navigation.
     */
    public void closePopUpJumpEvent() {
        if (popEventIds.size() > 0) {
            for (Integer pos : popEventIds) {
                PopupEvent event = popEventList.get(pos);

                VerticalFragment fragment = ((IssueViewerAdapter) getAdapter()).getFragment(pos);
                if (event != null && fragment != null) {

                    event.mAction = "close";
                    fragment.handlePopupEvent(event.mPopup, event.mAction);

                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Registers before replaying the sticky JumpEvent so later posts reach these handlers.
        // register is non-sticky, so a JumpEvent posted before attach is only applied through the
        // explicit removal and replay below, which also consumes it exactly once.
        EventBus.getDefault().register(this);

        super.onAttachedToWindow();

        JumpEvent event = EventBus.getDefault().removeStickyEvent(JumpEvent.class);
        if (event != null) {
            onEventMainThread(event);
        }

        // Runs only on the first attach, when the issue is already set; it fixes the starting page
        // and posts it sticky so subscribers that register later still learn it. If the issue is
        // still null here, mCurrentPage stays -1 and no page changes are ever reported.
        if (mCurrentPage < 0 && mMIBIssue != null) {
            mCurrentPage = getCurrentItem();

            VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
            verticalSelectedEvent.mPosition = mCurrentPage;
            verticalSelectedEvent.mIssueGUID = mMIBIssue.getIssueGUID();
            EventBus.getDefault().postSticky(verticalSelectedEvent);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregisters first so no event reaches a detached view, then rebuilds the
        // "VerticalFragment" preferences from scratch.
        super.onDetachedFromWindow();

        EventBus.getDefault().unregister(this);
        Context context = getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.alvavex.svenbenny.mibkit.VerticalFragment", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clearing before writing drops keys from earlier sessions; only dual-layout fragments
        // that are still alive and have a non-empty slide id are saved, under
        // "vertical_<position>_currentSlideId". apply() writes asynchronously.
        editor.clear();

        IssueViewerAdapter adapter = (IssueViewerAdapter)getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            VerticalFragment fragment = adapter.getFragment(i);
            if (fragment != null) {
                if (fragment.isDualLayout()) {
                    String currentSlideId = fragment.getCurrentSlideId();
                    if (currentSlideId != null && !currentSlideId.equals("")) {
                        editor.putString("vertical_" + fragment.getPosition() + "_currentSlideId", currentSlideId);
                    }
                }
            }
        }

        editor.apply();
    }

    /**
     * Records an analytics row and closes the current popups, then tries the handlers in a fixed
     * order: scrubber, top, slide, block. The first one that returns true ends the jump. Otherwise
     * a path starting with "/" is resolved to a page, which becomes current, and an optional block
     * and action are posted for that page.
     */
    public void onEventMainThread(JumpEvent event) {

        LogUtils.d("JumpEvent", "path: " + event.mPath);

        // Can be null if the fragment at the current index is not alive; the analytics row then
        // has no vertical id.
        VerticalFragment fragment = (VerticalFragment) ((IssueViewerAdapter) getAdapter()).getFragment(getCurrentItem());
        VerticalEvents verticalEvents = new VerticalEvents();
        AlvaVexAnalyticsEvents eventId = new AlvaVexAnalyticsEvents();
        verticalEvents.setAnalytics_event_id(eventId.getEventId("Jump links clickable area"));
        verticalEvents.setUrl(event.mPath);
        // Reads the issue's MIB path, so the issue must be set before any JumpEvent arrives.
        verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(mMIBIssue.getMIBPath()));
        if (fragment != null) {
            verticalEvents.setVertical_id(fragment.getVerticalId());
        }

        PushEventInDB pushEventInDB = PushEventInDB.getInstance();
        pushEventInDB.insertInDB(getContext(), verticalEvents);
        closePopUpJumpEvent();

        // Order matters: jumpToSlide runs before jumpToBlock, so a "//" path first goes through
        // the slide check, whose split yields an empty vertical segment.
        if (eventFromScrubber(event)) {
            return;
        } else if (jumpToTop(event)) {
            return;
        } else if (jumpToSlide(event)) {
            return;
        } else if (jumpToBlock(event)) {
            return;
        }

        // Reached for a scrubber event whose position is out of range (null path) or for an empty
        // path; both are ignored.
        if (TextUtils.isEmpty(event.mPath)) {
            return;
        }

        // substring(0, 1) is safe because the path is non-empty here; paths without a leading "/"
        // are ignored.
        if (event.mPath.substring(0, 1).equals("/")) {
            int relativePosition = getRelativePosition(event);
            // When the vertical segment names no page, the method returns without navigating,
            // whether or not the segment matches an overlay id.
            if (relativePosition < 0) {
                ArrayList<VerticalListElement> verticalArrayList = mMIBIssue.getOverlay();
                String idOfOverlayToBeJumpedTo = event.mPath.split("/")[1];

                for (int i = 0; i < verticalArrayList.size(); i++) {
                    if (idOfOverlayToBeJumpedTo != null && mMIBIssue.getOverlay().size() > 0) {
                        if (verticalArrayList.get(i).getId().equals(idOfOverlayToBeJumpedTo)) {
                          return;
                        }
                    }
                }
                return;
            }

            // Example: "/$next/intro/open" splits to ["", "$next", "intro", "open"], so the pager
            // moves to the next page and a sticky ScrollToBlockEvent carries block "intro" and
            // action "open". Because it is sticky, a subscriber that registers later still
            // receives it.
            String[] path = event.mPath.split("/");
            setCurrentItem(relativePosition);
            if (path.length > 2 && path[2] != null) {
                ScrollToBlockEvent scrollToBlockEvent = new ScrollToBlockEvent();
                scrollToBlockEvent.mPosition = relativePosition;
                scrollToBlockEvent.mBlockID = path[2];
                if (path.length > 3) {
                    scrollToBlockEvent.mAction = path[3];
                }
                EventBus.getDefault().postSticky(scrollToBlockEvent);
            }

        }
    }


    /**
     * Position reported by the previous onPageScrolled call; a change of more than one page
     * between calls is treated as a jump.
     */
    private int lastPosition;

    /**
     * setCurrentItem(int) sets both fields to the target. onPageScrolled moves mNextSelectedScreen
     * to the page a scroll is heading for, and each change of it can close popups.
     */
    public int mCurrentSelectedScreen;
    public int mNextSelectedScreen;


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mUserCanSwipe) {
            try {
                // An IllegalArgumentException from the base class is swallowed, and the touch is
                // then not intercepted.
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mUserCanSwipe) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    /**
     * True until the first scroll callback on an issue with overlays syncs the overlay pager to
     * the starting page.
     */
    private boolean checkOverlayOnce = true;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Reports the page only once it has settled, then syncs the overlay pager if the issue has
        // overlays, then runs the preview purchase check.
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        updateCurrentPage(position, positionOffset);

        boolean jumpingToOverlayAlreadyShowing = false;
        if (mMIBIssue.getOverlay() != null && mMIBIssue.getOverlay().size() > 0) {
            // Assumes the parent view contains the overlay pager whenever the issue has overlays.
            OverlayViewPager pager = ((View) getParent()).findViewById(R.id.overlay);
            ArrayList<VerticalListElement> verticalArrayList = mMIBIssue.getVerticalList();
            ((OverlayAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
            // cmp is 1 or 0 for versions at or above 6.70, e.g. "6.8". Those issues hide the
            // overlay pager on verticals without an overlay; older issues never change its
            // visibility and only switch its page.
            Float fileVersion = new Float(mMIBIssue.getVersion());
            int cmp = fileVersion.compareTo(new Float("6.70"));
            if (cmp == 1 || cmp == 0) {
                /// versions bigger than 6.70 or equal to
                if ((position + positionOffset) > onScrollOffset) {
                    // scrolling right
                    if (position + 1 < verticalArrayList.size() && positionOffset > 0.5) {
                        // scrolled more than haft the page

                        if (verticalArrayList.get(mReadMibBackwards ? verticalArrayList.size() - 1 - (position + 1) : position + 1).getOverlay() == null) {
                            // the page scrolled to does not have an overlay assigned
                            pager.setVisibility(GONE);
                        } else {
                            /// the page scrolled to has an overlay assigned
                            pager.setVisibility(VISIBLE);


                            // Mirrors the target vertical index when reading backwards before
                            // looking up its overlay's position in the overlay list.
                            if (mReadMibBackwards) {
                                pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(verticalArrayList.size() - 1 - (position + 1)).getOverlay()), false);
                            } else {
                                pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(position + 1).getOverlay()), false);
                            }

                            // Marks that the overlay page is already chosen for this callback, so
                            // the fallback after lastPosition does not override it.
                            jumpingToOverlayAlreadyShowing = true;
                        }
                    }
                } else if ((position + positionOffset) < onScrollOffset) {
                    // scrolling left
                    if (position >= 0 && positionOffset < 0.5) {
                        // scrolled less than haft the page
                        if (verticalArrayList.get(mReadMibBackwards ? verticalArrayList.size() - 1 - position : position).getOverlay() == null) {
                            // the page scrolled to does not have an overlay assigned
                            pager.setVisibility(GONE);
                        } else {
                            /// the page scrolled to has an overlay assigned
                            pager.setVisibility(VISIBLE);


                            if (mReadMibBackwards) {
                                pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(verticalArrayList.size() - 1 - position).getOverlay()), false);
                            } else {
                                pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(position).getOverlay()), false);
                            }

                            jumpingToOverlayAlreadyShowing = true;
                        }
                    }
                }

                // Stores position + offset so the next call can tell the direction; for example,
                // 2.3 followed by 2.6 counts as scrolling right, and with offset 0.6 > 0.5 the
                // overlay for page 3 is shown.
                onScrollOffset = (position + positionOffset);

                // One-time sync for the page the pager starts on, which may receive no directional
                // scroll before it is shown.
                if (checkOverlayOnce) {
                    if (verticalArrayList.get(mReadMibBackwards ? verticalArrayList.size() - 1 - position : position).getOverlay() == null) {
                        pager.setVisibility(GONE);
                    } else {
                        pager.setVisibility(VISIBLE);
                        if (mReadMibBackwards) {
                            pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(verticalArrayList.size() - 1 - position).getOverlay()), false);
                        } else {
                            pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(position).getOverlay()), false);
                        }
                    }
                    checkOverlayOnce = false;

                }


            } else {
                // version less than 6.70
                if ((position + positionOffset) > onScrollOffset) {
                    // scrolling right
                    if (position + 1 < verticalArrayList.size() && positionOffset > 0.5) {
                        // scrolled more than haft the page
                        if (mReadMibBackwards) {
                            // Below 6.70 the overlay pager stays visible; a vertical without an
                            // overlay passes null, which getOverlayIndex maps to 0, so the first
                            // overlay is shown.
                            pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(verticalArrayList.size() - 1 - (position + 1)).getOverlay()), false);
                        } else {
                            pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(position + 1).getOverlay()), false);
                        }

                        jumpingToOverlayAlreadyShowing = true;
                    }
                } else if ((position + positionOffset) < onScrollOffset) {
                    // scrolling left
                    if (position >= 0 && positionOffset < 0.5) {
                        // scrolled less than haft the page
                        if (mReadMibBackwards) {
                            pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(verticalArrayList.size() - 1 - position).getOverlay()), false);
                        } else {
                            pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(position).getOverlay()), false);
                        }

                        jumpingToOverlayAlreadyShowing = true;
                    }
                }

                onScrollOffset = (position + positionOffset);

                if (checkOverlayOnce) {
                    if (mReadMibBackwards) {
                        pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(verticalArrayList.size() - 1 - position).getOverlay()), false);
                    } else {
                        pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(position).getOverlay()), false);
                    }
                    checkOverlayOnce = false;
                }
            }

            // Offset above 0.5 means the scroll is heading to position + 1, otherwise to position.
            // Example: with screen 2 selected, offset 0.7 at position 2 sets the target to 3 and
            // closes popups; going back to 0.3 sets it to 2 again without closing. On any other
            // screen, every target change closes popups.
            if (position == mCurrentSelectedScreen) { // if we scrolled back to the same screen
                if (positionOffset > 0.5) {
                    if (position + 1 != mNextSelectedScreen) {
                        mNextSelectedScreen = position + 1;
                        closePop(pager);
                    }
                } else {
                    if (position != mNextSelectedScreen) {
                        mNextSelectedScreen = position;
                    }
                }
            } else {
                if (positionOffset > 0.5) {
                    if (position + 1 != mNextSelectedScreen) {
                        mNextSelectedScreen = position + 1;
                        closePop(pager);
                    }
                } else {
                    if (position != mNextSelectedScreen) {
                        mNextSelectedScreen = position;
                        closePop(pager);
                    }
                }
            }

            // A move of more than one page, e.g. from 1 straight to 5, closes popups and syncs the
            // overlay to the reported position directly.
            if (position > (lastPosition + 1) || position < (lastPosition - 1)) {
                closePop(pager);
                if (mReadMibBackwards) {
                    pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(verticalArrayList.size() - 1 - position).getOverlay()), false);
                } else {
                    pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(position).getOverlay()), false);
                }

                jumpingToOverlayAlreadyShowing = true;
            }
            lastPosition = position;
            // Fallback when no branch picked an overlay page: use the pager's current item rather
            // than the scroll position.
            if (jumpingToOverlayAlreadyShowing == false) {
                if (mReadMibBackwards) {
                    pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(verticalArrayList.size() - 1 - getCurrentItem()).getOverlay()), false);
                } else {
                    pager.setCurrentItem(getOverlayIndex(verticalArrayList.get(getCurrentItem()).getOverlay()), false);
                }


            }

        }


        // Preview check: the last "/" segment of the "issue" preference in the ContentFragment
        // file must parse as a number, and it must equal the stored preview product id. A value
        // ending in "/123" yields 123.
        SharedPreferences shPref = getContext().getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", Context.MODE_PRIVATE);
        if (shPref.contains("issue")) {
            String issueId = shPref.getString("issue", null);

            if (issueId == null || !isValidIssueId(issueId.substring(issueId.lastIndexOf("/") + 1))) {
                return;

            }

            long issueIdLong = Long.parseLong(issueId.substring(issueId.lastIndexOf("/") + 1));
            long productIdLong;
            PreviewProductSharedPreferences previewProductSharedPreferences = new PreviewProductSharedPreferences(getContext().getApplicationContext());


            // A stored product id of 0 is treated as no preview product, and the check stops.
            if (previewProductSharedPreferences.getProductId() == 0) {
                return;
            }

            productIdLong = previewProductSharedPreferences.getProductId();


            if (productIdLong == issueIdLong) {
                // Applies only to a preview that is not entitled and whose stored vertical index
                // is above 0.
                if (previewProductSharedPreferences.getProductPreview() && !previewProductSharedPreferences.getProductEntitled() && previewProductSharedPreferences.getProductVerticalIndex() > 0) {
                    VerticalFragment fragment = (VerticalFragment) ((IssueViewerAdapter) getAdapter()).getFragment(getCurrentItem());
                    // fragment can be NULL if fragment is deattached
                    if (fragment != null && fragment.isVisible()) {
                        // Backwards, count - 1 - position is the reading order, so the last page
                        // is pager position 0. Any earlier page resets the latch and sets
                        // mCheckPreview to 1. Reaching the last page with mCheckPreview at 1 shows
                        // the dialog once and sets the latch, so repeated scroll callbacks there
                        // do not reopen it. Forward with 5 pages, positions 0 to 3 reset the latch
                        // and position 4 shows the dialog.
                        if (mReadMibBackwards) {
                            if ((getAdapter().getCount() - 1 - position) < getAdapter().getCount() - 1) {
                                mCheckLastPage = false;
                                fragment.mCheckPreview = 1;
                            }
                            if (!mCheckLastPage && ((getAdapter().getCount() - 1 - position) == getAdapter().getCount() - 1) && (fragment.mCheckPreview == 1)) {
                                purchaseIssueDialog(fragment);
                                mCheckLastPage = true;
                            }
                        } else {
                            if (position < getAdapter().getCount() - 1) {
                                mCheckLastPage = false;
                                fragment.mCheckPreview = 1;
                            }
                            if (!mCheckLastPage && (position == getAdapter().getCount() - 1) && (fragment.mCheckPreview == 1)) {
                                purchaseIssueDialog(fragment);
                                mCheckLastPage = true;
                            }
                        }
                    }
                }

            }

        }
    }

    /**
     * Latch set once the purchase dialog has been shown for the last page; cleared whenever an
     * earlier page is scrolled.
     */
    public boolean mCheckLastPage = false;
    /**
     * Previous position + offset, used only to tell the scroll direction in onPageScrolled.
     */
    private float onScrollOffset;

    private void purchaseIssueDialog(final VerticalFragment fragment) {
        // Not cancelable, so only "Buy now", which posts a ShowPreviewIssueEvent for the fragment,
        // or "Later" closes it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        // set title
        alertDialogBuilder.setTitle(getResources().getString(R.string.mib_preview_alert_title));

        // set dialog message
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.mib_preview_alert_message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.mib_preview_alert_buy_now), new BuyNowClickListener(fragment))
                .setNegativeButton(getResources().getString(R.string.mib_preview_alert_later), new LaterClickListener());

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Resolves the vertical segment to a pager index. $current, $next, $previous, $first and $last
     * are relative names, and any other value is looked up as a vertical id, mirrored when reading
     * backwards. The result is -1 when nothing matches. $previous is clamped to 0. $next
     * can yield getCount(), which is one past the last page.
     */
    private int getRelativePosition(JumpEvent event) {
        // Callers only reach this for paths starting with "/"; "/" alone and "//" paths have
        // already been taken by jumpToTop and jumpToBlock.
        String who = event.mPath.split("/")[1];
        int position = -1;

        if (who.equals(CURRENT)) {
            position = getCurrentItem();
        } else {
            if (who.equals(NEXT)) {
                position = getCurrentItem() + 1;
                if (getAdapter().getCount() < position) {
                    position = getCurrentItem();
                }
            } else if (who.equals(PREVIOUS)) {
                position = getCurrentItem() - 1;
                if (position < 0) {
                    position = 0;
                }
            } else if (who.equals(FIRST)) {
                position = 0;
            } else if (who.equals(LAST)) {
                position = getAdapter().getCount() - 1;
            }
        }

        // search for whole vertical name
        if (position == -1) {
            ArrayList<VerticalListElement> mVerticalListElements = mMIBIssue.getVerticalList();
            for (int i = 0; i < mVerticalListElements.size(); i++) {
                if (mVerticalListElements.get(i).getId().equals(who)) {
                    if (mReadMibBackwards) {
                        return mVerticalListElements.size() - 1 - i;
                    } else {
                        return i;
                    }
                }
            }
        }

        return position;
    }

    private boolean eventFromScrubber(JumpEvent event) {
        // A scrubber event has a null path and a vertical position; an out-of-range position
        // returns false, and the caller then stops at its empty-path check.
        if (event.mPath == null && event.mVerticalPosition != -1) {
            if (event.mVerticalPosition >= 0 && event.mVerticalPosition < getAdapter().getCount()) {
                setCurrentItem(event.mVerticalPosition);
                return true;
            }
        }
        return false;
    }

    private boolean jumpToTop(JumpEvent event) {
        if (event.mPath != null && event.mPath.equals("/")) {
            IssueViewerAdapter adapter = (IssueViewerAdapter) getAdapter();
            // "/" alone scrolls the current page's fragment to its top block.
            adapter.getFragment(getCurrentItem()).scrollToBlock(TOP);
            return true;
        }
        return false;
    }

    /**
     * Jump to Block
     */
    private boolean jumpToBlock(JumpEvent event) {
        // check if jump is not empty && starts with // and scroll to block
        if (event.mPath != null && event.mPath.startsWith("//")) {
            // "//intro" splits to ["", "intro"], so the current fragment scrolls to block "intro".
            String[] path = event.mPath.split("//");
            IssueViewerAdapter adapter = (IssueViewerAdapter) getAdapter();
            adapter.getFragment(getCurrentItem()).scrollToBlock(path[1]);
        } else {
            return false;
        }
        return true;
    }

    private boolean jumpToSlide(JumpEvent event) {
        // Needs at least three segments. The slide is addressed when the fragment has no current
        // slide id, when that id equals the vertical segment, or when the segment is "$current".
        // The fragment's scrollToSlide result is returned, and false lets the caller go on to
        // jumpToBlock and page resolution. Example: "/$current/$slide-2" calls scrollToSlide(1).
        if (event.mPath != null && event.mPath.startsWith("/")) {
            String[] path = event.mPath.split("/");
            IssueViewerAdapter adapter = (IssueViewerAdapter) getAdapter();
            VerticalFragment fragment = adapter.getFragment(getCurrentItem());
            if (path.length > 2) {

                if (fragment.getCurrentSlideId() == null || fragment.getCurrentSlideId().equals(path[1]) || CURRENT.equals(path[1])) {
                    String slideId = path[2];
                    String currentSlideId = fragment.getCurrentSlideId();

                    Matcher m = mSlideIndexPattern.matcher(slideId);
                    if (m.matches()) {
                        String slideIndexStr = m.group(1);
                        int slideIndex = -1;

                        try {
                            // A digit string too long for int throws and keeps -1; "$slide-0" also
                            // gives -1, and both return false.
                            slideIndex = Integer.parseInt(slideIndexStr) - 1;
                        } catch (NumberFormatException e) {
                            // ignore
                        }

                        if (slideIndex >= 0) {
                            return fragment.scrollToSlide(slideIndex);
                        }
                    } else {
                        // Scrolls to a slide by id only if it differs from the current slide; the
                        // same id returns false and the jump continues to the later handlers.
                        if (currentSlideId == null || !currentSlideId.equals(slideId)) {
                            return fragment.scrollToSlide(slideId);
                        }
                    }
                } else {
                    return false;
                }
            }

            return false;
        }
        return false;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // isInstance is false for null, so a null adapter is rejected too.
        if (!IssueViewerAdapter.class.isInstance(adapter)) {
            throw new IllegalArgumentException("Adapter must be of type IssueViewerAdapter");
        }
        super.setAdapter(adapter);
    }

    /**
     * True for any string Long.parseLong accepts, including negatives such as "-5"; an empty
     * string or null gives false.
     */
    private boolean isValidIssueId(String id) {
        try {
            Long.parseLong(id);
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Returns the position of the overlay id in the overlay list, mirrored when reading backwards,
     * or 0 when the id is null or not found. Example: overlays [o1, o2, o3] read backwards map
     * "o1" to 2.
     */
    private int getOverlayIndex(String OverlayID) {
        ArrayList<VerticalListElement> arrayListVerticalListElements = mMIBIssue.getOverlay();
        for (int i = 0; i < arrayListVerticalListElements.size(); i++) {
            if (arrayListVerticalListElements.get(i).getId().equals(OverlayID)) {
                if (mReadMibBackwards) {
                    i = mMIBIssue.getOverlay().size() - 1 - i;
                }
                return i;
            }
        }
        return 0;
    }

    /**
     * Overlay id of the vertical at list index position; the index is not mirrored for backwards
     * reading.
     */
    private String getOverlayVertical(int position) {
        return mMIBIssue.getVerticalList().get(position).getOverlay();
    }

    public void setUserCanSwipe(boolean canSwipe) {
        this.mUserCanSwipe = canSwipe;
    }

    @Override
    public void setCurrentItem(int item) {
        // Resetting both markers makes onPageScrolled treat the target as the selected screen, so
        // arriving there does not close popups again.
        mNextSelectedScreen = item;
        mCurrentSelectedScreen = item;

        // With jump-link animation disabled, the page changes instantly.
        if (mMIBIssue.isJumpLinkAnimationDisabled()) {
            super.setCurrentItem(item, false);
        } else {
            super.setCurrentItem(item);
        }

        updateCurrentPage(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Smooth scrolling happens only when requested and the issue allows jump-link animation;
        // unlike the one-argument form, this leaves the screen markers unchanged.
        super.setCurrentItem(item, !mMIBIssue.isJumpLinkAnimationDisabled() && smoothScroll);
        updateCurrentPage(item);
    }

    public void updateCurrentPage(int position) {
        updateCurrentPage(position, 0);
    }


    public void updateCurrentPage(int position, float positionOffset) {
        // Posts only once initialised, for an in-range page that differs from the last one and
        // with zero offset, i.e. a settled page. Example: with mCurrentPage 2, (3, 0.0) posts 3,
        // while (3, 0.4) posts nothing.
        if (mCurrentPage != -1 && position >= 0 && position < getAdapter().getCount() && mCurrentPage != position) {
            if (positionOffset == 0){
                mCurrentPage = position;

                VerticalSelectedEvent event = new VerticalSelectedEvent();
                event.mPosition = position;
                event.mIssueGUID = mMIBIssue.getIssueGUID();
                EventBus.getDefault().postSticky(event);
            }
        }
    }

    /**
     * Carries a search path and a main-thread Handler so a background thread can post the scroll
     * back to the main thread.
     */
    private class SearchScrollRunnable implements Runnable {

        String[] path;
        Handler handler;

        public SearchScrollRunnable(String[] path, Handler handler) {
            this.path = path;
            this.handler = handler;
        }

        @Override
        public void run() {
            postSearchScroll(this.path, this.handler);
        }

    }

    public void onEventMainThread(final TriggerEvent event) {
        LogUtils.d("TriggerEvent", "triggerId: " + event.mTriggerId);

        IssueViewerAdapter adapter = (IssueViewerAdapter) getAdapter();
        // Goes to the current page's fragment, and also to the current overlay fragment while the
        // overlay pager is visible.
        adapter.getFragment(getCurrentItem()).handleTriggerEvent(event.mTriggerId);


        if (mMIBIssue.getOverlay() != null && mMIBIssue.getOverlay().size() > 0) {
            OverlayViewPager pager = ((View) getParent()).findViewById(R.id.overlay);

            if (pager != null) {
                if (pager.getVisibility() == VISIBLE) {
                    ((OverlayAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).handleTriggerEvent(event.mTriggerId);

                }
            }
        }
    }

    public void onEventMainThread(final FavoriteEvent event) {
        IssueViewerAdapter adapter = (IssueViewerAdapter) getAdapter();
        // Uses the event's vertical position, not the current page; type 1 shows the bookmark
        // icon, and any other type hides it through alpha 0.
        Fragment fragment = adapter.getFragment(event.mVerticalPosition);
        if (fragment != null) {
            View bookmarkIcon = fragment.getView().findViewById(R.id.bookmarkIcon);
            bookmarkIcon.setAlpha(event.mType == 1 ? 1.0f : 0.0f);
        }

    }

    /**
     * popupEvent is the last popup received; popEventIds holds the pages that got a popup, and
     * popEventList keeps only the latest event per page, so closePop closes only the most recent
     * popup on each page.
     */
    public PopupEvent popupEvent;
    public HashSet<Integer> popEventIds = new HashSet<>();
    public HashMap<Integer, PopupEvent> popEventList = new HashMap<>();

    public void onEventMainThread(final PopupEvent event) {
        // Recorded before dispatch so a later scroll or jump can close this popup.
        popEventIds.add(getCurrentItem());
        popEventList.put(getCurrentItem(), event);

        popupEvent = event;

        IssueViewerAdapter adapter = (IssueViewerAdapter) getAdapter();
        adapter.getFragment(getCurrentItem()).handlePopupEvent(event.mPopup, event.mAction);


        if (mMIBIssue.getOverlay() != null && mMIBIssue.getOverlay().size() > 0) {
            OverlayViewPager pager = ((View) getParent()).findViewById(R.id.overlay);

            if (pager != null) {
                if (pager.getVisibility() == VISIBLE) {
                    VerticalFragment fragment = (VerticalFragment) ((OverlayAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
                    if (fragment != null) {
                        fragment.handlePopupEvent(event.mPopup, event.mAction);
                    }

                }
            }
        }
    }

    public void onEventMainThread(final MediaEvent event) {
        IssueViewerAdapter adapter = (IssueViewerAdapter) getAdapter();
        // Media actions go to the current page and, while the overlay pager is visible, to the
        // current overlay fragment as well.
        adapter.getFragment(getCurrentItem()).handleMediaEvent(event.mMediaId, event.mAction);


        if (mMIBIssue.getOverlay() != null && mMIBIssue.getOverlay().size() > 0) {
            OverlayViewPager pager = ((View) getParent()).findViewById(R.id.overlay);

            if (pager != null) {
                if (pager.getVisibility() == VISIBLE) {
                    VerticalFragment fragment = (VerticalFragment) ((OverlayAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
                    if (fragment != null) {
                        fragment.handleMediaEvent(event.mMediaId, event.mAction);

                    }
                }
            }
        }
    }

    public void onEventMainThread(final IssueSelectedEvent event) {
        // Answers with a non-sticky VerticalSelectedEvent: this issue's current page when the GUID
        // matches, and -1 otherwise.
        if (mMIBIssue.getIssueGUID().equals(event.mIssueGUID)) {
            VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
            verticalSelectedEvent.mPosition = mCurrentPage;
            verticalSelectedEvent.mIssueGUID = event.mIssueGUID;
            EventBus.getDefault().post(verticalSelectedEvent);
        } else {
            VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
            verticalSelectedEvent.mPosition = -1;
            verticalSelectedEvent.mIssueGUID = event.mIssueGUID;
            EventBus.getDefault().post(verticalSelectedEvent);
        }
    }

    public void onEventMainThread(HotZoneEvent event) {
        // A zone whose flag is not set in the issue is treated as a plain tap and does nothing
        // else.
        if (mMIBIssue.isHotZoneFlagSet(event.mZone)) {
            LogUtils.d("HotZoneEvent", "got hot-zone event: " + event.mZone);
        } else {
            EventBus.getDefault().post(new SingleTapEvent());
            return;
        }

        // zone is a bit mask: 4 = next page, 1 = previous page, 2 = scroll to top
        if ((event.mZone & 4) != 0) {
            // Checked in order 4, 1, 2, so a mask of 6 only moves to the next page. ViewPager
            // clamps an out-of-range item, so moving past either end stays on the edge page.
            setCurrentItem(mCurrentPage + 1);
        } else if ((event.mZone & 1) != 0) {
            setCurrentItem(mCurrentPage - 1);
        } else if ((event.mZone & 2) != 0) {
            IssueViewerAdapter adapter = (IssueViewerAdapter) getAdapter();
            adapter.getFragment(getCurrentItem()).scrollToBlock(TOP);
        }
    }

    public void onEventMainThread(VerticalDownloadedEvent event) {
        // Makes the adapter re-query its pages so a newly downloaded vertical appears.
        getAdapter().notifyDataSetChanged();
    }

    public void onEventMainThread(SearchJumpEvent event) {

        if (TextUtils.isEmpty(event.mPath)) {
            return;
        }

        // path[0] is a vertical id; if no vertical matches, the search jumps to page 0.
        String[] path = event.mPath.split("/");

        ArrayList<VerticalListElement> mVerticalListElements = mMIBIssue.getVerticalList();
        int verticalPosition = 0;
        for (int i = 0; i < mVerticalListElements.size(); i++) {
            if (mVerticalListElements.get(i).getId().equals(path[0])) {
                if (mReadMibBackwards) {
                    verticalPosition = mVerticalListElements.size() - 1 - i;
                } else {
                    verticalPosition = i;
                }
                break;
            }
        }

        setCurrentItem(verticalPosition);
        // The Handler is created on the main thread, so the background thread hands the scroll
        // straight back to it. The scroll then runs in a later main-thread message, after
        // setCurrentItem has been processed.
        Handler handler = new Handler();
        new Thread(new SearchScrollRunnable(path, handler)).start();
    }

    private void postSearchScroll(final String[] path, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                scrollToSearchResult(path);
            }
        });
    }

    /**
     * Expects at least two segments.
     */
    private void scrollToSearchResult(final String[] path) {
        /* checks for searched vertical, searched block */

        if (path.length > 2 && path[2].contains(":")) {
            // A third segment such as "b1:7-10-20-30-40" gives paragraph 7 and the rectangle left
            // 10, top 20, right 30, bottom 40.
            String[] mHtmlPosition = path[2].split(":");
            String[] searchPosition = mHtmlPosition[1].split("-");

            int mParagraphId = Integer.parseInt(searchPosition[0]);
            int mSearchedLeft = Integer.parseInt(searchPosition[1]);
            int mSearchedTop = Integer.parseInt(searchPosition[2]);
            int mSearchedRight = Integer.parseInt(searchPosition[3]);
            int mSearchedBottom = Integer.parseInt(searchPosition[4]);

            IssueViewerAdapter adapter = (IssueViewerAdapter) getAdapter();
            adapter.getFragment(getCurrentItem()).scrollToSearchedBlock(mParagraphId, mSearchedLeft, mSearchedTop, mSearchedRight, mSearchedBottom);
        } else if (path[1].contains("slide")) {
            JumpEvent event = new JumpEvent();
            event.mPath = "/" + CURRENT + "/" + path[1];
            EventBus.getDefault().post(event);

        } else {
            IssueViewerAdapter adapter = (IssueViewerAdapter) getAdapter();
            adapter.getFragment(getCurrentItem()).scrollToTowerBlock(path[1]);
        }

    }
    /**
     * "Buy now" in the preview's purchase dialog: asks for the issue's preview (purchase) screen,
     * shown over the given fragment.
     */
    private static class BuyNowClickListener implements DialogInterface.OnClickListener {
        private final VerticalFragment mFragment;

        BuyNowClickListener(VerticalFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // showPreview = 1 together with the fragment asks for the preview screen; the dialog
            // is dismissed after posting.
            ShowPreviewIssueEvent event = new ShowPreviewIssueEvent();
            event.showPreview = 1;
            event.fragment = mFragment;
            EventBus.getDefault().post(event);
            dialog.dismiss();
        }
    }

    /** "Later" in the purchase dialog: keeps reading the preview. */
    private static class LaterClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
