/*
 * Supplies the pages of a ViewPager, one per vertical of a MIB issue, and maps pager positions to
 * vertical list indices, reversed when the issue is read backwards. getItem returns a
 * VerticalFragment when the vertical is on disk, or a VerticalLoadingFragment while it is
 * downloaded from the issue URL, announcing that download on the EventBus. Loading pages report
 * POSITION_NONE, so a data-set change makes the pager rebuild them once they can be replaced. Live
 * VerticalFragments are tracked by position in mPageReferenceMap through instantiateItem,
 * destroyItem and restoreState, and getFragment reads them back.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.fragments.VerticalLoadingFragment;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.PreviewProductSharedPreferences;

import de.greenrobot.event.EventBus;

public class IssueViewerAdapter extends FragmentStatePagerAdapter {

	// Logging constants
	private static String LOG_TAG = "IssueViewerAdapter";

	// Store the array list of the MIBIssue type
	private MIBIssue mMibIssue;
	// Callback interface
	private FavoriteCallbacks mFavoriteCallbacks;
	// Flag for navigating backwards in MIB file
	private boolean mReadMibBackwards;
	// FragmentManager for updating
	private FragmentManager mFragmentManager;
	// Store the reference of the pages
	private SparseArray<VerticalFragment> mPageReferenceMap;
	/**
	 * A non-null URL marks the issue as remote: getItem then checks each vertical on disk and
	 * requests the missing ones; with null every page is a VerticalFragment.
	 */
	private String mIssueUrl;
	private Context mContext;
	private String mUserAgent;

	/**
	 * Constructor to set the fields
	 * 
	 * @param fragmentManager
	 * @param mibIssue
	 * @param myCallbacks
	 * @param mContext
	 * @param mIssueUrl
	 * @param mUserAgent
	 * @param readMibBackwards
	 */
	public IssueViewerAdapter(FragmentManager fragmentManager, MIBIssue mibIssue, FavoriteCallbacks myCallbacks, Context mContext, String mIssueUrl, String mUserAgent, boolean readMibBackwards) {
		super(fragmentManager);
		this.mFragmentManager = fragmentManager;
		mMibIssue = mibIssue;
		mReadMibBackwards = readMibBackwards;
		mFavoriteCallbacks = myCallbacks;
		// Holds only VerticalFragment instances, keyed by pager position, not by vertical index.
		mPageReferenceMap = new SparseArray<>();
		this.mContext = mContext;
		this.mIssueUrl = mIssueUrl;
		this.mUserAgent = mUserAgent;
	}

	/**
	 * Helper method that initiates a new vertical fragment
	 *
	 * @param position
	 *            for initiating element position
	 * @param element
	 *            VerticalLElement
	 * @return A new VerticalFragment
	 */
	private VerticalFragment createVerticalFragment(int position, VerticalListElement element) {
		//get the path to the vertical
		String urlPath = mMibIssue.getMIBPath() + "/verticals/" + element.getLink();

		//pass the issue size through to the vertical
		final IssueSize issueSize = new IssueSize(mMibIssue.getIssueHeight(), mMibIssue.getIssueWidth());

		//create a new fragment
		VerticalFragment verticalFragment = VerticalFragment.newInstance(position, urlPath,
				mFavoriteCallbacks,
				mMibIssue.getIssueGUID(),
				mMibIssue.getMIBPath(),
				mMibIssue.getHotZoneMargin(),
				element.getName(),
				issueSize,
				mMibIssue.isDeckViewSlideIndicatorsDisabled(),
                mMibIssue.isVerticalsCompact(),
                mMibIssue.isBookmarksEnabled(),
				mMibIssue.getVersion(),
                mMibIssue.getOrientation(),
                mMibIssue);
		// The fragment gets the pager position, while urlPath is built from the element chosen by
		// getItem, so the two differ when reading backwards.
		return verticalFragment;
	}

	/**
	 * Removes the page reference; for a loading fragment a download listener event is posted
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		LogUtils.d(LOG_TAG, "destroyItem p: " + position + " o: " + object.toString());
		super.destroyItem(container, position, object);
		// The entry is removed under the pager position before that position is reversed below.
		mPageReferenceMap.remove(position);
		//if the object that is destroyed is a loading fragment then notify the download listener
		if (VerticalLoadingFragment.class.isInstance(object)) {
			//if we don't read backwards we can just take the position (because in this case we have ascending numbers)
			if(mReadMibBackwards) {
				//for a backwards read we need to reverse the position (e.g. when the actual position is 0
				// on an array with 10 elements we need the position 9)
				position = mMibIssue.getVerticalList().size() - 1 - position;
				// Both branches post the same event and differ only in the list index used to look
				// up the vertical's link; with 10 verticals read backwards, pager position 2
				// resolves to index 7.
				EventBus.getDefault().post(new VerticalDownloadListenerEvent(1, (VerticalLoadingFragment) object, mIssueUrl, mMibIssue.getVerticalList().get(position).getLink()));
			} else {
				EventBus.getDefault().post(new VerticalDownloadListenerEvent(1, (VerticalLoadingFragment) object, mIssueUrl, mMibIssue.getVerticalList().get(position).getLink()));
			}
		}
	}

	/**
	 * Returns a particular vertical fragment or a loading fragment
	 */
	@Override
	public Fragment getItem(int position) {
		LogUtils.d(LOG_TAG, "getItem: " + position);
		VerticalListElement element;
		//if we don't read the magazine backwards we can just take the plain position
		if(mReadMibBackwards) {
			//for a backwards read we need to reverse the position (e.g. when the actual position is 0
			// on an array with 10 elements we need the position 9)
			int reversedPosition = mMibIssue.getVerticalList().size() - 1 - position;
			// With 10 verticals, position 0 maps to index 9 and position 9 to index 0.
			element = mMibIssue.getVerticalList().get(reversedPosition);
		} else {
			element = mMibIssue.getVerticalList().get(position);
		}

		//check if the vertical is available when the issue is loaded from a URL
		if(mIssueUrl != null && !MIBDownloadService.isVerticalDownloaded(mMibIssue.getMIBPath(), element.getLink())){
			//when the vertical is not available we need to sent a download event to the service
			//get the preview data
			final PreviewProductSharedPreferences previewProduct = new PreviewProductSharedPreferences(mContext);
			//return a loading fragment
			VerticalLoadingFragment verticalLoadingFragment = VerticalLoadingFragment.newInstance(element.getName(),
					element.getLink(),
					mMibIssue.isVerticalsCompact(),
					position,
					mMibIssue.getMIBPath(),
					mIssueUrl,
					mUserAgent,
					getCount() - position,
					getCount() + 3,
					previewProduct.getPreviewEnabled(), previewProduct.getProductPreview(), previewProduct.getProductEntitled(), previewProduct.getProductVerticalIndex());

			//send a download vertical event
			EventBus.getDefault().post(new DownloadVerticalEvent(mIssueUrl, mUserAgent, mMibIssue.getMIBPath(), element.getLink(), verticalLoadingFragment, getCount() - position, previewProduct.getPreviewEnabled(), previewProduct.getProductPreview(), previewProduct.getProductEntitled(), previewProduct.getProductVerticalIndex()));
			// The loading fragment is handed to the download event as well, so the download side
			// can report to the page that is shown. With 10 verticals at position 3, the remaining
			// count passed is 7 and the total passed is 13.
			return verticalLoadingFragment;
		} else {
			//when the vertical already alvailable return the vertical fragment for it
			return createVerticalFragment(position, element);
		}
	}

	/**
	 * Add referencing support.
	 * Returns the Vertical Fragment or Vertical Download Fragment for this position
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LogUtils.d(LOG_TAG, "instantiateItem " + position);
		Object object = super.instantiateItem(container, position);
		if (VerticalFragment.class.isInstance(object)) {
			VerticalFragment f = (VerticalFragment) object;
			// Callbacks are set again on every instantiation, because a fragment restored by the
			// FragmentManager comes back without the callbacks given to newInstance.
			f.setFavoriteCallbacks(mFavoriteCallbacks);
			mPageReferenceMap.put(position, f);
		}
		return object;
	}

	/**
	 * When reattaching the view we need to put the fragments
	 * into the matching slots
	 */
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		// FragmentStatePagerAdapter saves each live fragment under a key "f" plus its position, so
		// a key "f4" rebuilds the reference for position 4.
		super.restoreState(state, loader);
		if (state != null) {
			Bundle bundle = (Bundle) state;
			mPageReferenceMap.clear();
			for (String key : bundle.keySet()) {
				if (key.startsWith("f")) {
					int index = Integer.parseInt(key.substring(1));
					Fragment f = mFragmentManager.getFragment(bundle, key);
					// Loading fragments are skipped, matching instantiateItem, so getFragment
					// returns null for pages that are still downloading.
					if (f != null && VerticalFragment.class.isInstance(f)) {
						VerticalFragment vf = (VerticalFragment) f;
						mPageReferenceMap.put(index, vf);
					}
				}
			}
		}
	}

	@Override
	public int getCount() {
		// A null issue gives zero pages.
		if(mMibIssue != null){
			return mMibIssue.getVerticalList().size();
		} else {
			return 0;
		}
	}

	/**
	 * Returns null for positions that are not instantiated or show a loading fragment.
	 */
	public VerticalFragment getFragment(int key) {
		return mPageReferenceMap.get(key);
	}

	/**
	 * Returns POSITION_NONE for loading fragments (otherwise POSITION_UNCHANGED)
	 */
	@Override
	public int getItemPosition(Object object) {
		// Forces the pager to drop and re-request loading pages on a data-set change, while
		// VerticalFragments are kept in place.
		if (VerticalLoadingFragment.class.isInstance(object)) {
			return POSITION_NONE;
		}
		return POSITION_UNCHANGED;
	}

	/**
	 * Updates the MIB Issue
	 *
	 * @param MibIssue Updated Issue Object
	 */
	public void setMIBIssue(MIBIssue MibIssue) {
		// Does not notify the pager; getCount and getItem read the new issue only on the next
		// data-set change or page request.
		this.mMibIssue = MibIssue;

	}

}
