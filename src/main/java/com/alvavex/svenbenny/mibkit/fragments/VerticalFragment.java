/*
 * Shows one vertical of an issue: onCreate reads the arguments and scales the issue size to the
 * screen, onCreateView parses vertical.xml into a Vertical and builds a paged deck and a scrolling
 * tower from it, and onViewCreated registers for sticky EventBus events and restores saved media
 * state. A VerticalSelectedEvent tells each fragment whether it is current; onVerticalSelected and
 * onVerticalUnselected then start or pause the current slide's media through onSlideSelected and
 * onSlideUnselected and post analytics. Lifecycle callbacks save, destroy and rebuild the audio
 * players and remember playing videos. Other handlers scroll to blocks or slides, run transitions,
 * toggle the tower and highlight search hits.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.DeckAdapter;
import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.events.InlineVideoEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.events.MediaVideoEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.events.SearchPageEvent;
import com.alvavex.svenbenny.mibkit.events.SlideShowObjectStateEvent;
import com.alvavex.svenbenny.mibkit.events.SlideShowVisibilityEvent;
import com.alvavex.svenbenny.mibkit.events.TransitionEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Deck;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Transition;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.notificationVideoView.VideoViewServiceHandler;
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.ConfigPrefs;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences;
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.DeckViewSlideIndicator;
import com.alvavex.svenbenny.mibkit.views.HighlightBlockLayout;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;
import com.alvavex.svenbenny.mibkit.views.TowerContentView;
import com.alvavex.svenbenny.mibkit.views.TowerScrollView;
import com.alvavex.svenbenny.mibkit.views.VerticalView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.xml.sax.SAXException;

/**
 * This fragment holds the visual part of a vertical. It creates a VerticalView using a {@link Vertical}
 * parsed from a vertical.xml.
 */
