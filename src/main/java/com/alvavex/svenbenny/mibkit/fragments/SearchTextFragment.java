/*
 * Shows a full-screen dialog that searches the extracted text of a MIB's verticals and lists each
 * match as a highlighted snippet. The MIB directory and vertical list come from the arguments set
 * in newInstance. A submitted query of three or more characters starts a SearchTask, whose
 * background step calls showResults once per vertical to fill the shared mSearchList, and whose
 * post step binds that list to the ListView. The screen orientation is locked while a task runs
 * and released when it finishes or is cancelled. Tapping a result posts a SearchJumpEvent on the
 * default EventBus and dismisses the dialog, and the result list is kept across recreation through
 * the saved state.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.SearchTextAdapter;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.events.SearchJumpEvent;
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.SearchText;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.ConfigPrefs;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * Fragment to search in MIB.
 *
 */

public class SearchTextFragment extends DialogFragment {

    private static final String LOG_TAG = SearchTextFragment.class.getSimpleName();
    private static final String MIB_PATH = "mib_path";
    private static final String READ_MIB_BACKWARDS = "read_mib_backwards";
    private static final String VERTICAL_LIST = "vertical_list";
    private static final String SEARCHED_LIST = "searched_list";
    /**
     * Last started task, and the only one cancelTask can reach; startTask overwrites it, so a
     * running search must be cancelled before a new one starts.
     */
    private SearchTask mFetchResults = null;
    private ArrayList<VerticalListElement> mVerticalList;
    private boolean mReadMibBackwards;
    private Activity mActivity = null;
    private String mMibPath;
    private SearchView mSearchView;
    private ListView mListView;
    /**
     * Results of the latest search: replaced with a new list at the start of each background run,
     * cleared by clearResults, and saved under SEARCHED_LIST.
     */
    private ArrayList<SearchText> mSearchList;
    private SearchTextAdapter mSearchTextAdapter;
    private RelativeLayout mLoadingSearchedResultsLayout;

