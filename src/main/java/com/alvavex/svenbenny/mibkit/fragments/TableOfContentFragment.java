/*
 * Shows an issue's table of contents as a floating dialog built from a vertical's XML. newInstance
 * copies the needed issue data into the arguments bundle, and onCreateView reads it back.
 * onCreateView first derives a size for the dialog from the parsed blocks when the issue gives
 * none. It then scales that size by a factor taken from the screen and the issue's size, parses
 * the vertical again and fills a deck pager and a tower scroll view with its content. Between
 * onStart and onStop the fragment listens for JumpEvent on the default EventBus and closes itself
 * when one arrives.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.DeckAdapter;
import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.TowerContentView;
import com.alvavex.svenbenny.mibkit.views.TowerScrollView;
import com.alvavex.svenbenny.mibkit.views.VerticalView;

import de.greenrobot.event.EventBus;

import org.xml.sax.SAXException;

public class TableOfContentFragment extends DialogFragment {
	private static final String LOG_TAG = "TableOfContentFragment";

	/**
	 * Bundle keys shared by newInstance, which writes them, and onCreateView, which reads them.
	 */
	private static final String TOC_KEY = "toc";
	private static final String ISSUE_SIZE_KEY = "issue_size";
	private static final String TOC_SIZE_KEY = "toc_size";
	private static final String GUID_KEY = "guid";
	private static final String PATH_KEY = "path";
	private static final String VERSION_KEY = "version";
	private static final String IS_COMPACT_KEY = "compact";

	/**
	 * Fractions of the screen that cap a computed TOC size, so a 1080 by 1920 pixel screen allows
	 * at most 972 by 1728.
	 */
	private static final float DEFAULT_TOC_WIDTH_PERCENTAGE= 0.9f;
	private static final float DEFAULT_TOC_HEIGHT_PERCENTAGE= 0.9f;

	/**
	 * Creates the fragment through this factory, because onCreateView reads getArguments() without
	 * a null check and would fail on an instance built without arguments.
	 */
	public static TableOfContentFragment newInstance(MIBIssue issue) {
		TableOfContentFragment fragment = new TableOfContentFragment();
		// 1: DialogFragment.STYLE_NO_TITLE
		fragment.setStyle(1, R.style.TOCDialogStyle);

		Bundle arguments = new Bundle();
		arguments.putParcelable(TOC_KEY, issue.getTOC());
		// IssueSize takes height first and width second, matching its mIssueHeight and mIssueWidth
		// fields.
		arguments.putParcelable(ISSUE_SIZE_KEY, new IssueSize(issue.getIssueHeight(), issue.getIssueWidth()));
		arguments.putParcelable(TOC_SIZE_KEY, new IssueSize(issue.getTocHeight(), issue.getTocWidth()));
		arguments.putString(GUID_KEY, issue.getIssueGUID());
		arguments.putString(PATH_KEY, issue.getMIBPath());
		arguments.putString(VERSION_KEY, issue.getVersion());
		arguments.putBoolean(IS_COMPACT_KEY, issue.isVerticalsCompact());

		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Starts from the base dialog, then sets the window's animation and a transparent
		// background so only the inflated layout is visible.
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.getWindow().getAttributes().windowAnimations = R.style.TOCAnimationStyle;
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		int orientation = getResources().getConfiguration().orientation;
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		String mibPath = args.getString(PATH_KEY);
		VerticalListElement verticalElement = (VerticalListElement) args.getParcelable(TOC_KEY);

		//This builds a vertical.xml link, always with a lowercase "vertical.xml"
		String xmldocpath = mibPath + "/verticals/" + verticalElement.getLink() + "/vertical.xml";

		// Scale factor applied below to the TOC size and passed to the parser and both adapters.
		float scaleFactor = RenderUtils.calcScaleFactor(displayMetrics, (IssueSize) args.getParcelable(ISSUE_SIZE_KEY));

		IssueSize tocSize = args.getParcelable(TOC_SIZE_KEY);
		// A negative height or width means no TOC size is known, so one is measured from the
		// parsed blocks.
		if(tocSize.mIssueHeight < 0 || tocSize.mIssueWidth < 0) {
			//calculate TOC size
			Vertical vertical = null;
			try {
				// This parse serves only to measure block sizes. A SAXException leaves vertical
				// null, and the null check below then returns no view.
				vertical = VerticalParser.parse(xmldocpath, orientation, false, scaleFactor, mibPath, args.getString(GUID_KEY));
			} catch (SAXException e) {
				e.printStackTrace();
			}

			if(vertical == null) {
				return null;
			}

			// Tower height sums only top-level blocks (hang offset -1), while width is the widest
			// block found in the tower and in every deck slide.
			int tocTowerHeight = 0;
			int tocWidth = 0;
			int tocDeckHeight = 0;
			if (vertical.getActiveTower() != null) {
				for (Block block: vertical.getActiveTower().getBlockList()) {
					if (block.getHangOffset() == -1) { //only top level
						tocTowerHeight += block.getHeight();
					}
					int blockWidth = block.getWidth();
					if (tocWidth < blockWidth) {
						tocWidth = blockWidth;
					}
				}
			}

			if (vertical.getActiveDeck() != null) {
				for (Slide slide: vertical.getActiveDeck().getSlideList()) {
					tocDeckHeight += slide.getHeight();
					for (Block block: slide.getBlockList()) {
						int blockWidth = block.getWidth();
						if (tocWidth < blockWidth) {
							tocWidth = blockWidth;
						}
					}
				}
			}

			// A missing height falls back to the other one, and the smaller height is kept. Tower
			// 800 with deck 600 gives 800 from the next line, then min(600, 800) = 600. Tower 800
			// with deck 0 gives deck 800 and TOC 800.
			tocDeckHeight = tocDeckHeight > 0 ? tocDeckHeight : tocTowerHeight;
			int tocHeight = tocTowerHeight > 0 ? tocTowerHeight : tocDeckHeight; // Prefer toc height from tower
			tocHeight = Math.min(tocDeckHeight, tocHeight); // whatever is smaller, deck or tower

			float defaultWidth = displayMetrics.widthPixels * DEFAULT_TOC_WIDTH_PERCENTAGE;
			float defaultHeight = displayMetrics.heightPixels * DEFAULT_TOC_HEIGHT_PERCENTAGE;

			// Caps the measured size at 90 percent of the screen in each direction.
			tocSize.mIssueHeight = Math.min((int) defaultHeight, tocHeight);
			tocSize.mIssueWidth = Math.min((int) defaultWidth, tocWidth);
		}

		// The int casts truncate, so a height of 601 with a factor of 0.5 becomes 300.
		IssueSize scaledTocSize = new IssueSize((int) (tocSize.mIssueHeight * scaleFactor), (int) (tocSize.mIssueWidth * scaleFactor));

        LogUtils.d(LOG_TAG, "tocSize[" + scaledTocSize.mIssueWidth + "," + scaledTocSize.mIssueHeight + "] scaled from [" + tocSize.mIssueWidth + "," + tocSize.mIssueHeight + "] using scaleFactor: " + scaleFactor);

		Vertical vertical = null;
		try {
			// The third argument is true here, unlike the measuring parse. If this parse fails or
			// returns null, the dialog gets no content view.
			vertical = VerticalParser.parse(xmldocpath, orientation, true, scaleFactor, mibPath, args.getString(GUID_KEY));
		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		}

		if(vertical == null) {
			return null;
		}

		FrameLayout dialogContentView = (FrameLayout) inflater.inflate(R.layout.toc_dialog, container, false);

		VerticalView verticalFrame = (VerticalView) dialogContentView.findViewById(R.id.verticalFrame);
		// The border is built from the scaled size, but its offsets are zeroed. The tower's
		// topMargin increase therefore adds nothing, and the adapter gets a border with no
		// offsets.
		IssueBorder border = new IssueBorder(displayMetrics, orientation, scaledTocSize.mIssueHeight, scaledTocSize.mIssueWidth);
		// override border size
		border.mBorderHeight = 0;
		border.mBorderWidth = 0;

		DeckViewPager deckViewPager = (DeckViewPager) verticalFrame.findViewById(R.id.deckViewPager);
		deckViewPager.setTOC(true);
		// The deck pager gets an adapter only if the vertical has an active deck.
		if (vertical.getActiveDeck() != null) {
			deckViewPager.setAdapter(new DeckAdapter(vertical.getActiveDeck().getSlideList(), getActivity(), scaledTocSize, scaleFactor));
		}

		Tower tower = vertical.getActiveTower();
		TowerScrollView towerScrollView = (TowerScrollView) verticalFrame.findViewById(R.id.TowerView);
		towerScrollView.setTOC(true);
		// The scroll view is initialised even when there is no tower, and it is then hidden.
		towerScrollView.init(scaledTocSize, args.getBoolean(IS_COMPACT_KEY), args.getString(GUID_KEY), 0);
        if (tower != null) {
            FrameLayout.LayoutParams dimensions = (FrameLayout.LayoutParams) towerScrollView.getLayoutParams();
            dimensions.topMargin += border.mBorderHeight;
            // The tower is never taller than the screen, even if the scaled TOC is.
            dimensions.height = Math.min(displayMetrics.heightPixels, scaledTocSize.mIssueHeight);
            towerScrollView.setLayoutParams(dimensions);
			TowerScrollAdapter towerScrollAdapter = new TowerScrollAdapter(getActivity(), scaleFactor, null, tower.getBlockList(), border, args.getString(VERSION_KEY, ""));

			TowerContentView towerContentView = (TowerContentView) inflater.inflate(R.layout.tower, towerScrollView, false);
			towerContentView.setTowerModel(tower);
			// The content view's minimum height is the adapter's total height, so the scroll
			// view's child spans every block.
			towerContentView.setMinimumHeight(towerScrollAdapter.getTotalHeight());
			towerScrollView.addView(towerContentView);

			towerScrollView.setAdapter(towerScrollAdapter);
        } else {
           towerScrollView.setVisibility(View.GONE);
        }

		//apply the scaled TOC size to the vertical frame
		FrameLayout.LayoutParams dimension = (FrameLayout.LayoutParams) verticalFrame.getLayoutParams();
		dimension.height = scaledTocSize.mIssueHeight;
		dimension.width = scaledTocSize.mIssueWidth;
		verticalFrame.setLayoutParams(dimension);

        return dialogContentView;
    }

	@Override
	public void onStart() {
		super.onStart();
		// Registration here and unregistration in onStop are paired, so jump events are received
		// only while the dialog is started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * Any JumpEvent closes the dialog, whatever it carries. EventBus delivers it on the main
	 * thread, as the method name requests.
	 */
	public void onEventMainThread(JumpEvent jumpEvent) {
		this.dismiss();
	}
}