public class VerticalFragment extends Fragment
        implements TowerScrollView.TowerScrollListener {

    /**
     * Keys for the arguments Bundle filled by newInstance and for the saved instance state written
     * in onSaveInstanceState; renaming a key stops state saved under the old name from being read
     * back.
     */
    private static final String POSITION = "pos";
    private static final String PATH = "path";
    private static final String COMPACT_VERTICAL = "compactVertical";
    private static final String ISSUE_GUID = "issueGuid";
    private static final String ISSUE_SIZE = "Issue size";
    private static final String MIB_PATH = "mibPath";
    private static final String HOTZONE_MARGIN = "hotzoneMargin";
    private static final String VERTICAL_NAME = "verticalName";
    private static final String IS_SELECTED = "isSelected";
    private static final String ORIENTATION = "orientation";
    private static final String VERTICAL_KEY = "vertical";
    private static final String WAS_SELECTED = "wasSelected";
    private static final String SELECTION_TRIGGERED = "selectionTriggered";
    public static final String PREFERENCE_FILE = "com.alvavex.svenbenny.mibkit.VerticalFragment";
    private static final String SELECTED_SLIDE_ID = "selectedSlideId";
    private static final String LANDSCAPE_VERTICAL = "landscape vertical";
    private static final String PORTRAIT_VERTICAL = "portrait vertical";
    private static final String RETURN_FROM_EXT_MEDIA = "return from external media";
    private static final String DECKVIEW_SLIDE_INDICATORS_DISABLED = "deckViewSlideIndicatorsDisabled";
    private static final String MIB_VERSION = "mibVersion";
    private static final String CHECK_PREVIEW = "check_preview";
    private static final String MIB_ORIENTATION = "mib_orientation";
    private static final String HIDE_IF_INVALID_ORIENTATION = "hide_if_invalid_orientation";
    private static final String SELECTED_SLIDE = "selectedSlide";
    private static final String MEDIA_PLAYED_ISSUE_LIST = "media has played once issue list";
    private static final String MEDIA_PLAYED_VERTICAL_LIST = "media has played once vertical list";
    private static final String ENABLE_BOOKMARK = "enableBookmark";
    private static final String MIB_ISSUE= "mib_issue";
    private static final String TOWER_SCROLL_POSITION = "towerPosition";
    private static final String TOWER_VISIBILITY = "towerVisibility";
    private static final String LOG_TAG = VerticalFragment.class.getSimpleName();
    /**
     * Compact flag from the arguments; it decides whether border widths are added to the bookmark
     * and indicator margins and whether the deck and tower are resized in portrait.
     */
    private boolean mCompact;
    private String mIssueGuid;
    private String mMibPath;
    private String mVerticalName;
    private String mMibVersion;
    /**
     * Stays null when no view is built or the view is hidden for an invalid orientation, which is
     * why several handlers check it before use.
     */
    private DeckViewPager mDeckViewPager;
    private TowerContentView mTowerContentView;
    /**
     * Index of the vertical in the issue; events carrying a position (double tap, transition,
     * scroll-to-block, selection) are ignored unless it matches, and it also identifies the main
     * audio player's saved state.
     */
    private int mPosition;
    /**
     * Issue size already multiplied by mScaleFactor, so it is in screen pixels.
     */
    private IssueSize mIssueSize;
    /**
     * Factor from issue points to screen pixels, computed once in onCreate; the parser, the
     * adapters and the search coordinates all use it.
     */
    private float mScaleFactor;
    private float mHotZoneMargin;
    private Vertical mVertical;
    private String mVerticalPath;
    /**
     * Set when the vertical is selected and read when it is unselected to compute the viewing
     * duration.
     */
    private Time mStoredArticleViewTime;
    private FrameLayout mOverlayVerticalView;
    private TextView mOverlayVerticalViewText;
    /**
     * Border around the scaled issue inside the display; its width and height offset the bookmark
     * icon, slide indicator, tower, highlight and scroll targets.
     */
    private IssueBorder mIssueBorder;
    /**
     * Set to true when a media type 2 block is started; while true, further type 2 blocks are
     * skipped. onResume clears it and onVerticalSelected passes it through the tower's
     * blockVisibilityCheck.
     */
    private boolean mReturningFromFullscreen = false;
    private boolean mdeckviewSlideIndicatorsDisabled;
    private GestureDetector mOverlayGestureDetector;
    /**
     * Static, so one value is shared by every VerticalFragment; each newInstance call and each
     * setFavoriteCallbacks call replaces it for all instances.
     */
    private static FavoriteCallbacks mFavoriteCallbacks;
    /**
     * True only after a VerticalSelectedEvent for this position and issue GUID while the
     * orientation is valid; it gates the audio restore in onResume and slide handling in
     * onPageSelected.
     */
    private boolean mVerticalIsSelected;
    private TowerScrollView mTowerScrollView;
    /**
     * Knockback alpha from the vertical; 1 minus this value is the lowest alpha the deck is faded
     * to while the tower scrolls.
     */
    private float mKnockbackAlpha;
    /**
     * Created in onCreate with mPosition as its id and shared by all media actions except type 4
     * blocks, which get their own sound-effect players.
     */
    private AlvavexMediaPlayer mAudioPlayer;
    /**
     * Holds audio state while the player is destroyed in onPause or while the vertical is not
     * selected; onResume restores it into the player and sets it back to null once the vertical is
     * selected.
     */
    private Bundle mAudioPlayerState;
    /**
     * Restored from and written to saved state; onViewCreated uses it to decide whether to restore
     * the audio state directly or to park it in mAudioPlayerState.
     */
    private boolean mVerticalWasSelected = false;
    /**
     * Set by onVerticalSelected; while true, onResume does not call onVerticalSelected again.
     */
    private boolean mVerticalSelectionTriggered = false;
    private VerticalView mVerticalView;
    private String mCurrentSlideId;
    /**
     * True when the vertical declares a non-zero orientation different from the current
     * configuration; such a vertical is never marked selected and does not save live audio state.
     */
    private boolean mInvalidOrientation = false;
    /**
     * From the arguments; when true an invalid orientation hides the whole vertical view,
     * otherwise a turn overlay is shown over it.
     */
    private boolean mHideOnOrientationInvalid = false;
    private View mBookmarkIcon;
    private boolean mEnableBookmark;
    /**
     * Keyed by media block id; records whether each video was playing when its slide left view or
     * when state was restored, and is read to restart those videos later.
     */
    private Map<String, VideoState> mVideoStates = new HashMap<String, VideoState>();
    /**
     * Ids of media blocks with auto-start 4 that have already been started; restored from saved
     * state on every re-creation.
     */
    private ArrayList<String> mHasPlayedOnceIssueList = new ArrayList<String>();
    /**
     * Ids of media blocks with auto-start 3 that have already been started; restored from saved
     * state only after an orientation change.
     */
    private ArrayList<String> mHasPlayedOnceVerticalList = new ArrayList<String>();
    private LoginPreferences mLoginPreferences;
    /**
     * Sound-effect players currently alive; onPause moves their state into
     * mSoundEffectPlayerStates and destroys them, and onResume rebuilds them when the vertical is
     * selected.
     */
    private ArrayList<AlvavexMediaPlayer> mSoundEffectPlayers = new ArrayList<AlvavexMediaPlayer>();
    private ArrayList<Bundle> mSoundEffectPlayerStates = new ArrayList<Bundle>();
    /**
     * Highlight overlay inflated in onCreateView but only attached to the tower content by
     * addHighlightBlock.
     */
    private HighlightBlockLayout mHighlightBlockLayout;
    /**
     * Issue-wide orientation from the arguments; 0 is Configuration.ORIENTATION_UNDEFINED and
     * means no issue-wide constraint for the turn overlay.
     */
    private int mMibOrientation = 0;
    /**
     * Restored from saved state but always saved as 0 in onSaveInstanceState.
     */
    public int mCheckPreview = 0;
    /**
     * Static path set through deleteSharePath; onResume deletes a directory derived from it.
     */
    private static String mDeleteSharePath = null;
    private MIBIssue mMibIssue;

    /**
     * Creates a new instance of the VerticalFragment
     *
     * @param position              The position of the vertical in the issue.
     * @param path         The path to the vertical.xml.
     * @param issueGuid     issue GUID
     * @param mibPath       path to the MIB file
     * @param hotzoneMargin margin for the hotzones in the vertical
     * @param verticalName  the name of the Vertical
     * @param issueSize     the IssueSize object with the general Size information for the whole MIB issue.
     * @param isCompact   flag that indicates a compact Vertical
     * @return fragment
     */
    public static VerticalFragment newInstance(int position,
                                               String path,
                                               FavoriteCallbacks favoriteCallbacks,
                                               String issueGuid,
                                               String mibPath,
                                               float hotzoneMargin,
                                               String verticalName,
                                               IssueSize issueSize,
                                               boolean deckViewSlideIndicatorsDisabled,
                                               boolean isCompact,
                                               boolean enableBookmark,
                                               String mibVersion,
                                               int mibOrientation,
                                               MIBIssue mibIssue) {
        // Passes false for hiding, so a vertical in the wrong orientation shows a turn overlay
        // instead of disappearing.
        return newInstance( position, path, favoriteCallbacks, issueGuid, mibPath, hotzoneMargin, verticalName, issueSize,
                deckViewSlideIndicatorsDisabled, isCompact, enableBookmark, mibVersion, mibOrientation, /* hideIfInvalidOrientation= */ false, mibIssue);
    }

    /**
     * Puts every parameter except favoriteCallbacks into the arguments Bundle, which the framework
     * keeps across re-creation; the callbacks are not put in the Bundle and go into the static
     * field instead.
     */
    public static VerticalFragment newInstance(int position,
                                               String path,
                                               FavoriteCallbacks favoriteCallbacks,
                                               String issueGuid,
                                               String mibPath,
                                               float hotzoneMargin,
                                               String verticalName,
                                               IssueSize issueSize,
                                               boolean deckViewSlideIndicatorsDisabled,
                                               boolean isCompact,
                                               boolean enableBookmark,
                                               String mibVersion,
                                               int mibOrientation,
                                               boolean hideIfInvalidOrientation,
                                               MIBIssue mibIssue) {
        VerticalFragment verticalFragment = new VerticalFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        args.putString(PATH, path);
        args.putString(ISSUE_GUID, issueGuid);
        args.putString(MIB_PATH, mibPath);
        args.putFloat(HOTZONE_MARGIN, hotzoneMargin);
        args.putString(VERTICAL_NAME, verticalName);
        args.putParcelable(ISSUE_SIZE, issueSize);
        args.putBoolean(DECKVIEW_SLIDE_INDICATORS_DISABLED, deckViewSlideIndicatorsDisabled);
        args.putBoolean(COMPACT_VERTICAL, isCompact);
        args.putBoolean(ENABLE_BOOKMARK, enableBookmark);
        args.putString(MIB_VERSION, mibVersion);
        args.putInt(MIB_ORIENTATION, mibOrientation);
        args.putBoolean(HIDE_IF_INVALID_ORIENTATION, hideIfInvalidOrientation);
        args.putParcelable(MIB_ISSUE, mibIssue);
        verticalFragment.setArguments(args);
        // Assigning the static field here means the latest fragment created also sets the
        // callbacks used by every existing VerticalFragment.
        mFavoriteCallbacks = favoriteCallbacks;
        return verticalFragment;
    }

    /**
     * False again after a VerticalSelectedEvent for another position or issue.
     */
    public boolean isSelected() {
        return mVerticalIsSelected;
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Runs before the view exists: copies the arguments into fields, restores the selection flags
     * from saved state, and derives the scale factor, pixel issue size and border that
     * onCreateView depends on.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IssueSize issueSize = null;
        if (getArguments() != null) {
            mPosition = getArguments().getInt(POSITION);
            mVerticalPath = getArguments().getString(PATH);
            mIssueGuid = getArguments().getString(ISSUE_GUID);
            mMibPath = getArguments().getString(MIB_PATH);
            mHotZoneMargin = getArguments().getFloat(HOTZONE_MARGIN);
            mVerticalName = getArguments().getString(VERTICAL_NAME);
            issueSize = getArguments().getParcelable(ISSUE_SIZE);
            mCompact = getArguments().getBoolean(COMPACT_VERTICAL);
            mdeckviewSlideIndicatorsDisabled = getArguments().getBoolean(DECKVIEW_SLIDE_INDICATORS_DISABLED);
            mEnableBookmark = getArguments().getBoolean(ENABLE_BOOKMARK);
            // newInstance never puts this key, so for fragments it builds this reads false.
            mReturningFromFullscreen = getArguments().getBoolean(RETURN_FROM_EXT_MEDIA);
            mMibVersion = getArguments().getString(MIB_VERSION);
            mMibOrientation = getArguments().getInt(MIB_ORIENTATION);
            mHideOnOrientationInvalid = getArguments().getBoolean(HIDE_IF_INVALID_ORIENTATION);
            mMibIssue = getArguments().getParcelable(MIB_ISSUE);
        }

        // Only the selection flags and preview value come back here; media lists, audio and video
        // states are restored later in onViewCreated once mVertical exists.
        if (savedInstanceState != null) {
            mVerticalWasSelected = savedInstanceState.getBoolean(WAS_SELECTED, false);
            mVerticalSelectionTriggered = savedInstanceState.getBoolean(SELECTION_TRIGGERED, false);
            mCheckPreview = savedInstanceState.getInt(CHECK_PREVIEW, 0);
        }

        // Used by the turn overlay's touch listener in onViewCreated to turn taps into hot zone
        // events.
        mOverlayGestureDetector = new GestureDetector(getActivity(), new OverlayGestureListener());

        // The player id is mPosition, the same id copyInstanceState uses to move this player's
        // keys between bundles.
        mAudioPlayer = new AlvavexMediaPlayer(getActivity(), mPosition);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenOrientation = getResources().getConfiguration().orientation;
        // Scale factor derived by RenderUtils from the display metrics and the unscaled issue size
        // in the arguments.
        mScaleFactor = RenderUtils.calcScaleFactor(getResources().getDisplayMetrics(), issueSize);

        // IssueSize takes height first; the cast truncates, so a 1024 x 768 issue at factor 1.5
        // becomes 1536 x 1152, and at factor 1.33 the height 1361.92 becomes 1361.
        mIssueSize = new IssueSize((int) (issueSize.mIssueHeight * mScaleFactor),
                (int) (issueSize.mIssueWidth * mScaleFactor));

        // The border is computed from the scaled size, the display metrics and the current
        // orientation, so it is recomputed whenever the fragment is re-created after rotation.
        mIssueBorder = new IssueBorder(displaymetrics, screenOrientation, mIssueSize.mIssueHeight, mIssueSize.mIssueWidth);

        // Initialize the ReviewerPreferences
        ReviewerPreferences.getInstance(getActivity().getApplicationContext());
        // Read in the VerticalSelectedEvent handler to decide whether reviewer tracking applies
        // and in addToFavorites for the OAuth user role.
        mLoginPreferences = new LoginPreferences(getActivity().getApplicationContext());
    }

    /**
     * Builds the view tree from vertical.xml; returns null when there is no container or no
     * parsable vertical, and returns a bare GONE view for a hidden invalid orientation, so the
     * deck, tower and bookmark are only set up for a displayable vertical.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container == null) {
            LogUtils.d(LOG_TAG, "No container for view, no view created");
            return null;
        }

        LogUtils.d(LOG_TAG, "Creating view for " + mVerticalPath);

        // Cleared first so a re-created view never reuses the Vertical parsed for an earlier view.
        mVertical = null;

        if (mVerticalPath != null) {
            try {
                // The current orientation, scale factor, MIB path and issue GUID are passed to the
                // parser; a SAXException is only printed, leaving mVertical null so the check
                // below returns no view.
                mVertical = VerticalParser.parse(mVerticalPath + "/" + "vertical.xml", getResources().getConfiguration().orientation, true, mScaleFactor, mMibPath, mIssueGuid);
            } catch (SAXException e) {
                e.printStackTrace();
            }

            if (mVertical == null) {
                LogUtils.d(LOG_TAG, "No vertical.xml for vertical, no view created");
                return null;
            }
        }

        // Example: a vertical declaring orientation 2 (Configuration.ORIENTATION_LANDSCAPE) on a
        // device in portrait (1) is invalid; a vertical declaring 0 is valid in any orientation.
        mInvalidOrientation = (mVertical.getOrientation() != 0
                && mVertical.getOrientation() != getResources().getConfiguration().orientation);

        mVerticalView = (VerticalView) inflater.inflate(R.layout.vertical,container, false);
        // Returning here skips all further setup, so mDeckViewPager, mTowerScrollView and the
        // overlay views stay null for this fragment.
        if (mInvalidOrientation && mHideOnOrientationInvalid) {
            mVerticalView.setVisibility(View.GONE);
            return mVerticalView;
        }
        if(mEnableBookmark) {
            mBookmarkIcon = mVerticalView.findViewById(R.id.bookmarkIcon);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBookmarkIcon.getLayoutParams();

            // The icon is pushed below the top border, and in non-compact mode also inside the
            // right border.
            params.topMargin += mIssueBorder.mBorderHeight;

            if (!mCompact) {
                params.rightMargin += mIssueBorder.mBorderWidth;
            }
            mBookmarkIcon.setLayoutParams(params);
            mBookmarkIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The icon's alpha doubles as the favorite state: above 0 means bookmarked.
                    // The alpha is flipped before the callbacks run, so even without callbacks the
                    // icon toggles; with callbacks a removal is reported and logged as "Remove
                    // bookmark", and an addition goes through addToFavorites.
                    float alpha = v.getAlpha();
                    v.setAlpha((alpha > 0) ? 0 : 1);
                    if (mFavoriteCallbacks != null) {
                        if (alpha > 0) {
                            mFavoriteCallbacks.onFavoriteRemoved(mMibPath, mVertical.getVerticalId());
                            VerticalEvents events = new VerticalEvents();
                            events.setAnalytics_event_id(new AlvaVexAnalyticsEvents().getEventId("Remove bookmark"));
                            events.setVertical_id(getVerticalId());
                            events.setIssue_id(IssueIdFromPath.getIssueID(mMibPath));
                            PushEventInDB.getInstance().insertInDB(getActivity(), events);
                        } else {
                            addToFavorites();
                        }
                    }
                }
            });
            // Initial alpha mirrors the stored favorite state, 1 for a favorite and 0 otherwise;
            // without callbacks the icon keeps its layout alpha.
            if (mFavoriteCallbacks != null) {
                boolean isFavorite = mFavoriteCallbacks.isVerticalFavorite(mMibPath, mVertical.getVerticalId());
                mBookmarkIcon.setAlpha((isFavorite) ? 1f : 0f);
            }
        }

        // Deck setup: the pager gets the vertical's position, hot zone margin, border and compact
        // flag before its adapter is set.
        Deck activeDeck = mVertical.getActiveDeck();
        mDeckViewPager = (DeckViewPager) mVerticalView.findViewById(R.id.deckViewPager);
        DeckViewSlideIndicator deckViewIndicator = null;
        if (activeDeck!=null) {

            mDeckViewPager.setVerticalPosition(mPosition);
            mDeckViewPager.setHotZoneMargin(mHotZoneMargin);
            mDeckViewPager.setIssueBorder(mIssueBorder);
            mDeckViewPager.setCompact(mCompact);
            mDeckViewPager.setAdapter(new DeckAdapter(activeDeck.getSlideList(), getActivity(), mIssueSize, mScaleFactor));

            // The indicator is looked up only when enabled, so deckViewIndicator stays null
            // otherwise and every later use is guarded by the same flag.
            if (!mdeckviewSlideIndicatorsDisabled) {
                deckViewIndicator = (DeckViewSlideIndicator) mVerticalView.findViewById(R.id.deckViewIndicator);
                deckViewIndicator.setDeckViewPager(mDeckViewPager);
                // mOnSlideChanged is attached only through the indicator, so with slide indicators
                // disabled this class does not register it and onSlideSelected runs only through
                // onVerticalSelected.
                deckViewIndicator.setOnPageChangedListener(mOnSlideChanged);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (!mCompact) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) deckViewIndicator.getLayoutParams();
                        params.leftMargin += mIssueBorder.mBorderWidth;
                        deckViewIndicator.setLayoutParams(params);
                    }
                }
            }

            // A single slide needs no indicator, and an empty deck gets a black background instead
            // of showing nothing.
            if (mDeckViewPager.getCount() <= 1) {
                if (!mdeckviewSlideIndicatorsDisabled) {
                    deckViewIndicator.setVisibility(View.GONE);
                }
                if (mDeckViewPager.getCount() == 0) {
                    mDeckViewPager.setBackgroundColor(Color.BLACK);
                }
            }
        } else {
            // Without a deck the pager is hidden but stays referenced, so code that dereferences
            // mDeckViewPager still finds it.
            mDeckViewPager.setVisibility(View.GONE);
        }

        Tower activeTower = mVertical.getActiveTower();

        mTowerScrollView = (TowerScrollView) mVerticalView.findViewById(R.id.TowerView);

        if (activeTower!=null) {
            // Tower setup: the adapter works on the tower's block list with the same scale, border
            // and MIB version as the rest of the issue, and the scroll view gets this fragment as
            // its parent.
            TowerScrollAdapter adapter = new TowerScrollAdapter(getActivity(), mScaleFactor, null, mVertical.getActiveTower().getBlockList(), mIssueBorder, mMibVersion);

            mTowerScrollView.setVerticalPosition(mPosition);
            mTowerScrollView.init(mIssueSize, mCompact, mIssueGuid, mHotZoneMargin);
            mTowerScrollView.setParentFragment(this);
            mTowerScrollView.setCompact(mCompact);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTowerScrollView.getLayoutParams();
            // The tower starts below the top border and is at most one screen tall; e.g. on a 1920
            // px screen an issue 2048 px high gives a height of 1920.
            params.topMargin += mIssueBorder.mBorderHeight;
            params.height = Math.min(displaymetrics.heightPixels, mIssueSize.mIssueHeight);
            mTowerScrollView.setLayoutParams(params);

            // Both views are inflated without attaching; the content view is added to the scroll
            // view right away, while the highlight layout is only added to the content view by
            // addHighlightBlock.
            mTowerContentView = (TowerContentView) inflater.inflate(R.layout.tower, mTowerScrollView, false);
            mHighlightBlockLayout = (HighlightBlockLayout) inflater.inflate(R.layout.block_highlighter, mTowerContentView, false);
            mTowerContentView.setTowerModel(activeTower);
            // The adapter's computed tower height becomes the content's minimum height.
            mTowerContentView.setMinimumHeight(adapter.getTowerHeight());
            mTowerScrollView.addView(mTowerContentView);
            mTowerScrollView.setAdapter(adapter);

            // With knockback the frame behind the deck takes the knockback color and this fragment
            // listens to tower scrolling, so onScrollChanged fades the deck; without knockback
            // this code does not register the listener.
            if (mVertical.hasKnockback()) {
                View root = mVerticalView.findViewById(R.id.verticalFrame);
                root.setBackgroundColor(mVertical.getKnockbackColor());
                mKnockbackAlpha = mVertical.getKnockbackAlpha();

                mTowerScrollView.setTowerScrollListener(VerticalFragment.this);
            }
        } else {
            if (mTowerScrollView != null) {
                mTowerScrollView.setVisibility(View.GONE);
            }
        }

        // In compact mode and portrait mode, reset the size of the deck pager and the tower to be at most as high as the device.
        if (mCompact && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Both views share one LayoutParams object: issue width plus border width wide,
            // shifted left by the border, at most a screen high; e.g. issue 1080 x 2048, border
            // 40, screen height 1920 gives 1120 x 1920 at left margin -40.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            FrameLayout.LayoutParams newDeckViewPagerLayoutParams = new FrameLayout.LayoutParams(mIssueSize.mIssueWidth + mIssueBorder.mBorderWidth, mIssueSize.mIssueHeight);
            newDeckViewPagerLayoutParams.leftMargin = -mIssueBorder.mBorderWidth;
            newDeckViewPagerLayoutParams.height = Math.min(displayMetrics.heightPixels, mIssueSize.mIssueHeight);
            mDeckViewPager.setLayoutParams(newDeckViewPagerLayoutParams);
            mTowerScrollView.setLayoutParams(newDeckViewPagerLayoutParams);
        }

        mOverlayVerticalView = (FrameLayout) mVerticalView.findViewById(R.id.overlayVerticalView);
        mOverlayVerticalViewText = (TextView) mVerticalView.findViewById(R.id.overlayVerticalViewText);
        FrameLayout.LayoutParams textViewLayoutParams = (FrameLayout.LayoutParams) mOverlayVerticalViewText.getLayoutParams();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The overlay text spans the full screen width whatever the issue size.
        textViewLayoutParams.width = displayMetrics.widthPixels;
        mOverlayVerticalViewText.setLayoutParams(textViewLayoutParams);

        // HTML blocks get the activity, the vertical's assets folder and this position. The
        // singleton's position list gains mPosition only if absent; both branches below amount to
        // that.
        mVertical.visitAllBlocks(new Vertical.BlockVisitor() {
            @Override
            public void visit(AbstractBlockItem blockItem) {

                if(HtmlBlock.class.isInstance(blockItem)) {
                    HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                    htmlBlock.setActivity(getActivity());
                    htmlBlock.setMibAssetsPath(mVerticalPath + "/assets");
                    htmlBlock.setPosition(mPosition);

                    if (!AlvaVexSingletonManager.getInstance().getBlockPositionList().isEmpty()) {
                        if (!AlvaVexSingletonManager.getInstance().getBlockPositionList().contains(mPosition))
                            AlvaVexSingletonManager.getInstance().addToBlockPositionList(mPosition);
                    } else {
                        AlvaVexSingletonManager.getInstance().addToBlockPositionList(mPosition);
                    }
                }
            }
        });
        return mVerticalView;
    }

    /**
     * Deletes the temp_pdf folder under the app's external Downloads directory each time a
     * VerticalFragment is destroyed; an IOException is only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        String file_path = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/temp_pdf/";
        File dir = new File(file_path);
        if (dir.exists() && dir.isDirectory())
        {
            try {
                FileUtils.deleteDirectory(dir);
            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.e(LOG_TAG, e.getMessage());
            }
        }
    }

    /**
     * Teardown while the Vertical exists: stops every type 0 media block, stops the foreground
     * video service action if background video is enabled, and empties the singleton's block id
     * and position lists, which are shared by all verticals.
     */
    @Override
    public void onDestroyView() {
        if(mVertical != null) {
            mVertical.visitAllBlocks(new StopVideoVisitor());
            if (ConfigPrefs.getInstance(getContext().getApplicationContext()).isPlayBackgroundVideoEnabled()) {
                VideoViewServiceHandler.handle(getActivity(), "stop_foreground_action");
            }

            if (!AlvaVexSingletonManager.getInstance().getBlockIdList().isEmpty()) {
                AlvaVexSingletonManager.getInstance().getBlockIdList().clear();
            }

            if (!AlvaVexSingletonManager.getInstance().getBlockPositionList().isEmpty()) {
                AlvaVexSingletonManager.getInstance().getBlockPositionList().clear();
            }
        }
        super.onDestroyView();
        LogUtils.d(LOG_TAG, "Destroying view for " + mVerticalPath);
        // Pairs with registerSticky in onViewCreated, so handlers stop receiving events once the
        // view is gone.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sends "stop" through VerticalActionHandler for each media block of type 0, the type the
     * pause code marks as video.
     */
    class StopVideoVisitor implements Vertical.BlockVisitor {

        @Override
        public void visit(AbstractBlockItem blockItem) {
            if(MediaBlock.class.isInstance(blockItem)) {
                MediaBlock mediaBlock = (MediaBlock) blockItem;

                if(mediaBlock.getMediaType() == 0) {
                    VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, mediaBlock, "stop", mVertical.getVerticalId(), mIssueGuid);
                }
            }
        }
    }

    /**
     * Registers for events and restores what onSaveInstanceState wrote: the media lists, the
     * selected slide of a dual layout vertical after rotation, the audio state and the per-video
     * playing flags; then shows the turn overlay when the orientation does not fit.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Register for the events
        EventBus.getDefault().registerSticky(this);
        // check orientation change needed to set again video block according to its block state
        boolean isOrientationChanged = false;
        // The saved ORIENTATION is the vertical's layout orientation, compared with the current
        // configuration; a missing key defaults to the current value and counts as no change. The
        // vertical list is only taken over after rotation, the issue list on every restore.
        if (savedInstanceState != null) {
            int orientation = getResources().getConfiguration().orientation;
            isOrientationChanged = (savedInstanceState.getInt(ORIENTATION, orientation) != orientation);

            if (isOrientationChanged) {
                mHasPlayedOnceVerticalList = savedInstanceState.getStringArrayList(MEDIA_PLAYED_VERTICAL_LIST);
            }
            mHasPlayedOnceIssueList = savedInstanceState.getStringArrayList(MEDIA_PLAYED_ISSUE_LIST);
        }

        // Restore selected slide in case of a dual layout Vertical
        if (isOrientationChanged && mVertical!=null && mVertical.isDualLayout()) {
            // The saved value is the pager's sync slide id, matched against slide ids by
            // scrollToSlide(String).
            String oldSelectedSlideId = savedInstanceState.getString(SELECTED_SLIDE_ID, null);

            if (oldSelectedSlideId!=null) {

                scrollToSlide(oldSelectedSlideId);
            }
        }

        // registerSticky runs first, so a sticky VerticalSelectedEvent handled on registration can
        // already have set mVerticalIsSelected here. A still selected vertical restores audio
        // straight into the player; otherwise, if it was selected before, the state is parked in
        // mAudioPlayerState for onResume.
        if (mVertical != null && savedInstanceState != null) {
            if (!mInvalidOrientation && mVerticalWasSelected && mVerticalIsSelected) {
                // If the Vertical was the selected vertical we can just restore the state
                mAudioPlayer.restoreInstanceState(savedInstanceState);
            } else if (mVerticalWasSelected) {
                if (mAudioPlayerState == null) {
                    mAudioPlayerState = new Bundle();
                }
                AlvavexMediaPlayer.copyInstanceState(savedInstanceState,
                        mAudioPlayerState, mPosition);
            }
            // Video states are read for both deck and tower blocks, so every media block gets an
            // entry, false when no "<id>_playing" key was saved.
            if (mVertical.getActiveDeck() != null) {
                for (Slide slide : mVertical.getActiveDeck().getSlideList()) {
                    for (Block block : slide.getBlockList()) {
                        getVideoStatesForBlock(block, savedInstanceState);
                    }
                }
            }
            if (mVertical.getActiveTower() != null) {
                for (Block block : mVertical.getActiveTower().getBlockList()) {
                    getVideoStatesForBlock(block, savedInstanceState);
                }
            }
        }

        // If Vertical is not in the correct orientation
        if (mVertical != null && !mHideOnOrientationInvalid && (mVertical.getOrientation() != 0 || mMibOrientation != Configuration.ORIENTATION_UNDEFINED)) {
            // The overlay appears when the vertical's own orientation or the issue orientation
            // conflicts with the current one. Example: vertical 0, issue 2 (landscape), device 1
            // (portrait) shows it; its touches are all consumed and fed to the gesture detector.
            final View turnOverlay = view.findViewById(R.id.turn_overlay);
            int currentOrientation = getResources().getConfiguration().orientation;
            if (!(currentOrientation == mVertical.getOrientation() || mVertical.getOrientation() == 0) || !(currentOrientation == mMibOrientation || mMibOrientation == Configuration.ORIENTATION_UNDEFINED)) {
                turnOverlay.setVisibility(View.VISIBLE);
                turnOverlay.setOnTouchListener(
                        new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                mOverlayGestureDetector.onTouchEvent(event);
                                return true;
                            }
                        });
            }
        }

    }

    /**
     * Runs on every pause: the main player's state goes into mAudioPlayerState and the player is
     * destroyed, each sound-effect player is saved into mSoundEffectPlayerStates and destroyed,
     * then videos and HTML blocks are paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        // If media player is here init, then store the state and destroy the player.
        if (mAudioPlayer.isInitialized()) {

            if (mAudioPlayerState == null) {
                mAudioPlayerState = new Bundle();
            }
            mAudioPlayer.saveInstanceState(mAudioPlayerState);
            mAudioPlayer.destroy();
        }

        for (AlvavexMediaPlayer soundEffectPlayer : mSoundEffectPlayers) {
            Bundle state = new Bundle();
            soundEffectPlayer.saveInstanceState(state);
            soundEffectPlayer.destroy();
            mSoundEffectPlayerStates.add(state);
        }
        mSoundEffectPlayers.clear();
        if(mVertical == null) {
            return;
        }
        mVertical.visitAllBlocks(new PauseMediaVisitor());


    }

    /**
     * Places the highlight layout over a rectangle in tower content coordinates. Example: x 100,
     * right 400 on a 1080 px screen gives width 300 and, since the right edge 400 is on screen, x
     * becomes 100 plus the border width.
     */
    private void addHighlightBlock(int xCoordinate, int rightCoordinate, int yCoordinate, int height) {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int width = rightCoordinate - xCoordinate;
        int widthPxCoordinate = xCoordinate + width;

        if(widthPxCoordinate < displaymetrics.widthPixels) {
            xCoordinate = xCoordinate + mIssueBorder.mBorderWidth;
        }

        // Without a tower there is nothing to attach the highlight to.
        if(mTowerScrollView == null || mTowerContentView == null) {
            return;
        }

        if(mHighlightBlockLayout != null) {

            FrameLayout.LayoutParams finalLayoutParams = (FrameLayout.LayoutParams) mHighlightBlockLayout.getLayoutParams();
            finalLayoutParams.height = height;
            finalLayoutParams.width = width;
            finalLayoutParams.setMargins(xCoordinate, yCoordinate, 0, 0);

            mHighlightBlockLayout.setLayoutParams(finalLayoutParams);
            mTowerScrollView.setVisibility(View.VISIBLE);
            mHighlightBlockLayout.setVisibility(View.VISIBLE);

            // The layout must not already have a parent when added, which is why highlightBlock
            // removes it first; it then fades from the search color to transparent over the
            // configured delay.
            mTowerContentView.addView(mHighlightBlockLayout);
            MIBUtils.animateBetweenColors(mHighlightBlockLayout, getResources().getColor(R.color.searched_block_bg_color), Color.TRANSPARENT, getResources().getInteger(R.integer.searched_block_bg_fade_delay));
        }
    }

    /**
     * Pauses playing videos of media type 0 and every HTML block; other media types are not
     * touched here.
     */
    class PauseMediaVisitor implements Vertical.BlockVisitor {

        @Override
        public void visit(AbstractBlockItem blockItem) {
            if (blockItem == null) return;

            // Pause media items.
            if (MediaBlock.class.isInstance(blockItem)) {
                MediaBlock mediaBlock = (MediaBlock) blockItem;

                int mediaType = mediaBlock.getMediaType();

                if (mediaType == 0) {  // video
                    AlvaVexVideoView videoBlock = (AlvaVexVideoView) getView().findViewById(mediaBlock.getViewId());
                    if (videoBlock != null && videoBlock.isPlaying()) {
                        videoBlock.pause();
                    }
                }

            }
            // Pause the HTML blocks.
            else if (HtmlBlock.class.isInstance(blockItem)) {
                HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                htmlBlock.pause();
            }
        }
    }

    /**
     * For each media block item reads "<id>_playing" from the saved bundle, e.g. key
     * "intro_playing" for id "intro", defaulting to false, and overwrites any earlier entry in
     * mVideoStates.
     */
    public void getVideoStatesForBlock(Block block, Bundle savedBundle) {
        Iterator<AbstractBlockItem> itBlockItemList = block.getBlockItemList().iterator();
        while (itBlockItemList.hasNext()) {
            AbstractBlockItem blockItem = itBlockItemList.next();

            if (MediaBlock.class.isInstance(blockItem)) {
                MediaBlock mediaBlock = (MediaBlock) blockItem;
                VideoState state = new VideoState();
                state.playing = savedBundle.getBoolean(mediaBlock.getId() + "_playing", false);
                mVideoStates.put(mediaBlock.getId(), state);
            }
        }
    }

    //view the vertical gesture for overlay blocks

    public final class OverlayGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * A confirmed single tap on the turn overlay is mapped to a hot zone with the "overlay"
         * mode of MIBUtils.getHotZone and posted as a HotZoneEvent; confirmed taps exclude the
         * first tap of a double tap.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int zone = MIBUtils.getHotZone(e, displaymetrics, mHotZoneMargin, mIssueBorder, mCompact, "overlay");
            HotZoneEvent evt = new HotZoneEvent();
            evt.mZone = zone;
            EventBus.getDefault().post(evt);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // The long press event carries no position or coordinates.
            EventBus.getDefault().post(new LongPressEvent());
        }

    }

    /**
     * When selected, brings back the audio state saved in onPause and rebuilds the sound-effect
     * players; if selection never completed, runs onVerticalSelected now. Then restarts videos
     * that were playing and removes the shared-file folder.
     */
    @Override
    public void onResume() {
        if (mVerticalIsSelected) {
            if (mAudioPlayerState != null) {
                mAudioPlayer.restoreInstanceState(mAudioPlayerState);
                mAudioPlayerState = null;
            }
            for (Bundle playerState : mSoundEffectPlayerStates) {
                AlvavexMediaPlayer soundEffectPlayer = new AlvavexMediaPlayer(getActivity(), AlvavexMediaPlayer.NO_ID);
                soundEffectPlayer.restoreInstanceState(playerState);
                mSoundEffectPlayers.add(soundEffectPlayer);
            }
            mSoundEffectPlayerStates.clear();
            if (!mVerticalSelectionTriggered) {
                onVerticalSelected();
            }
        }
        // Cleared on every resume, so a type 2 block can start again after returning.
        mReturningFromFullscreen = false;
        super.onResume();
        if(mVertical!=null) {
            mVertical.visitAllBlocks(new ResumeVideoVisitor());
        }

        // The directory named by FilenameUtils.getPath of that path is deleted; the field is not
        // reset, so every later resume repeats the check.
        if (mDeleteSharePath != null) {
            File dir = new File(mDeleteSharePath);
            if (dir.exists()) {
                String parentPath = FilenameUtils.getPath(dir.getPath());
                File dir2 = new File(parentPath);
                if (dir2.exists()) {
                    try {
                        FileUtils.deleteDirectory(dir2);
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogUtils.e(LOG_TAG, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Restarts a type 0 video only when its last recorded state says it was playing and it is not
     * playing now.
     */
    class ResumeVideoVisitor implements Vertical.BlockVisitor {

        @Override
        public void visit(AbstractBlockItem blockItem) {
            if(MediaBlock.class.isInstance(blockItem)) {
                MediaBlock mediaBlock = (MediaBlock) blockItem;

                if(mediaBlock.getMediaType() == 0) {
                    AlvaVexVideoView videoBlock = (AlvaVexVideoView) getView().findViewById(mediaBlock.getViewId());
                    if (videoBlock != null) {
                        VideoState state = mVideoStates.get(mediaBlock.getId());
                        if (state != null && state.playing && !videoBlock.isPlaying()) {
                            videoBlock.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Nothing is saved when no vertical was parsed. Live audio state is saved only for a valid
     * orientation with an initialized player; otherwise the parked mAudioPlayerState is copied
     * under this position's keys. Each video state becomes an "<id>_playing" boolean read back by
     * getVideoStatesForBlock.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mVertical == null) return;

        outState.putBoolean(SELECTION_TRIGGERED, mVerticalSelectionTriggered);
        outState.putBoolean(WAS_SELECTED, mVerticalWasSelected);
        outState.putBoolean(RETURN_FROM_EXT_MEDIA, mReturningFromFullscreen);
        // Stores the vertical's layout orientation, which onViewCreated compares with the new
        // configuration to detect rotation.
        outState.putInt(ORIENTATION, mVertical.getLayoutOrientation());
        outState.putInt(CHECK_PREVIEW, 0);
        // Only dual layout verticals store the current slide's sync id, so the matching slide can
        // be shown after rotation.
        if (mVertical.isDualLayout() && mDeckViewPager!=null && mDeckViewPager.getCurrentSlide()!=null) {
            outState.putString(SELECTED_SLIDE_ID, mDeckViewPager.getCurrentSlide().getSyncSlideId());
        }
        outState.putStringArrayList(MEDIA_PLAYED_ISSUE_LIST, mHasPlayedOnceIssueList);
        outState.putStringArrayList(MEDIA_PLAYED_VERTICAL_LIST, mHasPlayedOnceVerticalList);
        if (!mInvalidOrientation && mAudioPlayer.isInitialized()) {
            mAudioPlayer.saveInstanceState(outState);
        } else if (mAudioPlayerState != null) {

            AlvavexMediaPlayer.copyInstanceState(mAudioPlayerState, outState, mPosition);
        }

        for (Map.Entry<String, VideoState> entry : mVideoStates.entrySet()) {
            outState.putBoolean(entry.getKey()+"_playing", entry.getValue().playing);
        }

    }

    /**
     * Fades the deck as the tower scrolls, with a = height - width and b = width. Example: issue
     * 2048 x 1536, knockback 0.6: a = 512; t = 100 gives 1, t = 1280 gives 1 - 768/1536 = 0.5, and
     * t = 2000 gives 0.03, raised to the floor 1 - 0.6 = 0.4. At exactly t = a the amount stays at
     * that floor.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (mDeckViewPager == null) return;

        float amount = 1.0f - mKnockbackAlpha;
        int a = mIssueSize.mIssueHeight - mIssueSize.mIssueWidth;
        int b = (mIssueSize.mIssueHeight - a);
        float portion = (t - a) / (float) (b);

        if (t < a) {
            amount = 1.0f;
        } else if (t > a) {
            amount = 1.0f - portion;
        }

        // Do not hide completely, so only update by factor 1-mKnockbackAlpha
        amount = (amount < 1.0f-mKnockbackAlpha) ? 1.0f-mKnockbackAlpha : amount;

        mDeckViewPager.setAlpha(amount);
    }




    /**
     * On stop, playing videos pause unless background video playback is enabled, and media of type
     * 3 not added to the play list get "pause" through VerticalActionHandler.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(mVertical != null) {
            mVertical.visitAllBlocks(blockItem -> {
                if (MediaBlock.class.isInstance(blockItem)) {
                    MediaBlock mediaBlock = (MediaBlock) blockItem;

                    AlvaVexVideoView videoBlock = (AlvaVexVideoView) getView().findViewById(mediaBlock.getViewId());
                    if (videoBlock != null && videoBlock.isPlaying()
                            && !ConfigPrefs.getInstance(getContext().getApplicationContext()).isPlayBackgroundVideoEnabled()) {
                        videoBlock.pause();
                    }

                    if (mediaBlock.getMediaType() == 3 && !mediaBlock.isAddToPlayList()) {
                        VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer,
                                mediaBlock, "pause", mVertical.getVerticalId(), mIssueGuid);
                    }
                }
            });
        }
    }

    /**
     * Gets the name of the vertical
     *
     * @return mVerticalName
     */
    public String getVerticalName() {
        return mVerticalName;
    }


    /**
     * Starts every HTML block of the vertical; used when the search page is shown.
     */
    class PlayHtmlVisitor implements Vertical.BlockVisitor {

        @Override
        public void visit(AbstractBlockItem blockItem) {
            if (HtmlBlock.class.isInstance(blockItem)) {
                HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                htmlBlock.play();
            }
        }
    }

    /**
     * Reports through the shared one-element array whether the vertical holds a slideshow block
     * with the event's block id; a visitor cannot return a value, so the array carries the result
     * out.
     */
    class SlideShowContainsVisitor implements Vertical.BlockVisitor {

        private SlideShowVisibilityEvent event;
        private boolean[] mContains;

        SlideShowContainsVisitor(SlideShowVisibilityEvent event, boolean[] contains) {
            super();

            this.event = event;
            mContains = contains;
        }

        @Override
        public void visit(AbstractBlockItem blockItem) {
            if (blockItem == null) return;

            if (SlideShowBlock.class.isInstance(blockItem)) {
                if (((SlideShowBlock)blockItem).getId().equals(event.getSlideShowBlock().getId())) {
                    mContains[0] = true;
                }
            }
        }
    }

    /**
     * Only a show event acts; hiding the search page does nothing here.
     */
    public void onEventMainThread(SearchPageEvent event) {
        boolean show = event.show;
        if (!show) {
            return;
        }
        if(mVertical != null) {
            mVertical.visitAllBlocks(new PlayHtmlVisitor());
        }

    }


    //Reset blocks for next use
    public void removeHighlightedBlock() {
        // Hides the highlight and detaches it from the tower content, so a later addHighlightBlock
        // can add it again.
        if (mTowerContentView != null && mHighlightBlockLayout != null) {
            mHighlightBlockLayout.setVisibility(View.GONE);
            mTowerContentView.removeView(mHighlightBlockLayout);
        }
    }

    /**
     * Same as the two-argument form with no jump action.
     */
    public void scrollToBlock(String reference) {
        scrollToBlock(reference, null);
    }

    /**
     * Resolves a reference in order: the reserved "$top" and "$bottom", a popup from the click
     * reference map, a block on a deck slide, then a tower block. A popup match does not end the
     * search, so one reference can both open a popup and scroll.
     */
    public void scrollToBlock(String reference , String action) {

        TowerScrollView towerScrollView = (TowerScrollView) this.getView().findViewById(R.id.TowerView);

        if(reference.equals("$top")) {
            // "$top" shows the first slide and scrolls the tower to 0; if the tower content has no
            // height yet, the scroll is also stored as pending.
            mDeckViewPager.setCurrentItem(0);

            if (towerScrollView!=null) {
                View child = towerScrollView.getChildAt(0);

                if(child != null && child.getHeight() == 0) {
                    towerScrollView.setPendingScroll(0);
                }
                towerScrollView.scrollTo(0, 0);
            }
            return;
        }

        if(reference.equals("$bottom")) {
            // "$bottom" shows the last slide and scrolls the tower fully down.
            mDeckViewPager.setCurrentItem(mDeckViewPager.getCount() - 1);
            towerScrollView.fullScroll(View.FOCUS_DOWN);
            return;
        }

        Block overlayBlock = mVertical.getClickReferenceHashMap().get(reference);

        if (overlayBlock != null) {

            handlePopupEvent(reference, action);
        }

        // A vertical missing a deck or a tower skips that part of the search for any reference
        // that is not reserved.
        ArrayList<Slide> slideList = activeSlides();

        // The first deck block with the id wins: its slide index becomes the current page, the
        // jump action runs and the tower is not searched.
        for(int j = 0; j < slideList.size(); j++) {

            for (Block block : slideList.get(j).getBlockList()) {
                if(block.getId() != null) {

                    if(block.getId().equals(reference)) {


                        mDeckViewPager.setCurrentItem(j);
                        VerticalActionHandler.handleJumpLinkAction(block, action);
                        return;
                    }
                }
            }
        }

        if (mVertical.getActiveTower() == null) return;
        for (Block block : mVertical.getActiveTower().getBlockList()) {
            if (block.getId()!=null && block.getId().equals(reference)) {
                // Target is the block's computed top margin less the top border; e.g. margin 900,
                // border 60 gives 840. If the content is only 600 high, 840 is stored as a pending
                // scroll instead.
                int y = block.getCalculatedTopMargin() - mIssueBorder.mBorderHeight;

                View child = towerScrollView.getChildAt(0);
                if(child != null && y > child.getHeight()) {
                    towerScrollView.setPendingScroll(y);
                } else {
                    towerScrollView.scrollTo(0, y);
                }
                VerticalActionHandler.handleJumpLinkAction(block, action);
                break;
            }
        }
    }

    /**
     * Scrolls to (blockNumber - 1) times the scroll view's bottom edge; e.g. "3" with bottom 1200
     * scrolls to 2400. A non-numeric string makes Integer.parseInt throw NumberFormatException.
     */
    public void scrollToTowerBlock(String blockNumber) {
        TowerScrollView towerScrollView = (TowerScrollView) getView().findViewById(R.id.TowerView);
        if (towerScrollView != null) {
            int bottom = towerScrollView.getBottom();
            towerScrollView.scrollTo(0, (Integer.parseInt(blockNumber) - 1) * bottom);
        }
    }


    /**
     * Converts point values to pixels with rounding. The tower target y is the scaled width minus
     * the scaled height: at factor 2, width 600 pt and height 100 pt give 1000; on a 1920 px
     * screen that is less than the screen height, so the tower goes to the top.
     */
    public void scrollToSearchedBlock(int xInPt, int yInPt, int widthInPt, int heightInPt, int position) {

        int xScaled =  Math.round(xInPt * mScaleFactor);
        int yScaled =  Math.round(yInPt * mScaleFactor);
        int widthScaled =  Math.round(widthInPt * mScaleFactor);
        int heightScaled =  Math.round(heightInPt * mScaleFactor);
        int positionScaled =  Math.round(position * mScaleFactor);
        int y = widthScaled-heightScaled; //Temp variable

        //scroll to top or bottom
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // When y reaches at least a screen height, the tower scrolls to y, plus the border height
        // if the deck has more than one slide.
        if(displaymetrics.heightPixels <= y) {
            if (mTowerScrollView != null && mDeckViewPager != null && mDeckViewPager.getCount() > 1) {
                y += mIssueBorder.mBorderHeight;

                mTowerScrollView.scrollTo(0, y);

            } else  if(mTowerScrollView != null) {
                mTowerScrollView.scrollTo(0, y);
            }
        } else  if(mTowerScrollView != null) {
            mTowerScrollView.scrollTo(0, 0);
        }

        // The highlight only appears when the configuration enables it, and gets the scaled x, the
        // scaled y, the computed y and the scaled position as its four coordinates.
        if (ConfigPrefs.getInstance(getContext().getApplicationContext()).isHighlightSearchBlockEnabled()) {
            highlightBlock(xScaled, yScaled, y, positionScaled);
        }
    }

    /**
     * Removing first is required: the highlight layout can be attached to only one parent at a
     * time.
     */
    public void highlightBlock(int xCoordinate, int rightCoordinate, int yCoordinate, int height) {
        removeHighlightedBlock();
        addHighlightBlock(xCoordinate, rightCoordinate, yCoordinate, height);
    }

    /**
     * Returns false with no deck or pager, or when the index is past the end; e.g. with 3 slides
     * index 3 fails and index 2 shows the last slide.
     */
    public boolean scrollToSlide(@IntRange(from = 0) int slideIndex) {
        if(mVertical==null || mVertical.getActiveDeck()==null || mDeckViewPager==null) return false;
     if(mDeckViewPager.getCount()>slideIndex) {
         mDeckViewPager.setCurrentItem(slideIndex);
         return true;
     }
     return false;
    }

    /**
     * Handles the reserved tokens first; "$slide-next" and "$slide-previous" pass the current
     * index plus or minus one with no range check and always return true. Otherwise the first
     * slide whose id matches exactly becomes current; no match returns false.
     */
    public boolean scrollToSlide(String slideid) {
        if(mVertical==null || mVertical.getActiveDeck()==null || mDeckViewPager==null) return false;

        if ("$slide-first".equals(slideid)) {
            mDeckViewPager.setCurrentItem(0);
            return true;
        }
        if ("$slide-last".equals(slideid)) {
            mDeckViewPager.setCurrentItem((mDeckViewPager.getCount() - 1));
            return true;
        }
        if ("$slide-next".equals(slideid)) {
            mDeckViewPager.setCurrentItem(mDeckViewPager.getCurrentItem() + 1);
            return true;
        }
        if ("$slide-previous".equals(slideid)) {
            mDeckViewPager.setCurrentItem(mDeckViewPager.getCurrentItem() - 1);
            return true;
        }

        boolean returnstate = false;
        ArrayList<Slide> slideList = mVertical.getActiveDeck().getSlideList();
        for(int j = 0; j < slideList.size(); j++) {

            if(slideList.get(j).getId().equals(slideid)) {
                mDeckViewPager.setCurrentItem(j);
                returnstate = true;
                break;
            }
        }
        return returnstate;
    }

    /**
     * Double tap on this vertical toggles the tower when double tap is enabled and a deck exists;
     * result is true when the tower was showing. While the highlight is visible the tower keeps
     * its visibility either way.
     */
    public void onEventMainThread(DoubleTapEvent e) {

        if (mPosition != e.mPosition) {
            return;
        }

        if (mVertical.isDoubleTapEnabled() && mVertical.getActiveDeck()!=null) {
            if (mTowerScrollView != null) {

                boolean result = mTowerScrollView.getVisibility() != View.INVISIBLE;

                // Prevent the tower from getting visible if it is still highlighted
                if (mHighlightBlockLayout == null || mHighlightBlockLayout.getVisibility() != View.VISIBLE) {
                    mTowerScrollView.setVisibility(result ? View.INVISIBLE : View.VISIBLE);
                }

                // With knockback, hiding the tower restores full deck alpha; showing it sets k
                // times (1 - 2t/H), floored at 1 - k. Example: H 2048, t 512, k 0.6 gives 0.6
                // times 0.5 = 0.3, raised to 0.4.
                if (mVertical.hasKnockback()) {
                    if (mDeckViewPager != null) {
                        float t = mTowerScrollView.getScrollY();
                        float a = mIssueSize.mIssueHeight;
                        float portion = 1.0f - (2 * t / a);

                        portion = mKnockbackAlpha * portion;
                        portion = (portion < 1.0f-mKnockbackAlpha) ? 1.0f-mKnockbackAlpha : portion;
                        mDeckViewPager.setAlpha(result ? 1.0f : portion);
                    }
                }
            }
        }
    }

    /**
     * Only transitions for this position are handled.
     */
    public void onEventMainThread(TransitionEvent evt) {

        if (mPosition != evt.mPosition) {
            return;
        }

        LogUtils.d(LOG_TAG, "TransitionEvent received!");

        Transition transition = evt.mTransition;
        // A null transition returns to the first slide with a default Transition, unless already
        // there and not transitioning.
        if (transition==null) {
            LogUtils.d(LOG_TAG, "Empty TransitionEvent!");
            if (mDeckViewPager.getCurrentItem()!=0 || mDeckViewPager.isTransitioning()) {
                LogUtils.d(LOG_TAG, "Changing to view 0!");
                mDeckViewPager.setCurrentItem(0, new Transition());
            }
            return;

        }

        // The target slide is found by case-insensitive id; the last match wins and no match gives
        // 0. Example: ids "a", "b", "c" and target "B" give position 1.
        int position = 0;
        Deck activeDeck = mVertical.getActiveDeck();
        if (activeDeck != null) {

            ArrayList<Slide> slideList = activeDeck.getSlideList();

            for (int i = 0; i < slideList.size(); i++) {
                if (slideList.get(i).getId().equalsIgnoreCase(evt.mTransition.getTarget())) {
                    position = i;
                }
            }

            LogUtils.d(LOG_TAG, "not empty, changing to position "+position);

            mDeckViewPager.setCurrentItem(position, evt.mTransition);
        }
    }

    /**
     * Replaces the static callbacks for every VerticalFragment.
     */
    public void setFavoriteCallbacks(FavoriteCallbacks favoriteCallbacks) {
        mFavoriteCallbacks = favoriteCallbacks;
    }

    /**
     * Every fragment receives each selection event. For another position or issue, a selected
     * fragment is unselected; for its own, the sticky event is removed so it is not redelivered,
     * and the vertical becomes selected only with a valid orientation. checkAndRun is computed
     * before the flag changes, so onVerticalSelected runs once per change to selected.
     */
    public void onEventMainThread(final VerticalSelectedEvent evt) {
        if (evt.mPosition != mPosition || !mIssueGuid.equals(evt.mIssueGUID)) {
            // If the Vertical was selected before we call the unselect method
            if (mVerticalIsSelected) {
                mVerticalIsSelected = false;
                onVerticalUnselected();
            }
            // Remove highlighted area
            removeHighlightedBlock();
            return;
        }
        EventBus.getDefault().removeStickyEvent(evt);
        boolean checkAndRun = !mInvalidOrientation && !mVerticalIsSelected;
        mVerticalIsSelected = !mInvalidOrientation;

        if (checkAndRun) {
            onVerticalSelected();
        }

        if (mLoginPreferences.getUserRole()!=null && mLoginPreferences.isNotAlvaVexUser()) {
            // Reviewer tracking applies only to users with a role who are not AlvaVex users.
            ReviewerPreferences.saveVerticalIds(String.valueOf(mPosition));
            // The overlay ends GONE when mPosition is in the saved position list and VISIBLE
            // otherwise; the loop sets VISIBLE for each non-matching entry until it finds a match.
            if (mOverlayVerticalView !=null && !ReviewerPreferences.getVerticalPositions().isEmpty()) {
                for (String position : ReviewerPreferences.getVerticalPositions()) {
                    if (Integer.parseInt(position) == mPosition) {
                        mOverlayVerticalView.setVisibility(View.GONE);
                        break;
                    } else {
                        mOverlayVerticalView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Remove highlighted area
        removeHighlightedBlock();
    }

    /**
     * Activates the visible slide of a slideshow and deactivates the others, but only for a
     * slideshow this vertical contains and only with a container view.
     */
    public void onEventMainThread(SlideShowVisibilityEvent evt) {

        // Are we responsible for this Slideshow?
        final boolean[] contains = {false};

        mVertical.visitAllBlocks(new SlideShowContainsVisitor(evt, contains));

        if (!contains[0]) return;

        View container = evt.getContainer();

        if (container==null) return;

        List<Block> blockList = evt.getSlideShowBlock().getBlocks();
        int visibleItem = evt.getVisibleItem();
        Block visibleBlock = null;

        // Enable the blocks of the visible slide
        if (visibleItem >= 0 && visibleItem < blockList.size()) {
            // visibleItem -1, as sent by onSlideUnselected, or any index past the end leaves
            // visibleBlock null, so every slide is treated as hidden below.
            visibleBlock = blockList.get(evt.getVisibleItem());

            for (AbstractBlockItem blockItem : visibleBlock.getBlockItemList()) {

                if (ClickableAreaBlock.class.isInstance(blockItem)) {
                    ClickableAreaBlock clickable = (ClickableAreaBlock)blockItem;
                    if (clickable.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
                        clickable.trigger(getActivity());
                    }

                } else if (MediaBlock.class.isInstance(blockItem)) {
                    MediaBlock mediaBlock = (MediaBlock)blockItem;

                    // Auto-start media play on the visible slide: type 4 gets a new sound-effect
                    // player, the others use mAudioPlayer. A block with auto-start 4 or 3 plays
                    // only if its id is not yet in the issue or vertical list, and its id is added
                    // before playing, so the next visit skips it.
                    if (mediaBlock.getAutoStart() != 0) {
                        if (mediaBlock.getMediaType() == 4) {
                            AlvavexMediaPlayer soundEffectPlayer = createSoundEffectPlayer();
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), soundEffectPlayer, mediaBlock, "play", mVertical.getVerticalId(), mIssueGuid);
                        } else {
                            // If there is an external media block playing and return, we don't start other audio.
                            if (mediaBlock.getMediaType() == 2 && mReturningFromFullscreen) {
                                // continue skips only this block item; the rest of the slide is
                                // still processed.
                                continue;
                            } else if (mediaBlock.getMediaType() == 2) {
                                mReturningFromFullscreen = true;
                            }
                            if (mediaBlock.getAutoStart() == 4) {
                                if (mHasPlayedOnceIssueList.contains(mediaBlock.getId())) {
                                    continue;
                                }
                                mHasPlayedOnceIssueList.add(mediaBlock.getId());
                            }
                            if (mediaBlock.getAutoStart() == 3) {
                                if (mHasPlayedOnceVerticalList.contains(mediaBlock.getId())) {
                                    continue;
                                }
                                mHasPlayedOnceVerticalList.add(mediaBlock.getId());
                            }
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, mediaBlock, "play", mVertical.getVerticalId(), mIssueGuid);
                        }
                    } else {
                        // A non-auto-start media block only resumes a video that was recorded as
                        // playing.
                        AlvaVexVideoView videoBlock = (AlvaVexVideoView)getView().findViewById(mediaBlock.getViewId());

                        if (videoBlock!=null) {
                            VideoState state = mVideoStates.get(mediaBlock.getId());
                            if (state!=null && state.playing) {
                                if (!videoBlock.isPlaying()) {
                                    videoBlock.start();
                                }
                            }
                        }
                    }
                } else if (HtmlBlock.class.isInstance(blockItem)) {
                    HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                    // HTML blocks learn they are visible, and the singleton records this
                    // vertical's position.
                    htmlBlock.notifyInView(true);
                    AlvaVexSingletonManager.getInstance().setPosition(mPosition);
                }
            }
        }

        // Disable the blocks of all other slides
        for (Block block : blockList) {

            // Every slide except the visible one is deactivated.
            if (block == visibleBlock) continue;

            for (AbstractBlockItem blockItem : block.getBlockItemList()) {

                if (MediaBlock.class.isInstance(blockItem)) {
                    MediaBlock mediaBlock = (MediaBlock)blockItem;

                    if (mediaBlock.getMediaType() == 0) {
                        AlvaVexVideoView videoBlock = (AlvaVexVideoView)getView().findViewById(mediaBlock.getViewId());
                        // Stop the other videos
                        if (videoBlock!=null) {
                            // The video's playing state is recorded before the pause, so returning
                            // to this slide can resume it; the pause uses the event's container as
                            // the view root.
                            VideoState state = new VideoState();
                            state.playing = videoBlock.isPlaying();
                            mVideoStates.put(mediaBlock.getId(), state);
                        }
                        VerticalActionHandler.handleMediaAction(getActivity(), container, mAudioPlayer, mediaBlock, "pause", mVertical.getVerticalId(), mIssueGuid);
                    }
                } else if (HtmlBlock.class.isInstance(blockItem)) {
                    HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                    htmlBlock.notifyInView(false);
                }
            }
        }
    }

    /**
     * returns current slides id
     * @return Slide id's
     */
    public String getCurrentSlideId() {
        // Set only by onSlideSelected, so it is null until a slide has been selected and keeps the
        // last id after unselection.
        return mCurrentSlideId;
    }

    private ViewPager.OnPageChangeListener mOnSlideChanged = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Ignored while the vertical is not selected or has no deck, so page changes in an
            // unselected vertical start no media.
            if (!mVerticalIsSelected ||  (mVertical.getActiveDeck()==null)) return;

                LogUtils.d(LOG_TAG, "Slide is now: " + position);

                DeckViewPager pager = (DeckViewPager) getView().findViewById(R.id.deckViewPager);
                Slide currentlySelectedSlide = pager.getCurrentSlide();

                // Call Slide unselected on all views that aren't currently selected
                for (Slide slide : mVertical.getActiveDeck().getSlideList()) {
                    // Only the newly selected slide is skipped; onSlideSelected then overwrites
                    // mCurrentSlideId.
                    if (!slide.getId().equals(currentlySelectedSlide.getId())) {
                        onSlideUnselected(slide);
                    }
                }
                // Call Slide selected on currently selected view
                onSlideSelected(currentlySelectedSlide);
        }
    };

    /** The slides of the vertical's active deck; none for a vertical without a deck. */
    private ArrayList<Slide> activeSlides() {
        return mVertical.getActiveDeck() != null ? mVertical.getActiveDeck().getSlideList() : new ArrayList<Slide>();
    }

    /**
     * The first fragment to handle a show event while the handler has no vertical id starts the
     * auto-play slideshows on its deck slides and claims the id; later only the vertical with that
     * id starts them. Tower blocks are not scanned.
     */
    public void onEventMainThread(SlideShowObjectStateEvent evt) {
        if (evt.show && mVertical != null) {
            // check if autoStart is enabled on the first verticle loaded
            if(SlideShowObjectStateHandler.getInstance().getVerticalId() == null) {
                // A tower-only vertical has no slides to scan here.
                for (Slide slide : activeSlides()) {
                    for (Block block : slide.getBlockList()) {
                        for (AbstractBlockItem blockItem : block.getBlockItemList()) {
                            if (SlideShowBlock.class.isInstance(blockItem)) {
                                SlideShowBlock slideshowBlock = (SlideShowBlock) blockItem;
                                if (slideshowBlock.isAutoPlay()) {
                                    slideshowBlock.start();
                                }
                            }
                        }
                    }
                }
                SlideShowObjectStateHandler.getInstance().setVerticalId(mVertical.getVerticalId());
            } else {
                // the next verticals will continue playing the slide show on a specific order
                if (mVertical.getVerticalId().equals(SlideShowObjectStateHandler.getInstance().getVerticalId())) {
                    for (Slide slide : activeSlides()) {
                        for (Block block : slide.getBlockList()) {
                            for (AbstractBlockItem blockItem : block.getBlockItemList()) {
                                if (SlideShowBlock.class.isInstance(blockItem)) {
                                    SlideShowBlock slideshowBlock = (SlideShowBlock) blockItem;
                                    if (slideshowBlock.isAutoPlay()) {
                                        slideshowBlock.start();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when the view becomes the current page of the deck view pager.
     *
     * @param slide the view
     */
    private void onSlideSelected(Slide slide) {
        // Runs the entry actions of a slide. The overlay name comes from the first issue vertical
        // with this id, and VerticalParser turns it into overlay blocks. Slide blocks are
        // processed only when VerticalParser reports an overlay for this vertical; overlay blocks
        // follow with the same rules.
        mCurrentSlideId = slide.getId();

        String overlay = null;
        for (int i = 0; i < mMibIssue.getVerticalList().size(); i++) {
            if (mVertical.getVerticalId().equals(mMibIssue.getVerticalList().get(i).getId()) ) {
                overlay = (mMibIssue.getVerticalList().get(i).getOverlay() != null) ? mMibIssue.getVerticalList().get(i).getOverlay() : null;
                break;
            }
        }
        // overlay stays null when the vertical is not in the issue list or has no overlay, and
        // that null is passed to the parser.
        ArrayList<Block> blockList     = VerticalParser.getOverlayBlocks(overlay);

        if (VerticalParser.isMainVerticalHasOverlay(mVertical.getVerticalId())) {
            for (int i = 0; i < slide.getBlockList().size(); i++) {
                // Blocks whose popup is not initially visible are skipped here.
                if (slide.getBlockList().get(i).getPopupInfo() == null || slide.getBlockList().get(i).getPopupInfo().isInitiallyVisible()) {
                    for (AbstractBlockItem blocItems : slide.getBlockList().get(i).getBlockItemList()) {
                        if (MediaBlock.class.isInstance(blocItems)) {
                            MediaBlock mediaBlock = (MediaBlock) blocItems;
                            // Same auto-start rules as the slideshow handler: type 4 gets its own
                            // sound-effect player, type 2 is guarded by mReturningFromFullscreen,
                            // and auto-start 4 and 3 record the id in the issue or vertical list
                            // and skip ids already there.
                            if (mediaBlock.getAutoStart() != 0) {
                                if (mediaBlock.getMediaType() == 4) {
                                    AlvavexMediaPlayer soundEffectPlayer = createSoundEffectPlayer();
                                    VerticalActionHandler.handleMediaAction(getActivity(), getView(), soundEffectPlayer, mediaBlock, "play", mVertical.getVerticalId(), mIssueGuid);
                                } else {
                                    // If there is an external media block playing and return, we don't start other audio.
                                    if (mediaBlock.getMediaType() == 2 && mReturningFromFullscreen) {
                                        continue;
                                    } else if (mediaBlock.getMediaType() == 2) {
                                        mReturningFromFullscreen = true;
                                    }
                                    if (mediaBlock.getAutoStart() == 4) {
                                        if (mHasPlayedOnceIssueList.contains(mediaBlock.getId())) {
                                            continue;
                                        }
                                        mHasPlayedOnceIssueList.add(mediaBlock.getId());
                                    }
                                    if (mediaBlock.getAutoStart() == 3) {
                                        if (mHasPlayedOnceVerticalList.contains(mediaBlock.getId())) {
                                            continue;
                                        }
                                        mHasPlayedOnceVerticalList.add(mediaBlock.getId());
                                    }
                                    VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, mediaBlock, "play", mVertical.getVerticalId(), mIssueGuid);
                                }
                            } else {
                                // Without auto-start, a video is resumed only if it was recorded
                                // as playing.
                                AlvaVexVideoView videoBlock = (AlvaVexVideoView) getView().findViewById(mediaBlock.getViewId());
                                if (videoBlock != null) {
                                    VideoState state = mVideoStates.get(mediaBlock.getId());
                                    if (state != null && state.playing) {
                                        if (!videoBlock.isPlaying()) {
                                            videoBlock.start();
                                        }
                                    }
                                }
                            }
                        } else if (HtmlBlock.class.isInstance(blocItems)) {
                            HtmlBlock htmlBlock = (HtmlBlock) blocItems;
                            htmlBlock.notifyInView(true);
                            AlvaVexSingletonManager.getInstance().setPosition(mPosition);
                        } else if (ClickableAreaBlock.class.isInstance(blocItems)) {
                            ClickableAreaBlock clickable = (ClickableAreaBlock) blocItems;
                            // Clickable areas with the Visible trigger fire as soon as their slide
                            // is selected.
                            if (clickable.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
                                clickable.trigger(getActivity());
                            }
                        } else if (SlideShowBlock.class.isInstance(blocItems)) {
                            SlideShowBlock slideshowBlock = (SlideShowBlock) blocItems;
                            if (slideshowBlock.isAutoPlay()) {
                                slideshowBlock.start();
                            }

                            // Re-dispatching the visibility event for the slideshow's current
                            // slide runs the handler above directly, activating that slide's
                            // blocks.
                            onEventMainThread(new SlideShowVisibilityEvent(slideshowBlock, slideshowBlock.getCurrentSlide(), getView()));
                        } else if (ImageSequenceBlock.class.isInstance(blocItems)) {
                            // Post delay to avoid immediate start before layout has been set up.
                            ImageSequenceBlock imageSequenceBlock = (ImageSequenceBlock)blocItems;
                            EventBus.getDefault().post(new ImageSequenceDelayStartEvent(imageSequenceBlock));
                        }
                    }
                }
            }
        }
        // Overlay blocks get the same treatment; null entries and not initially visible popups are
        // skipped.
        if (blockList.size()>0) {
            for (int overlayIndex = 0; overlayIndex < blockList.size(); overlayIndex++) {
                    if (blockList.get(overlayIndex) != null && (blockList.get(overlayIndex).getPopupInfo() == null || blockList.get(overlayIndex).getPopupInfo().isInitiallyVisible())) {
                        for (AbstractBlockItem blocItems : blockList.get(overlayIndex).getBlockItemList()) {
                            if (MediaBlock.class.isInstance(blocItems)) {
                                MediaBlock mediaBlock = (MediaBlock) blocItems;
                                if (mediaBlock.getAutoStart() != 0) {
                                    if (mediaBlock.getMediaType() == 4) {
                                        AlvavexMediaPlayer soundEffectPlayer = createSoundEffectPlayer();
                                        VerticalActionHandler.handleMediaAction(getActivity(), getView(), soundEffectPlayer, mediaBlock, "play", mVertical.getVerticalId(), mIssueGuid);
                                    } else {
                                        // If there is an external media block playing and return, we don't start other audio.
                                        if (mediaBlock.getMediaType() == 2 && mReturningFromFullscreen) {
                                            continue;
                                        } else if (mediaBlock.getMediaType() == 2) {
                                            mReturningFromFullscreen = true;
                                        }
                                        if (mediaBlock.getAutoStart() == 4) {
                                            if (mHasPlayedOnceIssueList.contains(mediaBlock.getId())) {
                                                continue;
                                            }
                                            mHasPlayedOnceIssueList.add(mediaBlock.getId());
                                        }
                                        if (mediaBlock.getAutoStart() == 3) {
                                            if (mHasPlayedOnceVerticalList.contains(mediaBlock.getId())) {
                                                continue;
                                            }
                                            mHasPlayedOnceVerticalList.add(mediaBlock.getId());
                                        }
                                        VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, mediaBlock, "play", mVertical.getVerticalId(), mIssueGuid);
                                        // After starting a type 0 auto-start media from an
                                        // overlay, a MediaVideoEvent(1) is posted;
                                        // onSlideUnselected posts MediaVideoEvent(2) when pausing
                                        // one.
                                        if (mediaBlock.getMediaType() == 0) {
                                            EventBus.getDefault().post(new MediaVideoEvent(1));
                                        }
                                    }
                                } else {
                                    AlvaVexVideoView videoBlock = (AlvaVexVideoView) getView().findViewById(mediaBlock.getViewId());
                                    if (videoBlock != null) {
                                        VideoState state = mVideoStates.get(mediaBlock.getId());
                                        if (state != null && state.playing) {
                                            if (!videoBlock.isPlaying()) {
                                                videoBlock.start();
                                            }
                                        }
                                    }
                                }
                            } else if (HtmlBlock.class.isInstance(blocItems)) {
                                HtmlBlock htmlBlock = (HtmlBlock) blocItems;
                                htmlBlock.notifyInView(true);
                                AlvaVexSingletonManager.getInstance().setPosition(mPosition);
                            } else if (ClickableAreaBlock.class.isInstance(blocItems)) {
                                ClickableAreaBlock clickable = (ClickableAreaBlock) blocItems;
                                if (clickable.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
                                    clickable.trigger(getActivity());
                                }
                            } else if (SlideShowBlock.class.isInstance(blocItems)) {
                                SlideShowBlock slideshowBlock = (SlideShowBlock) blocItems;
                                if (slideshowBlock.isAutoPlay()) {
                                    slideshowBlock.start();
                                }

                                onEventMainThread(new SlideShowVisibilityEvent(slideshowBlock, slideshowBlock.getCurrentSlide(), getView()));
                            } else if (ImageSequenceBlock.class.isInstance(blocItems)) {
                                // Post delay to avoid immediate start before layout has been set up.
                                ImageSequenceBlock imageSequenceBlock = (ImageSequenceBlock) blocItems;
                                EventBus.getDefault().post(new ImageSequenceDelayStartEvent(imageSequenceBlock));
                            }
                        }
                    }
            }
        }
    }

    /**
     * Called when the view is no longer the current page of the deck view pager
     *
     * @param slide the view
     */
    private void onSlideUnselected(Slide slide) {

        // Runs the leave actions: records and pauses type 0 videos, tells HTML blocks they left
        // view, fires Hidden-trigger clickable areas, and stops auto-play slideshows and hides all
        // their slides. Slide blocks are only handled when the parser reports an overlay for this
        // vertical; overlay blocks are handled regardless of popup visibility.
        String overlay = null;
        for (int i = 0; i < mMibIssue.getVerticalList().size(); i++) {
            if (mVertical.getVerticalId().equals(mMibIssue.getVerticalList().get(i).getId()) ) {
                overlay = (mMibIssue.getVerticalList().get(i).getOverlay() != null) ? mMibIssue.getVerticalList().get(i).getOverlay() : null;
                break;
            }
        }
        ArrayList<Block> overlayBlockslist = VerticalParser.getOverlayBlocks(overlay);
        if (VerticalParser.isMainVerticalHasOverlay(mVertical.getVerticalId())) {
            for (Block block : slide.getBlockList()) {
                // Disable all actions that are performed when leaving a Slide
                for (AbstractBlockItem blockItem : block.getBlockItemList()) {
                    if (MediaBlock.class.isInstance(blockItem)) {
                        MediaBlock mediaBlock = (MediaBlock) blockItem;
                        if (mediaBlock.getMediaType() == 0) {
                            AlvaVexVideoView videoBlock = (AlvaVexVideoView) getView().findViewById(mediaBlock.getViewId());
                            if (videoBlock != null) {
                                VideoState state = new VideoState();
                                state.playing = videoBlock.isPlaying();
                                mVideoStates.put(mediaBlock.getId(), state);
                            }
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, mediaBlock, "pause", mVertical.getVerticalId(), mIssueGuid);
                        }
                    } else if (HtmlBlock.class.isInstance(blockItem)) {
                        HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                        htmlBlock.notifyInView(false);
                    } else if (ClickableAreaBlock.class.isInstance(blockItem)) {
                        ClickableAreaBlock clickable = (ClickableAreaBlock) blockItem;
                        // Hidden triggers fire only when the fragment is not selected.
                        // onVerticalUnselected runs after the flag is cleared, so they fire there,
                        // while a page change in a selected vertical does not fire them.
                        if (clickable.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Hidden
                                && !this.isSelected()) {
                            clickable.trigger(getActivity());
                        }
                    } else if (SlideShowBlock.class.isInstance(blockItem)) {
                        SlideShowBlock slideshowBlock = (SlideShowBlock) blockItem;
                        if (slideshowBlock.isAutoPlay()) {
                            slideshowBlock.stop();
                        }
                        // Visible item -1 makes the visibility handler deactivate every slide of
                        // the slideshow.
                        onEventMainThread(new SlideShowVisibilityEvent(slideshowBlock, -1, getView()));
                    }
                }
            }
        }
        if (overlayBlockslist.size()>0) {
            for (int overlayIndex = 0; overlayIndex < overlayBlockslist.size(); overlayIndex++) {
                    if (overlayBlockslist.get(overlayIndex) != null) {
                        for (AbstractBlockItem blockItem : overlayBlockslist.get(overlayIndex).getBlockItemList()) {
                            if (MediaBlock.class.isInstance(blockItem)) {
                                MediaBlock mediaBlock = (MediaBlock) blockItem;
                                if (mediaBlock.getMediaType() == 0) {
                                    AlvaVexVideoView videoBlock = (AlvaVexVideoView) getView().findViewById(mediaBlock.getViewId());
                                    if (videoBlock != null) {
                                        VideoState state = new VideoState();
                                        state.playing = videoBlock.isPlaying();
                                        mVideoStates.put(mediaBlock.getId(), state);
                                    }
                                    VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, mediaBlock, "pause", mVertical.getVerticalId(), mIssueGuid);
                                    if (mediaBlock.getMediaType() == 0) {
                                        EventBus.getDefault().post(new MediaVideoEvent(2));
                                    }
                                }
                            } else if (HtmlBlock.class.isInstance(blockItem)) {
                                HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                                htmlBlock.notifyInView(false);
                            } else if (ClickableAreaBlock.class.isInstance(blockItem)) {
                                ClickableAreaBlock clickable = (ClickableAreaBlock) blockItem;
                                if (clickable.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Hidden
                                        && !this.isSelected()) {
                                    clickable.trigger(getActivity());
                                }
                            } else if (SlideShowBlock.class.isInstance(blockItem)) {
                                SlideShowBlock slideshowBlock = (SlideShowBlock) blockItem;
                                if (slideshowBlock.isAutoPlay()) {
                                    slideshowBlock.stop();
                                }
                                onEventMainThread(new SlideShowVisibilityEvent(slideshowBlock, -1, getView()));
                            }
                        }
                    }
                }
            }
    }


    /**
     * Entering the vertical: selects the current slide if the pager has a layout and a slide, lets
     * the tower check block visibility and update mReturningFromFullscreen, stamps the entry time,
     * posts "Article Entered" and stores a "View vertical" event.
     */
    private void onVerticalSelected() {
        LogUtils.d(LOG_TAG, "onVerticalSelected " + mPosition);

        Slide slide = mDeckViewPager.getCurrentSlide();

        if (slide!=null && mDeckViewPager.hasLayout()) {
            onSlideSelected(slide);
        }

        if (mTowerScrollView!=null) {
            mReturningFromFullscreen = mTowerScrollView.blockVisibilityCheck(mReturningFromFullscreen);
        }

        mStoredArticleViewTime = new Time();
        mStoredArticleViewTime.setToNow();

        AnalyticsEvent alvavexEvent = new AnalyticsEvent();
        alvavexEvent.mEventDescription = "Article Entered";
        alvavexEvent.mParameters.put("issue", mIssueGuid);
        alvavexEvent.mParameters.put("article", mVertical.getVerticalId());
        EventBus.getDefault().post(alvavexEvent);

        VerticalEvents events = new VerticalEvents();
        events.setAnalytics_event_id(new AlvaVexAnalyticsEvents().getEventId("View vertical"));
        events.setIssue_id(IssueIdFromPath.getIssueID(mMibPath));
        events.setVertical_id(getVerticalId());
        PushEventInDB.getInstance().insertInDB(getActivity(), events);

        // Nothing in this class sets this flag back to false apart from restoring saved state, so
        // later selections come through the VerticalSelectedEvent handler rather than onResume.
        mVerticalSelectionTriggered = true;
    }

    /**
     * Leaving the vertical: pauses type 3 media not in the play list, runs the leave actions of
     * the current slide, lets the tower recheck visibility, pauses the main player, destroys every
     * sound-effect player and posts "Article Viewed" with the time spent.
     */
    private void onVerticalUnselected() {

        mVertical.visitAllBlocks(new Vertical.BlockVisitor() {
            @Override
            public void visit(AbstractBlockItem blockItem) {
                if (MediaBlock.class.isInstance(blockItem)) {
                    MediaBlock mediaBlock = (MediaBlock) blockItem;
                    if (mediaBlock.getMediaType() == 3
                            && !mediaBlock.isAddToPlayList()) {

                        VerticalActionHandler.handleMediaAction(getActivity(),
                                getView(),
                                mAudioPlayer,
                                mediaBlock,
                                "pause",
                                mVertical.getVerticalId(), mIssueGuid);
                    }
                }
            }
        });

        LogUtils.d(LOG_TAG, "onVerticalUnselected " + mPosition);
        if (mDeckViewPager!=null) {

            Slide slide = mDeckViewPager.getCurrentSlide();

            if (slide!=null) {
                onSlideUnselected(slide);
            }
        }

        if (mTowerScrollView!=null) {
            mTowerScrollView.blockVisibilityCheck();
        }

        mAudioPlayer.pause();

        for (AlvavexMediaPlayer soundEffectPlayer : mSoundEffectPlayers) {
            soundEffectPlayer.destroy();
        }
        mSoundEffectPlayers.clear();

        AnalyticsEvent alvavexEvent = new AnalyticsEvent();
        alvavexEvent.mEventDescription = "Article Viewed";
        if (mVertical != null)
            alvavexEvent.mParameters.put("article", mVertical.getVerticalId());
        alvavexEvent.mParameters.put("issue", mIssueGuid);

        // Duration is the difference of the two wall-clock readings in milliseconds; e.g. entering
        // at 10,000 ms and leaving at 25,500 ms stores "15500". No duration is sent if the
        // vertical was never selected in this instance.
        if (mStoredArticleViewTime != null) {
            Time mRemoveArticleViewTime = new Time();
            mRemoveArticleViewTime.setToNow();

            // The "duration" value is the elapsed time in milliseconds.
            long timeInMillis = mRemoveArticleViewTime.toMillis(false) - mStoredArticleViewTime.toMillis(false);
            alvavexEvent.mParameters.put("duration", String.valueOf(timeInMillis));
        }

        EventBus.getDefault().post(alvavexEvent);
    }

    /**
     * Mutable holder for one video's playing flag, stored in mVideoStates and saved as
     * "<id>_playing".
     */
    public final class VideoState {
        public boolean playing = false;
    }

    public TowerScrollView getTowerScrollView (){
        return mTowerScrollView;
    }

    /**
     * Delegates to VerticalActionHandler with this vertical's model.
     */
    public void handleTriggerEvent(String triggerId) {
        VerticalActionHandler.handleTriggerAction(getActivity(), mVertical, triggerId);
    }
    /**
     * The creator lets the popup handler make sound-effect players through
     * createSoundEffectPlayer, so they are tracked and saved or destroyed with this fragment's
     * others.
     */
    public void handlePopupEvent(String popupid, String action) {
        VerticalActionHandler.SoundEffectPlayerCreator creator = new VerticalActionHandler.SoundEffectPlayerCreator() {

            @Override
            public AlvavexMediaPlayer createPlayer() {
                return createSoundEffectPlayer();
            }
        };

        VerticalActionHandler.handlePopupAction(getActivity().getSupportFragmentManager(), getActivity(), mAudioPlayer, creator, getView(), mVertical, popupid, action, mIssueGuid);
    }

    /**
     * Needs both callbacks and a view, otherwise nothing happens. The fixed arguments 2,
     * "vertical", true and false are passed as they are, the icon is shown and an "Add bookmark"
     * event is stored.
     */
    public void addToFavorites() {
        View rootView = getView();

        if (mFavoriteCallbacks == null || rootView == null) {
            return;
        }

        mFavoriteCallbacks.onFavoriteAdded(mMibPath, mVertical.getVerticalId(), mVerticalName, mPosition, 2, "vertical", true, false, mLoginPreferences.getOauthUserRole());

        View icon = rootView.findViewById(R.id.bookmarkIcon);
        icon.setAlpha((1f));


        VerticalEvents events = new VerticalEvents();
        events.setAnalytics_event_id(new AlvaVexAnalyticsEvents().getEventId("Add bookmark"));
        events.setVertical_id(getVerticalId());
        events.setIssue_id(IssueIdFromPath.getIssueID(mMibPath));
        PushEventInDB.getInstance().insertInDB(getActivity(), events);
    }

    /**
     * Sticky scroll requests wait until this fragment registers; the matching one is removed so it
     * runs once.
     */
    public void onEventMainThread(ScrollToBlockEvent evt) {
        if (mPosition != evt.mPosition) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(evt);
        scrollToBlock(evt.mBlockID, evt.mAction);

    }

    /**
     * Requires a parsed vertical; mVertical is null when onCreateView built no view.
     */
    public String getVerticalId() {
        return mVertical.getVerticalId();
    }

    /**
     * Returns the live list, so callers that add to it change what this fragment saves and checks.
     */
    public ArrayList<String> getHasPlayedOnceIssueList() {
        return mHasPlayedOnceIssueList;
    }

    public ArrayList<String> getHasPlayedOnceVerticalList() {
        return mHasPlayedOnceVerticalList;
    }

    /**
     * Appends without a duplicate check; the auto-start code checks contains before adding.
     */
    public void addItemHasPlayedOnceIssueList(String mediaId) {
        mHasPlayedOnceIssueList.add(mediaId);
    }

    public void addItemHasPlayedOnceVerticalList(String mediaId) {
        mHasPlayedOnceVerticalList.add(mediaId);
    }

    public AlvavexMediaPlayer getAudioPlayer() {
        return mAudioPlayer;
    }

    /**
     * A null path is ignored and keeps the previous one; the path is static and shared by all
     * instances.
     */
    public static void deleteSharePath(String path) {
        if (path != null) {
            mDeleteSharePath = path;
        }
    }

    /**
     * A pause request pauses every playing type 0 video of the vertical; any other value is
     * ignored.
     */
    public void onEventMainThread(InlineVideoEvent evt) {
        if(evt.mPause){
            if(mVertical != null) {
                mVertical.visitAllBlocks(blockItem -> {
                    if (MediaBlock.class.isInstance(blockItem)) {
                        MediaBlock mediaBlock = (MediaBlock) blockItem;

                        if (mediaBlock.getMediaType() == 0) {  // video
                            AlvaVexVideoView videoBlock = (AlvaVexVideoView) getView().findViewById(mediaBlock.getViewId());
                            if (videoBlock != null && videoBlock.isPlaying()) {
                                videoBlock.pause();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Acts only on the media block item whose id equals mediaId inside the block found in the
     * media reference map; an unknown id does nothing. A type 2 block while
     * mReturningFromFullscreen is set ends the whole call.
     */
    public void handleMediaEvent(String mediaId, String action) {
        LogUtils.d(LOG_TAG, "handleMediaEvent(" + mediaId + ", " + action + ")");

        Block block = mVertical.getMediaReferenceHashMap().get(mediaId);

        if (block==null) return;

        for (AbstractBlockItem blockItem : block.getBlockItemList()) {
            if (MediaBlock.class.isInstance(blockItem)) {
                MediaBlock mediaBlock = (MediaBlock)blockItem;

                if (!mediaBlock.getId().equals(mediaId)) continue;

                if (mediaBlock.getMediaType() == 4) {
                    VerticalActionHandler.handleMediaAction(getActivity(), getView(), createSoundEffectPlayer(), mediaBlock, action, mVertical.getVerticalId(), mIssueGuid);
                } else {
                    // If there is an external media block playing and return, we don't start other audio.
                    if (mediaBlock.getMediaType() == 2 && mReturningFromFullscreen) {
                        return;
                    } else if (mediaBlock.getMediaType() == 2) {
                        mReturningFromFullscreen = true;
                    }
                    VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, mediaBlock, action, mVertical.getVerticalId(), mIssueGuid);
                }

            }
        }

    }

    /**
     * Each sound-effect player is tracked in mSoundEffectPlayers so onPause can save it and
     * onVerticalUnselected can destroy it; on completion it removes itself from the list.
     */
    public AlvavexMediaPlayer createSoundEffectPlayer() {
        final AlvavexMediaPlayer player = new AlvavexMediaPlayer(getActivity(), AlvavexMediaPlayer.NO_ID);
        player.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mSoundEffectPlayers.remove(player);
                    }
                });
        mSoundEffectPlayers.add(player);
        return player;
    }

    /**
     * Without a vertical this returns Configuration.ORIENTATION_UNDEFINED (0).
     */
    public int getLayoutOrientation() {
        if (mVertical != null) {
            return mVertical.getLayoutOrientation();
        }
        return Configuration.ORIENTATION_UNDEFINED;
    }

    /**
     * False when no vertical was parsed.
     */
    public boolean isDualLayout() {
        if (mVertical != null) {
            return mVertical.isDualLayout();
        }
        return false;
    }

}