    /**
     * Puts the path, vertical list and direction flag into the arguments bundle rather than into
     * fields, so onCreateView can read them back even after the system recreates the fragment.
     */
    public static SearchTextFragment newInstance(final MIBIssue mibIssue, final boolean readBackwards) {

        SearchTextFragment f = new SearchTextFragment();
        Bundle args = new Bundle();

        args.putString(MIB_PATH, mibIssue.getMIBPath());
        args.putParcelableArrayList(VERTICAL_LIST, mibIssue.getVerticalList());
        args.putBoolean(READ_MIB_BACKWARDS, readBackwards);
        f.setArguments(args);
        return f;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog window takes the device default full theme rather than a dialog theme.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Set only while attached and reset to null in onDetach; every use checks for null, so
            // orientation and adapter work is skipped once the fragment is detached.
            this.mActivity = (Activity) context;
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // requestFeature only works before content is added to the window, and DialogFragment sets
        // the content view later, so the request is made here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        // The arguments are read again on every view creation, so mMibPath is set before
        // onActivityCreated uses it.
        mMibPath = args.getString(MIB_PATH);
        mVerticalList = args.getParcelableArrayList(VERTICAL_LIST);
        mReadMibBackwards = args.getBoolean(READ_MIB_BACKWARDS);

        View parent = inflater.inflate(R.layout.search_text_dialog, container);

        mListView = (ListView) parent.findViewById(R.id.searched_list);
        mSearchView = (SearchView) parent.findViewById(R.id.search_text);
        mLoadingSearchedResultsLayout = (RelativeLayout) parent.findViewById(R.id.loading_searched_results_layout);
        mSearchView.setQueryHint(ConfigPrefs.getInstance(getContext().getApplicationContext()).mibSearchPlaceholderText());
        mSearchView.setActivated(true);
        // Opens the SearchView with its text field expanded, then drops focus so the field is not
        // focused when the dialog opens.
        mSearchView.onActionViewExpanded();
        mSearchView.setIconified(false);
        mSearchView.clearFocus();

        // Framework ids are looked up by name and either lookup may find nothing, so each view is
        // null-checked before its text and hint are made white.
        int searchPlateID = mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = mSearchView.findViewById(searchPlateID);
        if (searchPlate != null) {
            int searchTextID = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView searchText = (TextView) searchPlate.findViewById(searchTextID);
            if (searchText != null) {
                searchText.setTextColor(Color.WHITE);
                searchText.setHintTextColor(Color.WHITE);
            }
        }

        // The close button clears the list and the query, cancels the running search and hides the
        // spinner, which returns the dialog to its empty state.
        int searchCrossID = mSearchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView)mSearchView.findViewById(searchCrossID);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearResults();
                mSearchView.setQuery("", false);
                cancelTask();
                mLoadingSearchedResultsLayout.setVisibility(View.GONE);
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Queries shorter than three characters never start a search. For example, "ab"
                // clears the old results and shows the configured message instead. Returning false
                // leaves the default submit handling to the SearchView.
                if (query.length() >= 3) {
                    // The cancel must come before startTask because startTask overwrites
                    // mFetchResults, after which the older task could no longer be cancelled.
                    cancelTask();
                    clearResults();
                    startTask(query);

                }
                else {
                    clearResults();
                    Toast.makeText(getActivity(), ConfigPrefs.getInstance(getContext().getApplicationContext()).mibSearchMessageText(), Toast.LENGTH_SHORT).show();
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Ignores taps while the dialog is missing or not shown, so no jump event is
                // posted and dismiss is not called on a dialog that is not there.
                if (getDialog() == null || !getDialog().isShowing()) {
                    return;
                }
                SearchText searchText = (SearchText)parent.getItemAtPosition(position);
                // The item id is the path built in showResults (vertical id / page part / second
                // name part), and it is sent as the jump target.
                String path = searchText.getId();
                final SearchJumpEvent event = new SearchJumpEvent();
                event.mPath = path;

                EventBus.getDefault().post(event);
                SearchTextFragment.this.getDialog().dismiss();
            }
        });

        // Restores the previous results after recreation; an empty or null list leaves the
        // ListView without an adapter.
        if (savedInstanceState != null && savedInstanceState.containsKey(SEARCHED_LIST)) {
            mSearchList = savedInstanceState.getParcelableArrayList(SEARCHED_LIST);
            if (mActivity != null) {
                if (mSearchList != null && mSearchList.size() > 0) {
                    mSearchTextAdapter = new SearchTextAdapter(mActivity, R.layout.searched_list_results, mSearchList);
                    mListView.setAdapter(mSearchTextAdapter);
                }
            }
        }

        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IssueEvents mibEvt = new IssueEvents();
        AlvaVexAnalyticsEvents alvaVexAnalyticsEvents = new AlvaVexAnalyticsEvents();
        // Stores an "Issue search" analytics row each time this runs, tied to the issue id derived
        // from mMibPath.
        mibEvt.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Issue search"));
        mibEvt.setProduct_id(IssueIdFromPath.getIssueID(mMibPath));
        mibEvt.setAnalytics_type("issue");
        PushEventInDB.getInstance().insertInDB(getActivity(), mibEvt);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // If no search has run, mSearchList is null and is stored as null; containsKey still
        // matches on restore, and the null check there leaves the list unset.
        outState.putParcelableArrayList(SEARCHED_LIST, mSearchList);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled from both onDestroyView and onDestroy. A second cancel on the same task
        // returns false, so the orientation reset in cancelTask runs at most once per task.
        cancelTask();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelTask();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mActivity = null;
    }

    private void clearResults() {
        // Clears the list in place, and this list is the same object the adapter shows, then
        // detaches the adapter.
        if ((mSearchList != null) && (mSearchList.size() > 0)) {
            mSearchList.clear();
        }
        mListView.setAdapter(null);

    }

    private void cancelTask() {
        if (mFetchResults != null) {
            // cancel(true) returns true only when the task had not already finished. A cancelled
            // AsyncTask skips onPostExecute, so the orientation lock from onPreExecute is released
            // here instead.
            if (mFetchResults.cancel(true) && mActivity != null) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    private void startTask(String search) {
        mFetchResults = new SearchTask();
        mFetchResults.execute(search);
    }

    /**
     * AsyncTask runs doInBackground on a worker thread and the pre and post steps on the main
     * thread; the results travel in mSearchList, which is also the return value.
     */
    public final class SearchTask extends AsyncTask<String, Void, ArrayList<SearchText>> {

        @Override
        protected ArrayList<SearchText> doInBackground(String... params) {
            // A fresh list per run keeps an earlier search out of the results. Verticals are
            // searched in list order, so results are grouped by vertical.
            mSearchList = new ArrayList<>();
            for (int i = 0; i < mVerticalList.size(); i++) {
                showResults(mVerticalList.get(i), params[0]);
            }
            return mSearchList;
        }

        /**
         * Locks the screen to its current orientation while searching so a rotation does not
         * recreate the fragment mid-task; onPostExecute or cancelTask releases the lock.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (mActivity != null) {
                Resources resources = getResources();
                Configuration config = resources.getConfiguration();
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
            // The spinner stays visible until onPostExecute or the close button hides it.
            mLoadingSearchedResultsLayout.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(final ArrayList<SearchText> searchList) {
            super.onPostExecute(searchList);

            // An empty result shows the same configured message as a too-short query. A non-empty
            // one is bound to the list only while the fragment is attached.
            if (searchList != null && searchList.size() == 0) {
                Toast.makeText(getActivity(), ConfigPrefs.getInstance(getContext().getApplicationContext()).mibSearchMessageText(), Toast.LENGTH_SHORT).show();
            }
            if (mActivity != null) {
                if (searchList != null && searchList.size() > 0) {
                    mSearchTextAdapter = new SearchTextAdapter(mActivity, R.layout.searched_list_results, searchList);
                    mListView.setAdapter(mSearchTextAdapter);
                }
            }
            // Restores free rotation after the lock taken in onPreExecute.
            if (mActivity != null) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
            mLoadingSearchedResultsLayout.setVisibility(View.GONE);
        }
    }

    private void showResults(VerticalListElement verticalListElement, String str) {
        String filename;

        // All verticals share one verticalsText folder under the MIB path, so every call lists the
        // whole folder and keeps only the .txt files whose first name part equals this vertical's
        // link.
        File outputDir = new File (mMibPath + File.separator + "verticalsText");
        if (!outputDir.exists()) return;
        File [] textFiles = outputDir.listFiles();
        for (int i = 0; i < textFiles.length; i++) {
            File textFile = textFiles[i];
            if (textFile.isFile()) {

                if (!textFile.getName().endsWith(".txt")) {
                    continue;
                }

                // The file name, stripped of folder and extension, is split on the literal
                // separator m@g+. Part 0 is matched to the link, and parts 1 and 2 form the result
                // id and page label, so matching names need at least three parts.
                filename = FilenameUtils.removeExtension(textFile.toString().substring(textFile.toString().lastIndexOf("/")+1));

                String[] splitName = filename.split("m\\@g\\+");
                if (verticalListElement.getLink().equals(splitName[0])) {

                    StringBuilder textStr = new StringBuilder();
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(textFile));
                        String line;

                        // Lines are joined with no separator, so a match can span a line break:
                        // lines "ab" and "cd" become "abcd", and a search for "bc" matches.
                        while ((line = br.readLine()) != null) {
                            textStr.append(line);

                        }
                        br.close();
                    } catch (IOException ioe) {
                        // search whatever text was read so far
                    }
                    int index = 0;
                    // The scan ignores case and moves ahead by one after each hit, so overlapping
                    // matches count: "aa" in "aaa" hits at 0 and 1. The highlighted text keeps the
                    // file's original case.
                    while((index = (textStr.toString().toLowerCase().indexOf(str.toLowerCase(), index))) != -1) {

                        String boldStr = "<font color='#FFFF00'><b>"+ textStr.toString().substring(index, index+str.length())+"</b></font>";
                        String substring =  textStr.toString().substring(0, index);
                        String startString = "";
                        String endString = "";

                        // Context on each side is at most 20 characters. Before the match it
                        // appears only when at least 20 characters precede it. After the match it
                        // shrinks to "..." alone when fewer than 20 follow. For example, a
                        // 4-character match at index 30 in a 100-character text shows "..." plus
                        // characters 10 to 29, the match, then characters 34 to 53 and "...".
                        if(substring.length() >= 20) {
                            startString = "..." + substring.substring(substring.length()-20);
                        }
                        if((index+str.length()+20 <= textStr.toString().length())) {
                            endString = textStr.toString().substring(index + str.length(), index + str.length() + 20) + "...";
                        } else {
                            endString = textStr.toString().substring(index + str.length(), index + str.length()) + "...";
                        }

                        String searchString = startString + boldStr + endString;
                        index++;

                        // Page label: with a single vertical it is the page part, or the number
                        // after "-" when the part contains "slide", over the count of all entries
                        // in the folder. With several verticals it is the page part over the
                        // number of verticals.
                        if(mVerticalList.size() == 1) {
                            if(splitName[2].contains("slide")) {
                                String[] pageNo = splitName[2].split("-");
                                mSearchList.add(new SearchText(verticalListElement.getId() + "/" + splitName[2] + "/"+ splitName[1], verticalListElement.getName(), searchString, pageNo[1] + "/" + textFiles.length));
                            } else {
                                mSearchList.add(new SearchText(verticalListElement.getId() + "/" + splitName[2] + "/" + splitName[1], verticalListElement.getName(), searchString, splitName[2] + "/" + textFiles.length));
                            }
                        } else {
                            mSearchList.add(new SearchText(verticalListElement.getId() + "/" + splitName[2] + "/" + splitName[1], verticalListElement.getName(), searchString, splitName[2] + "/" + mVerticalList.size()));
                        }
                    }
                }
            }
        }
    }
}
