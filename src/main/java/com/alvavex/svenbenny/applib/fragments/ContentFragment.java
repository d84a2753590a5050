/*
 * Lifecycle order matters: onCreate reads the arguments, parses the issue, records it, hides the
 * menus of fragments in the same container and announces the issue. onCreateView then builds the
 * issue view only if parsing succeeded. Selected verticals are saved only between onStart and
 * onStop. Displayed positions run in reading direction; when reading backwards they are mirrored
 * to issue order before saving, and a stored start is mirrored the other way.
 */
package com.alvavex.svenbenny.applib.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alvavex.svenbenny.applib.events.MIBIssueAvailableEvent;
import com.alvavex.svenbenny.mibkit.MIBKit;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.ScrubberAdapter;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.parsers.IssueParser;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;
import com.alvavex.svenbenny.mibkit.views.ScrubberView;

import org.xml.sax.SAXException;

import de.greenrobot.event.EventBus;

/**
 * The MIB reader: parses the issue in the MIB folder and shows it (vertical pager, overlay pager
 * and the scrubber drawer). An issue read from a URL downloads its verticals as they are shown.
 * The open issue, its name, URL, reading direction and current vertical are kept in
 * PREFERENCE_FILE so the app can reopen it; a start position for an issue path may be left in
 * START_POSITION_PREFERENCE. The issue's playlist media are added to the app's audio playlist.
 */
public class ContentFragment extends Fragment {
    private static final String LOG_TAG = "ContentFragment";

    public static final String PREFERENCE_FILE = "com.alvavex.svenbenny.mibkit.ContentFragment";
    public static final String START_POSITION_PREFERENCE = "com.alvavex.svenbenny.mibkit.ContentFragment.StartPosition";
    public static final String ISSUE_KEY = "issue";
    public static final String ISSUE_NAME = "issue_name";
    public static final String VERTICAL_KEY = "vertical";
    public static final String USER_ROLE = "user_role";
    public static final String CONTENT_TYPE = "content_type";
    public static final String URL_KEY = "url";
    public static final String READ_MIB_BACKWARDS_KEY = "read_mib_backwards";

    /**
     * Stays null when parsing failed; each method checks it before using the issue.
     */
    public MIBIssue mibIssue;
    public boolean readMibBackwards;
    private String mMibPath;
    private String mMibUrl;

    /**
     * Forward reading with no source URL.
     */
    public static ContentFragment newInstance(String mibPath) {
        return newInstance(mibPath, null, false);
    }

    public static ContentFragment newInstance(String mibPath, String mibUrl, boolean readMibBackwards) {
        ContentFragment fragment = new ContentFragment();
        Bundle args = new Bundle();
        args.putString(ISSUE_KEY, mibPath);
        args.putString(URL_KEY, mibUrl);
        args.putBoolean(READ_MIB_BACKWARDS_KEY, readMibBackwards);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set, so create this fragment through newInstance.
        mMibPath = getArguments().getString(ISSUE_KEY);
        mMibUrl = getArguments().getString(URL_KEY);
        readMibBackwards = getArguments().getBoolean(READ_MIB_BACKWARDS_KEY);
        try {
            // A parse failure is only logged; the fragment goes on with a null issue.
            mibIssue = IssueParser.parse(mMibPath, getResources());
        } catch (SAXException | RuntimeException e) {
            LogUtils.e(LOG_TAG, "Unable to parse issue " + mMibPath, e);
        }
        // The issue is recorded even when parsing failed; ISSUE_NAME keeps the earlier issue's
        // name when this one has no title.
        SharedPreferences.Editor editor = requireContext().getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
                .putString(ISSUE_KEY, mMibPath)
                .putString(CONTENT_TYPE, "mib")
                .putString(URL_KEY, mMibUrl)
                .putBoolean(READ_MIB_BACKWARDS_KEY, readMibBackwards);
        if (mibIssue != null && mibIssue.getTitle() != null) {
            editor.putString(ISSUE_NAME, mibIssue.getTitle());
        }
        editor.apply();
        // The reader's menu items show while it is the screen: the screens under it leave the menu alone.
        for (Fragment fragment : getParentFragmentManager().getFragments()) {
            // Fragments in the same container are matched by id; nothing here shows their menus
            // again.
            if (fragment != this && fragment.getId() == getId()) {
                fragment.setMenuVisibility(false);
            }
        }
        // Posted on every creation, recreation included.
        EventBus.getDefault().post(new MIBIssueAvailableEvent());
        // Only on first creation, so a recreated fragment does not add the same media twice.
        if (savedInstanceState == null && mibIssue != null) {
            // The issue's playlist media go into the app's audio playlist.
            for (PlaylistItem item : mibIssue.getPlaylistMedia()) {
                AudioPlaylistEvent event = new AudioPlaylistEvent();
                event.mUri = item.mUri;
                event.mLoop = item.mLoop;
                event.mAction = "add";
                EventBus.getDefault().post(event);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.content_fragment, container, false);
        // With no issue only the bare layout is shown, and a stored start position stays for the
        // next opening.
        if (mibIssue == null) {
            return root;
        }
        int count = mibIssue.getVerticalList().size();
        SharedPreferences startPositions = requireContext().getSharedPreferences(START_POSITION_PREFERENCE, Context.MODE_PRIVATE);
        int start = startPositions.getInt(mMibPath, -1);
        // Removed once read, so a start left for this path applies to one opening only; when
        // absent it reads as -1.
        startPositions.edit().remove(mMibPath).apply();
        if (start < 0) {
            // Without a stored start, reading begins at index 0 forwards or at the last vertical
            // backwards.
            start = readMibBackwards ? count - 1 : 0;
        } else if (readMibBackwards) {
            // A stored start counts in issue order; e.g. with 10 verticals, start 2 read backwards
            // becomes display position 7.
            start = count - 1 - start;
        }
        // Activities without FavoriteCallbacks pass null.
        FavoriteCallbacks callbacks = getActivity() instanceof FavoriteCallbacks ? (FavoriteCallbacks) getActivity() : null;
        // null when USER_AGENT was never stored in those preferences.
        String userAgent = requireContext().getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE).getString("USER_AGENT", null);
        // Index 0 places the issue view below the layout's existing children.
        root.addView(new MIBKit().createIssueView(this, callbacks, start, mibIssue, readMibBackwards, mMibUrl, userAgent), 0);
        ScrubberView scrubber = (ScrubberView) root.findViewById(R.id.scrubber);
        scrubber.setAdapter(new ScrubberAdapter(getResources(), mibIssue, readMibBackwards));
        // The scrubber starts on the same display position as the issue view.
        scrubber.setSelection(start);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so selections made while stopped are not saved.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /** Keeps the current vertical (in reading order) for reopening the issue. */
    public void onEvent(VerticalSelectedEvent event) {
        if (event.isPdfContent || mibIssue == null || event.mPosition < 0) {
            return;
        }
        // Maps the display position back to issue order, the inverse of the start mirroring; e.g.
        // with 10 verticals, position 7 read backwards saves 2.
        int vertical = readMibBackwards ? mibIssue.getVerticalList().size() - 1 - event.mPosition : event.mPosition;
        Context context = getContext();
        // A detached fragment has no context, and the position is dropped.
        if (context != null) {
            context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).edit().putInt(VERTICAL_KEY, vertical).apply();
        }
    }
}
