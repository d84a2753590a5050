/*
 * A long-running Android service that downloads issues in pieces (metadata, single verticals,
 * whole issue tasks), checks on disk which pieces are already present, and reports progress to
 * listeners and an optional DownloadNotifier. Metadata and vertical downloads are
 * PrioritizedDownloadTask objects run by a DownloadExecutor over a priority queue. Their long
 * priority packs the issue's priority above the item's own, so items of a higher-ranked issue are
 * compared first by that upper half. Issue downloads are IssueDownloadTask objects kept in one of
 * two maps, and every lookup picks the map with the same Kindle-on-Lollipop check. Connectivity
 * broadcasts pause and resume the executor. saveState writes unfinished work to shared preferences
 * and cancels it, and onCreate restores it once and clears the stored copy.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.core.net.ConnectivityManagerCompat;

import app.download.tasks.DownloadRunnable;
import app.download.tasks.MetadataDownloadRunnable;
import app.download.tasks.PrioritizedDownloadTask;
import app.download.tasks.VerticalDownloadRunnable;

import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.DownloadedIssuesEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadedEvent;
import com.alvavex.svenbenny.mibkit.utils.CancelDownloadSingleton;
import com.alvavex.svenbenny.mibkit.utils.DownloadManagerOkHttpSingleTon;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;

import de.greenrobot.event.EventBus;

import guru.benson.pinch.ExtendedZipEntry;
import guru.benson.pinch.Pinch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The class implements OnQueueComplete so the executor can report a drained queue, at which point
 * the service stops itself if canBeStopped agrees. The constructor builds only in-memory state.
 * Preferences, receivers and the EventBus registration exist only after onCreate has run.
 */
public class MIBDownloadService extends Service implements DownloadExecutor.OnQueueComplete {
    public static final String LOG_TAG = "MIBDownloadService";
    public static final String DOWNLOADED_MARKER_FILE_NAME = ".downloaded";
    public static final long UPDATE_RATE = 500;
    /**
     * Error codes are handed to DownloadListener.onFailed and DownloadNotifier.onDownloadFailed.
     * Within this class, ERROR_CANCELED comes from cancelDownload, ERROR_USER_CANCELED from
     * cancelIssueDownload and ERROR_SERVICE_RESTART from saveState.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_NETWORK = 2;
    public static final int ERROR_PINCH = 3;
    public static final int ERROR_CANCELED = 4;
    public static final int ERROR_CORRUPTED_DATA = 5;
    public static final int ERROR_USER_CANCELED = 6;
    public static final int ERROR_SERVICE_RESTART = 7;
    public static final int ERROR_UNHANDLED_HTTP_CODE = 8;
    public static final int ERROR_HTTP_DATA_ERROR = 9;
    public static final int ERROR_TOO_MANY_REDIRECTS = 10;
    public static final int ERROR_INSUFFICIENT_SPACE = 11;
    public static final int ERROR_DEVICE_NOT_FOUND = 12;
    public static final int ERROR_CANNOT_RESUME = 13;
    public static final int ERROR_FILE_ALREADY_EXISTS = 14;
    /**
     * This prefix is ten characters long, and downloadIssueDirectory relies on that length when it
     * cuts a vertical key out of an entry name.
     */
    private static final String VERTICALS = "verticals/";
    private static final String PREFERENCE_FILE = "MIBDownloadService";
    private static final String PREFERENCE_QUEUE_KEY = "queue";
    private static final String PREFERENCE_ISSUE_DOWNLOAD_STATES_KEY = "issue_download_states";
    private static final String PREFERENCE_NOTIFIER_KEY = "notifier";
    private static final String PREFERENCE_NOTIFIER_CLASS_KEY = "notifier_class";
    /**
     * getDeleteNotificationAction prefixes this action with the package name, and the receiver
     * registered in onCreate listens for that full string.
     */
    private static final String DELETE_NOTIFICATION_ACTION = "MIBDownloadService.actions.DELETE_NOTIFICATION";
    /**
     * The receiver reacts only to changes. It compares the current connected state with
     * mConnectionAvailable and calls onConnected or onDisconnected only when the two differ.
     * Repeated broadcasts with the same state therefore do nothing.
     */
    private final BroadcastReceiver mOnNetworkConnectivityChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isConnected = false;
            if (cm != null) {
                NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    // network is available
                    if (activeNetworkInfo.isConnected()) {
                        isConnected = true;
                    }
                }
            }
            // Connected now but not before resumes a paused executor. Disconnected now but
            // connected before pauses it. Updating the flag first makes sure a second broadcast
            // with the same state does not repeat the call.
            if (isConnected && !mConnectionAvailable) {
                mConnectionAvailable = true;
                onConnected();
            } else if (!isConnected && mConnectionAvailable) {
                mConnectionAvailable = false;
                onDisconnected();
            }
        }
    };
    private BroadcastReceiver mDeleteNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a notifier, the removal of a notification is ignored.
            if (mDownloadNotifier != null) {
                Bundle notificationData = intent.getExtras();
                // An empty bundle replaces missing extras, so onNotificationRemoved is never
                // passed null.
                if (notificationData == null) {
                    notificationData = new Bundle();
                }
                mDownloadNotifier.onNotificationRemoved(context, notificationData);
            }
        }
    };
    /**
     * The executor runs metadata and vertical tasks. It is created in the constructor and shut
     * down by saveState.
     */
    private DownloadExecutor mExecutor;
    /**
     * This is the last known connectivity state. It is seeded in onCreate and then updated only by
     * the connectivity receiver or setConnectionAvailable.
     */
    private boolean mConnectionAvailable;
    private final IBinder mBinder = new DownloadBinder(this);
    /**
     * This is true between onBind and onUnbind. While it is true, canBeStopped returns false.
     */
    private boolean mBound = false;
    private SharedPreferences mPreferences;
    /**
     * Metadata listeners are keyed by the issue download path. The set is removed when the
     * metadata download completes or fails, so each registration is notified of one outcome at
     * most.
     */
    private ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>> mMetadataDownloadListeners = new ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>>();
    /**
     * Vertical listeners are keyed by the download path and the vertical key joined with no
     * separator; for example, "…/issue.zip" and "v1" give "…/issue.zip" + "v1". The add, remove
     * and notify methods must all build the key the same way.
     */
    private ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>> mVerticalDownloadListeners = new ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>>();
    /**
     * Issue listeners are keyed by download path. Unlike metadata and vertical listeners, they are
     * not dropped when an issue finishes; only removeIssueDownloadListener or clearTasks removes
     * them.
     */
    private ConcurrentHashMap<String, CopyOnWriteArraySet<IssueDownloadListener>> mIssueDownloadListeners = new ConcurrentHashMap<String, CopyOnWriteArraySet<IssueDownloadListener>>();
    /**
     * These listeners receive the events of every issue, in addition to any per-issue listeners
     * for that issue.
     */
    private Set<IssueDownloadListener> mAllIssuesDownloadListeners = new CopyOnWriteArraySet<IssueDownloadListener>();
    // One notifying thread at a time (it ends when idle), so listeners hear a download's events in the order they happened.
    private final ThreadPoolExecutor mListenerNotifier = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Each issue URL gets one Pinch instance, created on first use by getPinch and reused
     * afterwards.
     */
    private ConcurrentHashMap<String, Pinch> mPinches;
    private ConcurrentHashMap<String, IssueDownloadTask> mIssueDownloads;
    /**
     * On Kindle devices running Lollipop, issue tasks live in this map instead of mIssueDownloads.
     * Every method chooses between the two maps with the same MIBUtils check, so a task is only
     * ever found in one of them.
     */
    private ConcurrentHashMap<String, IssueDownloadTask> mKindleIssueDownloads;
    /**
     * Parsed archive directories are cached per URL by getIssueDirectory. A failed fetch is not
     * cached, so the next call tries again.
     */
    private ConcurrentHashMap<String, IssueDirectory> mIssueDirectories;
    /**
     * Issue priorities are stored per URL. getIssuePriority hands them out and setIssuePriority
     * changes them; both downloadMetadata and downloadVertical read them to build the upper half
     * of a task's priority.
     */
    private ConcurrentHashMap<String, Integer> mIssueDownloadPriorities;
    private DownloadNotifier mDownloadNotifier;
    private Class<? extends DownloadNotifier> mDownloadNotifierClass;
    /**
     * This flag stays false until allowProgressiveDownload sets it, and it is only read back
     * through isProgressiveDownloadAllowed.
     */
    private boolean mAllowProgressiveDownload;

    public MIBDownloadService() {
        // A PriorityBlockingQueue orders its elements by their natural ordering, so every runnable
        // queued on the executor must be comparable with the others.
        PriorityBlockingQueue<Runnable> queue = new PriorityBlockingQueue<Runnable>();

        mExecutor = new DownloadExecutor(this, queue);
        mExecutor.queueCompleteListener = this;
        mPinches = new ConcurrentHashMap<String, Pinch>();
        mIssueDownloads = new ConcurrentHashMap<String, IssueDownloadTask>();
        mKindleIssueDownloads = new ConcurrentHashMap<String, IssueDownloadTask>();
        mIssueDirectories = new ConcurrentHashMap<String, IssueDirectory>();
        mIssueDownloadPriorities = new ConcurrentHashMap<String, Integer>();
        mAllowProgressiveDownload = false;
    }

    /**
     * This method marks each given vertical directory as complete by creating or touching an empty
     * ".downloaded" file, which is what isVerticalDownloaded checks. A null array does nothing,
     * and a failed touch is skipped without stopping the loop.
     */
    public static void createVerticalDownloadMarkers(File... verticals) {
        if (verticals == null) {
            return;
        }

        for (File vertical : verticals) {
            try {
                FileUtils.touch(new File(vertical, DOWNLOADED_MARKER_FILE_NAME));
            } catch (IOException e) {
                //nothing to do
            }
        }
    }

    /**
     * Reads the vertical links listed in the toc or overlay elements of the given XML file.
     *
     * @param overlayXmlFile the XML file to read
     * @return the vertical links found
     */
    public static List<String> getMetadataVerticalLinks(File overlayXmlFile) {
        ArrayList<String> verticalDirectories = new ArrayList<String>();

        InputStream is = null;
        try {
            is = new FileInputStream(overlayXmlFile);

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(is, null);
            int event = xpp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // Only vertical elements inside a toc or overlay element are collected. Each of
                // these loops stops at the first END_TAG it meets, so a child element's end tag
                // ends the container scan early.
                if (event == XmlPullParser.START_TAG && (xpp.getName().equalsIgnoreCase("toc") || xpp.getName().equalsIgnoreCase("overlay"))) {
                    while (event != XmlPullParser.END_TAG) {

                        if (event == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("vertical")) {
                            // The link attribute is read without a namespace; a vertical that
                            // lacks it adds whatever getAttributeValue returns for a missing
                            // attribute.
                            verticalDirectories.add(xpp.getAttributeValue(null, "link"));

                            //skip to next vertical tag
                            while (xpp.next() != XmlPullParser.END_TAG) {
                                ;
                            }
                        }
                        event = xpp.next();
                    }
                }
                event = xpp.next();
            }

        } catch (XmlPullParserException e) {
            LogUtils.e(LOG_TAG, "Error getting vertical links", e);
        } catch (IOException e) {
            LogUtils.e(LOG_TAG, "Error getting vertical links", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    //nothing to do
                }
            }
        }

        return verticalDirectories;

    }

    /**
     * Reads the vertical links listed in the verticals and overlay elements of the given issue.xml file.
     *
     * @param issueXmlFile the issue.xml file in the downloaded issue
     * @return the vertical links found
     */
    public static List<String> getVerticalLinks(File issueXmlFile) {
        return getVerticalLinks(issueXmlFile, false);
    }

    /**
     * Reads the vertical links listed in the verticals and overlay elements of the given issue.xml file.
     *
     * @param issueXmlFile           the issue.xml file in the downloaded issue
     * @param onlyShowHiddenVerticals skip the listed verticals that are already downloaded
     * @return the vertical links found
     */
    public static List<String> getVerticalLinks(File issueXmlFile, boolean onlyShowHiddenVerticals) {
        ArrayList<String> verticalDirectories = new ArrayList<String>();

        InputStream is = null;
        try {
            // A missing file yields an empty list. Callers such as isIssueDownloaded therefore see
            // no verticals to check rather than an error.
            if (!issueXmlFile.exists()) {
                return verticalDirectories;
            }
            is = new FileInputStream(issueXmlFile);

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(is, null);
            int event = xpp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if (xpp.getName().equalsIgnoreCase("verticals")) {
                        while (event != XmlPullParser.END_TAG) {

                            if (event == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("vertical")) {
                                String vertical = xpp.getAttributeValue(null, "link");
                                // Only verticals under a verticals element can be filtered out. A
                                // vertical counts as downloaded when its ".downloaded" marker
                                // exists under the directory that contains issue.xml.
                                if (onlyShowHiddenVerticals && isVerticalDownloaded(issueXmlFile.getParent(), vertical)) {
                                    //skip if we have it downloaded
                                } else {
                                    verticalDirectories.add(xpp.getAttributeValue(null, "link"));
                                }

                                //skip to next vertical tag
                                while (xpp.next() != XmlPullParser.END_TAG) {
                                    ;
                                }
                            }
                            event = xpp.next();
                        }
                    } else if (xpp.getName().equalsIgnoreCase("overlay")) {
                        while (event != XmlPullParser.END_TAG) {

                            if (event == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("vertical")) {
                                String vertical = xpp.getAttributeValue(null, "link");

                                vertical = xpp.getAttributeValue(null, "link");
                                verticalDirectories.add(vertical);

                                //skip to next vertical tag
                                while (xpp.next() != XmlPullParser.END_TAG) {
                                    ;
                                }
                            }
                            event = xpp.next();
                        }
                    }
                }


                event = xpp.next();
            }

        } catch (XmlPullParserException e) {
            LogUtils.e(LOG_TAG, "Error getting vertical links", e);
        } catch (IOException e) {
            LogUtils.e(LOG_TAG, "Error getting vertical links", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    //nothing to do
                }
            }
        }

        return verticalDirectories;

    }

    /**
     * An issue counts as downloaded when its metadata is present and every vertical in the chosen
     * list has its ".downloaded" marker. If issue.xml lists no verticals, the metadata check alone
     * decides.
     */
    public static boolean isIssueDownloaded(String path, boolean isProgressive, boolean areAllowPartialDownloads, boolean areVerticalsDownloading, int verticalsPerFetch) {
        if (!isMetadataDownloaded(path, isProgressive, areAllowPartialDownloads, areVerticalsDownloading, verticalsPerFetch)) {
            return false;
        }

        // A trailing separator is added so that "issue.xml" is appended as a child path; for
        // example, "/a/issue" becomes "/a/issue/" and then "/a/issue/issue.xml".
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }

        List<String> verticalLinks;

        // In the progressive partial case (progressive, partial downloads allowed, verticals not
        // currently downloading, and a positive verticalsPerFetch), the list comes from
        // IssueXmlParser.getVerticalLinksList. In every other case, all verticals listed in
        // issue.xml are used.
        if (isProgressive && areAllowPartialDownloads && !areVerticalsDownloading && verticalsPerFetch > 0) {
            verticalLinks = IssueXmlParser.getVerticalLinksList(new File(path + "issue.xml"), verticalsPerFetch);
        } else {
            verticalLinks = MIBDownloadService.getVerticalLinks(new File(path + "issue.xml"));
        }

        for (String verticalLink : verticalLinks) {
            if (!(isVerticalDownloaded(path, verticalLink))) {
                return false;
            }
        }

        return true;

    }

    /**
     * This method decides whether the metadata part of an issue is on disk. The presence of any
     * one of the four files checked next is enough. Otherwise issue.xml must exist, every vertical
     * listed in its toc or overlay must be complete, and each vertical in the chosen list must
     * have a thumbnails folder.
     */
    public static boolean isMetadataDownloaded(String path, boolean isProgressive, boolean areAllowPartialDownloads, boolean areVerticalsDownloading, int verticalsPerFetch) {

        File dir = new File(path);

        if (!dir.exists()) {
            return false;
        }

        File issueXmlFile = new File(dir + File.separator + "issue.xml");
        File htmlFile = new File(dir + File.separator + "index.html");
        File zeroFile = new File(dir + File.separator + "0");
        File jsonFile = new File(dir + File.separator + "grid.json");
        File zeroFolder = new File(dir + File.separator + "data");

        // Any one of index.html, a file named "0", grid.json or a data folder makes the answer
        // true at once, and issue.xml is not read at all.
        if (htmlFile.exists() || zeroFile.exists() || jsonFile.exists() || zeroFolder.exists()) {
            return true;
        }
        if (!issueXmlFile.exists()) {
            return false;
        } else {
            // This step reads issue.xml through getMetadataVerticalLinks, so only toc and overlay
            // verticals are checked here. Each of them needs its ".downloaded" marker.
            for (String vertical : MIBDownloadService.getMetadataVerticalLinks(issueXmlFile)) {
                if (!(isVerticalDownloaded(path, vertical))) {
                    return false;
                }
            }
            List<String> verticalLinks;
            if (isProgressive && areAllowPartialDownloads && !areVerticalsDownloading && verticalsPerFetch > 0) {
                verticalLinks = IssueXmlParser.getVerticalLinksList(issueXmlFile, verticalsPerFetch);
            } else {
                verticalLinks = MIBDownloadService.getVerticalLinks(issueXmlFile);
            }

            // For the chosen vertical list, only the existence of verticals/<key>/thumbnails is
            // checked, not its contents. For example, key "v1" under "/a/issue" needs
            // "/a/issue/verticals/v1/thumbnails".
            for (String vertical : verticalLinks) {
                StringBuilder thumbnailFolder = new StringBuilder();
                thumbnailFolder.append(dir.getPath()).append(File.separator)
                        .append("verticals").append(File.separator)
                        .append(vertical).append(File.separator)
                        .append("thumbnails");
                if (!new File(thumbnailFolder.toString()).exists()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The path gets a separator added if it lacks one and is then extended to
     * <path>verticals/<vertical>.
     */
    public static boolean isVerticalDownloaded(String path, String vertical) {
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }

        return isVerticalDownloaded(path + "verticals" + File.separator + vertical);
    }

    /**
     * A vertical is complete only when its directory exists and contains the ".downloaded" marker.
     * A directory without the marker, such as one still being filled, counts as not downloaded.
     */
    public static boolean isVerticalDownloaded(String pathToVertical) {
        File verticalDir = new File(pathToVertical);

        if (!verticalDir.exists()) {
            return false;
        }

        if (new File(verticalDir, DOWNLOADED_MARKER_FILE_NAME).exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * StatFs reports the bytes available to the app on the file system holding directory. The
     * comparison is strict, so exactly contentLength free bytes counts as not enough.
     */
    public static boolean isSpaceAvailable(final String directory, long contentLength) {
        StatFs stat = new StatFs(directory);
        long availableSpace = stat.getAvailableBytes();

        return availableSpace > contentLength;
    }

    /**
     * This method replays saved or batched entries. Type 0 restarts a metadata download and type 1
     * a vertical download; any other type is skipped. Entries carry the priority value saveState
     * recorded.
     */
    public void addDownloads(Downloads downloads) {
        List<Downloads.DownloadData> downloadDatas = downloads.getQueue();
        if (downloadDatas != null) {
            for (Downloads.DownloadData data : downloadDatas) {
                if (data.type == 0) {
                    downloadMetadata(data.url, data.user_agent, data.download_directory, data.priority, data.preview_enabled, data.product_preview_enabled, data.is_product_entitled, data.product_preview_index);
                } else if (data.type == 1) {
                    downloadVertical(data.url, data.user_agent, data.download_directory, data.vertical, data.priority, data.preview_enabled, data.product_preview_enabled, data.is_product_entitled, data.product_preview_index);
                }
            }
        }
    }

    /**
     * This method creates the set for a path on first use and then adds the listener. Because the
     * container is a set, adding the same listener twice has no effect.
     */
    public void addIssueDownloadListener(String downloadPath, IssueDownloadListener listener) {
        CopyOnWriteArraySet<IssueDownloadListener> listeners = mIssueDownloadListeners.get(downloadPath);

        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<IssueDownloadListener>();
            mIssueDownloadListeners.put(downloadPath, listeners);
        }

        listeners.add(listener);
    }

    public void addIssueDownloadListener(IssueDownloadListener listener) {
        mAllIssuesDownloadListeners.add(listener);
    }

    public void addMetadataDownloadListener(String downloadPath, DownloadListener listener) {
        CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners.get(downloadPath);

        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<DownloadListener>();
            mMetadataDownloadListeners.put(downloadPath, listeners);
        }

        listeners.add(listener);
    }

    /**
     * The key is downloadPath + vertical, which must match the concatenation used by
     * onVerticalProgress, onVerticalDownloaded and onVerticalDownloadFailed.
     */
    public void addVerticalDownloadListener(String downloadPath, String vertical, DownloadListener listener) {
        CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners.get(downloadPath + vertical);

        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<DownloadListener>();
            mVerticalDownloadListeners.put(downloadPath + vertical, listeners);
        }

        listeners.add(listener);
    }

    /**
     * @return true if the service is not being used and is not needed to be running
     */
    public boolean canBeStopped() {
        // The service may stop only when nothing is bound, the executor's hasQueuedTasksOnly
        // returns false, and the issue map for this device type is empty.
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            return !mBound && !mExecutor.hasQueuedTasksOnly() && mKindleIssueDownloads.size() <= 0;
        } else {
            return !mBound && !mExecutor.hasQueuedTasksOnly() && mIssueDownloads.size() <= 0;
        }
    }

    /**
     * If the task is still waiting in the executor queue, removing it is enough. Otherwise
     * (already running or not queued), it is cancelled with interruption. In both cases the
     * listeners and notifier are told of the failure with ERROR_CANCELED. A null task does
     * nothing.
     */
    public void cancelDownload(PrioritizedDownloadTask task) {
        if (task != null) {
            if (!mExecutor.remove(task)) {
                task.cancel(true);
            }
            failDownloadFutureTask(task, ERROR_CANCELED);
        }
    }

    /**
     * Cancels the download of the given issue.
     *
     * @param issueId
     */
    public void cancelIssueDownload(String issueId) {
        IssueDownloadTask task = null;
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            task = mKindleIssueDownloads.get(issueId);
            if (task != null && !task.isCancelled()) {
                // The download id for this issue is taken from CancelDownloadSingleton's map,
                // matched by key, and that entry is removed so it is used only once. If there is
                // no matching entry, task.downloadId keeps its previous value.
                Iterator it = CancelDownloadSingleton.getInstance().getArray().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    if (((String) pair.getKey()).equals(issueId)) {
                        Integer i = (Integer) pair.getValue();
                        task.downloadId = i;
                        it.remove();
                        break;
                    }
                }
                // The download manager is obtained lazily from DownloadManagerOkHttpSingleTon when
                // the task has none yet, and it is cancelled only if that id is still downloading.
                if (task.downloadManager == null) {
                    task.downloadManager = DownloadManagerOkHttpSingleTon.getInstance(task.userAgent, task.service.getApplicationContext()).getService();
                }
                if (task.downloadManager.isDownloading(task.downloadId)) {
                    task.downloadManager.cancel(task.downloadId);
                }
                // Removing the task from the map can stop the service through removeIssueDownload.
                // The notifier then gets ERROR_USER_CANCELED directly, since this path does not
                // wait for the task to report back.
                task.service.removeIssueDownload(task.issueUrl);
                task.service.changeNotificationIssueDownloadFailed(task.issueUrl, ERROR_USER_CANCELED);
            }
        } else {
            task = mIssueDownloads.get(issueId);
        }
        // Both branches end here. On the Kindle path the task is still cancelled with
        // ERROR_USER_CANCELED after the manager cleanup, and an already cancelled or unknown task
        // is left alone.
        if (task != null && !task.isCancelled()) {
            task.cancelWithCode(true, ERROR_USER_CANCELED);
        }
    }

    public void changeNotificationIssueDownloadFailed(String url, int error) {
        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadFailed(this, new DownloadNotifier.DownloadItem(2, url), error);
        }
    }

    public void clearTasks() {

        mMetadataDownloadListeners.clear();
        mVerticalDownloadListeners.clear();
        mIssueDownloadListeners.clear();
        mPinches.clear();
        mIssueDownloads.clear();
        mKindleIssueDownloads.clear();
        mIssueDirectories.clear();
        mIssueDownloadPriorities.clear();
    }

    /**
     * When no priority is given, the issue receives its stored priority, or a new one below all
     * existing issues (see getIssuePriority with add set to true).
     */
    public void downloadIssue(String downloadPath, String cookies, String directory, IssueDownloadListener listener, String ptype, boolean onlyShowHiddenVerticals, boolean includeOverlay, boolean allowPartialDownloads, int verticalsPerFetch, boolean enablePartialDownloads) {
        downloadIssue(downloadPath, cookies, directory, listener, getIssuePriority(downloadPath, true), ptype, onlyShowHiddenVerticals, includeOverlay, allowPartialDownloads, verticalsPerFetch, enablePartialDownloads);
    }

    /**
     * Downloads an issue
     *
     * @param downloadPath       The issue url given to the service from the app
     * @param directory          The directory to download the issue into
     * @param listener           IssueDownloadListener object
     * @param priority           The priority to start the issue with
     */
    public void downloadIssue(String downloadPath, String cookies, String directory, IssueDownloadListener listener, int priority, String ptype, boolean onlyShowHiddenVerticals, boolean includeOvelay, boolean allowPartialDownloads, int verticalsPerFetch, boolean enablePartialDownloads) {

        // The task for this URL is looked up first, so repeated calls for the same issue never
        // start a second task.
        final IssueDownloadTask task;
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            task = mKindleIssueDownloads.get(downloadPath);
        } else {
            task = mIssueDownloads.get(downloadPath);
        }
        // A new task is stored in the map before execute is called, so isDownloadingIssue and
        // canBeStopped already see it while it starts. An existing task only takes the new
        // priority when it differs.
        if (task == null) {
            IssueDownloadTask newTask = new IssueDownloadTask(this, downloadPath, cookies, directory, priority, ptype, onlyShowHiddenVerticals, includeOvelay, allowPartialDownloads, verticalsPerFetch);
            if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
                mKindleIssueDownloads.put(downloadPath, newTask);
            } else {
                mIssueDownloads.put(downloadPath, newTask);
            }
            newTask.execute();
        } else if (task.priority != priority) {
            task.setPriority(priority);
        }

        // The listener is added whether the task is new or reused, so a caller joining a running
        // download gets its remaining events.
        if (listener != null) {
            addIssueDownloadListener(downloadPath, listener);
        }

    }

    /**
     * This method fetches and parses the zip central directory of the issue at downloadPath
     * through Pinch, without downloading the archive, and sorts the entries into issue.xml,
     * vertical.xml per vertical, metadata.zip, thumbnails and other assets per vertical. It
     * returns null when the URL is malformed or Pinch returns no directory.
     */
    public IssueDirectory downloadIssueDirectory(String downloadPath, String userAgent) {

        Pinch pinch = getPinch(downloadPath, userAgent);
        if (pinch == null) {
            return null;
        }
        ArrayList<ExtendedZipEntry> directory = pinch.parseCentralDirectory();
        if (directory == null) {
            LogUtils.e(LOG_TAG, "pinch returned a null directory");
            return null;
        }

        IssueDirectory issueDirectory = new IssueDirectory();
        // Thumbnails must be .jpg or .png, matched case-insensitively, under
        // verticals/<key>/thumbnails/. For example, "verticals/v1/thumbnails/t.PNG" matches, while
        // "verticals/v1/thumbnails/t.gif" matches neither this pattern nor the asset pattern and
        // is ignored.
        Pattern thumbnailPattern = Pattern.compile("^verticals/[^/]+/thumbnails/.*\\.(?i)(jpg|png)$");
        // The lookahead keeps anything under thumbnails/ out of the assets. Group 1 captures the
        // vertical key; for example, "verticals/v1/img/a.jpg" is filed under "v1".
        Pattern assetPattern = Pattern.compile("^verticals/([^/]+)/(?!thumbnails/).+");
        Pattern issueXmlPattern = Pattern.compile("^issue\\.xml$");
        Pattern verticalPattern = Pattern.compile("^verticals/[^/]+/vertical.xml$");
        Pattern metadataZipPattern = Pattern.compile("^metadata\\.zip$");

        for (ExtendedZipEntry entry : directory) {
            String file = entry.getName();
            if (issueXmlPattern.matcher(file).matches()) {
                issueDirectory.mIssueXml = entry;
            } else if (verticalPattern.matcher(file).matches()) {
                // The key is the text between "verticals/" (ten characters, hence + 10) and the
                // last separator. For "verticals/v1/vertical.xml", this gives substring(10, 12),
                // which is "v1".
                String verticalKey = file.substring(file.lastIndexOf(VERTICALS) + 10, file.lastIndexOf(File.separator));
                issueDirectory.mVerticalXmls.put(verticalKey, entry);
            } else if (metadataZipPattern.matcher(file).matches()) {
                issueDirectory.mMetadataZip = entry;
            } else if (thumbnailPattern.matcher(file).matches()) {
                issueDirectory.mThumbnails.add(entry);
            } else {
                // Checks run in a fixed order, so vertical.xml, which also fits the asset pattern,
                // is claimed by its own branch first. Entries outside verticals/ other than
                // issue.xml and metadata.zip are dropped.
                Matcher assetMatcher = assetPattern.matcher(file);
                if (assetMatcher.matches()) {
                    String verticalKey = assetMatcher.group(1);
                    ArrayList<ExtendedZipEntry> assets = issueDirectory.mVerticalAssets.get(verticalKey);
                    if (assets == null) {
                        assets = new ArrayList<ExtendedZipEntry>();
                        issueDirectory.mVerticalAssets.put(verticalKey, assets);
                    }
                    assets.add(entry);
                }
            }
        }

        return issueDirectory;
    }

    /**
     * This lookup does not reserve a priority. An issue that has none gets 0 and nothing is
     * stored.
     */
    public int getIssuePriority(String downloadPath) {
        return getIssuePriority(downloadPath, false);
    }

    public PrioritizedDownloadTask downloadMetadata(String downloadPath, String userAgent, String downloadDirectory,
                                                    boolean previewEnabled, boolean previewProductEnabled, boolean isEntitled, int previewIndex) {
        return downloadMetadata(downloadPath, userAgent, downloadDirectory, null, 0, previewEnabled, previewProductEnabled, isEntitled, previewIndex);
    }

    public PrioritizedDownloadTask downloadMetadata(String downloadPath, String userAgent, String downloadDirectory, int priority,
                                                    boolean previewEnabled, boolean previewProductEnabled, boolean isEntitled, int previewIndex) {
        return downloadMetadata(downloadPath, userAgent, downloadDirectory, null, priority, previewEnabled, previewProductEnabled, isEntitled, previewIndex);
    }

    public PrioritizedDownloadTask downloadMetadata(String downloadPath, String userAgent, String downloadDirectory, long priority,
                                                    boolean previewEnabled, boolean previewProductEnabled, boolean isEntitled, int previewIndex) {
        return downloadMetadata(downloadPath, userAgent, downloadDirectory, null, priority, previewEnabled, previewProductEnabled, isEntitled, previewIndex);
    }

    public PrioritizedDownloadTask downloadMetadata(String downloadPath, String userAgent, String downloadDirectory, DownloadListener listener,
                                                    boolean previewEnabled, boolean previewProductEnabled, boolean isEntitled, int previewIndex) {
        return downloadMetadata(downloadPath, userAgent, downloadDirectory, listener, 0, previewEnabled, previewProductEnabled, isEntitled, previewIndex);
    }

    public PrioritizedDownloadTask downloadMetadata(String downloadPath, String userAgent, String downloadDirectory, DownloadListener listener, int priority,
                                                    boolean previewEnabled, boolean previewProductEnabled, boolean isEntitled, int previewIndex) {
        // The issue's priority fills the upper 32 bits and the item's priority the lower 32,
        // masked so that a negative int does not spread its sign into the upper half. For example,
        // issue 5 and item 3 give 5·2^32 + 3 = 21474836483, and issue 5 with item -1 gives 5·2^32
        // + 4294967295.
        return downloadMetadata(downloadPath, userAgent, downloadDirectory, listener, ((long) getIssuePriority(downloadPath)) << 32 | ((long) priority & 0xFFFFFFFFL),
                previewEnabled, previewProductEnabled, isEntitled, previewIndex);
    }

    public PrioritizedDownloadTask downloadMetadata(String downloadPath, String userAgent, String downloadDirectory, DownloadListener listener, int issuePriority, int metadataPriority,
                                                    boolean previewEnabled, boolean previewProductEnabled, boolean isEntitled, int previewIndex) {
        return downloadMetadata(downloadPath, userAgent, downloadDirectory, listener, ((long) issuePriority) << 32 | ((long) metadataPriority & 0xFFFFFFFFL),
                previewEnabled, previewProductEnabled, isEntitled, previewIndex);
    }

    public PrioritizedDownloadTask downloadMetadata(String downloadPath, String userAgent, String downloadDirectory, DownloadListener listener, long priority,
                                                    boolean previewEnabled, boolean previewProductEnabled, boolean isEntitled, int previewIndex) {
        PrioritizedDownloadTask task = null;

        // An existing metadata task for the URL is reused, whether queued or running, so duplicate
        // requests only adjust its priority and add the listener.
        task = mExecutor.findMetadataTask(downloadPath);

        if (task == null) {
            String cacheDirectory = getCacheDir(downloadDirectory);
            MetadataDownloadRunnable request = new MetadataDownloadRunnable(this, downloadPath, userAgent, downloadDirectory, cacheDirectory,
                    previewEnabled, previewProductEnabled, isEntitled, previewIndex);
            task = new PrioritizedDownloadTask(request, priority);
            execute(task);
        } else if (task.priority != priority) {
            task.priority = priority;
        }

        if (listener != null) {
            addMetadataDownloadListener(downloadPath, listener);
        }

        // The notifier hears of every call, including calls that only reused an existing task.
        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadAdded(this, new DownloadNotifier.DownloadItem(0, downloadPath, priority));
        }

        return task;
    }

    public PrioritizedDownloadTask downloadVertical(String downloadPath, String userAgent, String downloadDirectory, String vertical,
                                                    boolean previewEnabled, boolean previewProductEnabled, boolean isEntitled, int previewIndex) {
        return downloadVertical(downloadPath, userAgent, downloadDirectory, vertical, null, 0, previewEnabled, previewProductEnabled, isEntitled, previewIndex);
    }

    public PrioritizedDownloadTask downloadVertical(String downloadPath, String userAgent, String downloadDirectory, String vertical, int priority,
                                                    boolean previewEnabled, boolean previewProductEnabled, boolean isEntitled, int previewIndex) {
        return downloadVertical(downloadPath, userAgent, downloadDirectory, vertical, null, priority, previewEnabled, previewProductEnabled, isEntitled, previewIndex);
    }

    public PrioritizedDownloadTask downloadVertical(String downloadPath, String userAgent, String downloadDirectory, String vertical, long priority,
                                                    boolean previewEnabled, boolean previewProductEnabled, boolean isEntitled, int previewIndex) {
        return downloadVertical(downloadPath, userAgent, downloadDirectory, vertical, null, priority, previewEnabled, previewProductEnabled, isEntitled, previewIndex);
    }

    public PrioritizedDownloadTask downloadVertical(String downloadPath, String userAgent, String downloadDirectory, String vertical, DownloadListener listener,
                                                    boolean previewEnabled, boolean previewProductEnabled, boolean isEntitled, int previewIndex) {
        // The issue's priority, allocated here if it is new, is passed as the vertical's own
        // priority. The int overload then puts the issue priority in the upper half too, so both
        // halves carry the same number.
        return downloadVertical(downloadPath, userAgent, downloadDirectory, vertical, listener, getIssuePriority(downloadPath, true), previewEnabled, previewProductEnabled, isEntitled, previewIndex);
    }

    public PrioritizedDownloadTask downloadVertical(String downloadPath, String userAgent, String downloadDirectory, String vertical, DownloadListener listener, int priority,
                                                    boolean previewEnabled, boolean previewProductEnabled, boolean isEntitled, int previewIndex) {
        return downloadVertical(downloadPath, userAgent, downloadDirectory, vertical, listener, ((long) getIssuePriority(downloadPath)) << 32 | ((long) priority & 0xFFFFFFFFL),
                previewEnabled, previewProductEnabled, isEntitled, previewIndex);
    }

    public PrioritizedDownloadTask downloadVertical(String downloadPath, String userAgent, String downloadDirectory, String vertical, DownloadListener listener, int issuePriority, int verticalPriority,
                                                    boolean previewEnabled, boolean previewProductEnabled, boolean isEntitled, int previewIndex) {
        return downloadVertical(downloadPath, userAgent, downloadDirectory, vertical, listener, ((long) issuePriority) << 32 | ((long) verticalPriority & 0xFFFFFFFFL),
                previewEnabled, previewProductEnabled, isEntitled, previewIndex);
    }

    public PrioritizedDownloadTask downloadVertical(String downloadPath, String userAgent, String downloadDirectory, String vertical, DownloadListener listener, long priority,
                                                    boolean previewEnabled, boolean previewProductEnabled, boolean isEntitled, int previewIndex) {
        PrioritizedDownloadTask task = null;

        // Tasks are matched by both URL and vertical key, so two verticals of one issue run as
        // separate tasks, while a repeated request for the same vertical reuses its task.
        task = mExecutor.findVerticalTask(downloadPath, vertical);

        if (task == null) {
            String cacheDirectory = getCacheDir(downloadDirectory);
            VerticalDownloadRunnable request = new VerticalDownloadRunnable(this, downloadPath, userAgent, downloadDirectory, cacheDirectory, vertical,
                    previewEnabled, previewProductEnabled, isEntitled, previewIndex);
            task = new PrioritizedDownloadTask(request, priority);
            execute(task);
        } else if (task.priority != priority) {
            task.priority = priority;
        }

        if (listener != null) {
            addVerticalDownloadListener(downloadPath, vertical, listener);
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadAdded(this, new DownloadNotifier.DownloadItem(1, downloadPath, vertical, priority));
        }

        return task;
    }

    /**
     * The failure is routed by the runnable's class. Metadata runnables report through
     * onMetadataDownloadFailed and vertical runnables through onVerticalDownloadFailed, which also
     * removes the one-shot listener sets. Other runnable types are not reported.
     */
    public void failDownloadFutureTask(PrioritizedDownloadTask task, int error) {
        DownloadRunnable runnable = task.runnable;
        if (MetadataDownloadRunnable.class.isInstance(runnable)) {
            onMetadataDownloadFailed(runnable.issueUrl, error);
        } else if (VerticalDownloadRunnable.class.isInstance(runnable)) {
            VerticalDownloadRunnable verticalDownloadTask = (VerticalDownloadRunnable) runnable;
            onVerticalDownloadFailed(verticalDownloadTask.issueUrl, verticalDownloadTask.verticalKey, error);
        }
    }

    /**
     * The first call for a URL fetches the directory over the network through
     * downloadIssueDirectory, and later calls use the cached copy. Callers must handle null when
     * the fetch fails.
     */
    public IssueDirectory getIssueDirectory(String downloadPath, String userAgent) {
        IssueDirectory directory = mIssueDirectories.get(downloadPath);
        if (directory == null) {
            directory = downloadIssueDirectory(downloadPath, userAgent);
            if (directory == null) {
                LogUtils.e(LOG_TAG, "Unable to fetch issue directory");
                return null;
            }
            mIssueDirectories.put(downloadPath, directory);
        }

        return directory;
    }

    /**
     * A missing or cancelled issue task reports -1 for both values, which callers can tell apart
     * from a real 0 of N.
     */
    public DownloadProgress getIssueDownloadProgress(String downloadPath) {
        IssueDownloadTask task = null;

        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            task = mKindleIssueDownloads.get(downloadPath);
        } else {
            task = mIssueDownloads.get(downloadPath);
        }

        if (task != null && !task.isCancelled()) {
            return new DownloadProgress(task.bytesDownloaded, task.totalBytes);
        }

        return new DownloadProgress(-1, -1);
    }

    /**
     * Progress is read straight from the task's runnable, so it is only as recent as the
     * runnable's last update. No task means -1, -1.
     */
    public DownloadProgress getMetadataDownloadProgress(String downloadPath) {
        PrioritizedDownloadTask task = mExecutor.findMetadataTask(downloadPath);

        if (task != null) {
            return new DownloadProgress(task.runnable.progress, task.runnable.totalSize);
        }

        return new DownloadProgress(-1, -1);
    }

    /**
     * A malformed URL is logged and returns null without caching anything.
     */
    public Pinch getPinch(String downloadPath, String userAgent) {
        Pinch pinch = mPinches.get(downloadPath);

        if (pinch == null) {
            try {
                pinch = new Pinch(new URL(downloadPath), userAgent);
                mPinches.put(downloadPath, pinch);
            } catch (MalformedURLException e) {
                LogUtils.e(LOG_TAG, "Unable to create pinch", e);
                return null;
            }
        }

        return pinch;
    }

    public DownloadProgress getVerticalDownloadProgress(String downloadPath, String vertical) {
        PrioritizedDownloadTask task = mExecutor.findVerticalTask(downloadPath, vertical);

        if (task != null) {
            return new DownloadProgress(task.runnable.progress, task.runnable.totalSize);
        }

        return new DownloadProgress(-1, -1);
    }

    /**
     * This check is stricter than the broadcast receiver, which only tests isConnected. Here the
     * detailed state must also be CONNECTED.
     */
    public boolean isConnectionAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                // network is available for use
                return true;
            }
        }
        return false;
    }

    /**
     * ConnectivityManagerCompat answers from the active network, for example to let callers avoid
     * large downloads on metered links.
     */
    public boolean isConnectionMetered() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager);
    }

    public boolean isDownloadingIssue(String downloadPath) {
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            return mKindleIssueDownloads.get(downloadPath) != null;
        } else {
            return mIssueDownloads.get(downloadPath) != null;
        }
    }

    /**
     * An issue counts as progressive when its archive directory lists a metadata.zip. This may
     * fetch and cache the directory, and it returns false when the directory cannot be read.
     */
    public boolean isIssueProgressive(String downloadPath, String userAgent) {
        IssueDirectory directory = getIssueDirectory(downloadPath, userAgent);
        if (directory == null) {
            return false;
        }

        return directory.mMetadataZip != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which makes
        // onCreate run again and restore the state saveState stored.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding keeps the service from stopping itself until onUnbind clears the flag.
        mBound = true;
        return mBinder;
    }

    public void onConnected() {
        // A resume happens only from the paused state. Calling this while the executor runs has no
        // effect.
        if (mExecutor.isPaused()) {
            mExecutor.resume();
        }
    }

    @Override
    public void onCreate() {
        mPreferences = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        String storedQueue = mPreferences.getString(PREFERENCE_QUEUE_KEY, null);
        String storedNotifier = mPreferences.getString(PREFERENCE_NOTIFIER_KEY, null);
        String storedIssues = mPreferences.getString(PREFERENCE_ISSUE_DOWNLOAD_STATES_KEY, null);
        String storedNotifierClass = mPreferences.getString(PREFERENCE_NOTIFIER_CLASS_KEY, null);

        // The stored state is cleared as soon as it has been read, so each saved state is restored
        // once. A later crash before the next saveState leaves nothing to restore.
        mPreferences.edit().clear().apply();

        // The notifier is recreated first, so onDownloadAdded calls made by addDownloads below
        // already reach it. The class must have an accessible no-argument constructor and extend
        // DownloadNotifier; otherwise the failure is logged and no notifier is set.
        if (!TextUtils.isEmpty(storedNotifierClass)) {
            try {
                Class<?> clazz = Class.forName(storedNotifierClass);
                if (DownloadNotifier.class.isAssignableFrom(clazz)) {
                    mDownloadNotifierClass = clazz.asSubclass(DownloadNotifier.class);
                    LogUtils.w(LOG_TAG, "Recreating notifier as " + clazz.getSimpleName());
                    mDownloadNotifier = mDownloadNotifierClass.newInstance();
                } else {
                    LogUtils.e(LOG_TAG, "Notifier class not assignable from DownloadNotifier");
                }
            } catch (ClassNotFoundException e) {
                LogUtils.e(LOG_TAG, "Unable to recreate notifier", e);
            } catch (InstantiationException e) {
                LogUtils.e(LOG_TAG, "Unable to recreate notifier", e);
            } catch (IllegalAccessException e) {
                LogUtils.e(LOG_TAG, "Unable to recreate notifier", e);
            }
        } else {
            LogUtils.d(LOG_TAG, "No notifier class to restore");
        }

        // The saved queue is turned back into new metadata and vertical tasks through
        // addDownloads, each with its saved priority. Malformed JSON drops the whole queue.
        if (!TextUtils.isEmpty(storedQueue)) {
            try {
                Downloads downloads = new Downloads(storedQueue);
                addDownloads(downloads);
            } catch (JSONException e) {
                LogUtils.e(LOG_TAG, "Unable to recreate queue", e);
            }
        }

        // Each saved issue state becomes a new IssueDownloadTask that is put into the map for this
        // device type and then started. A JSON error stops at that entry, and entries already
        // restored keep running.
        if (!TextUtils.isEmpty(storedIssues)) {
            try {
                JSONArray json = new JSONArray(storedIssues);
                for (int i = 0; i < json.length(); i++) {
                    IssueDownloadTask task = new IssueDownloadTask(this, json.getJSONObject(i));
                    if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
                        mKindleIssueDownloads.put(task.issueUrl, task);
                    } else {
                        mIssueDownloads.put(task.issueUrl, task);
                    }
                    task.execute();
                }
            } catch (JSONException e) {
                LogUtils.e(LOG_TAG, "Unable to restore issue downloads", e);
            }
        }

        // The notifier state is applied only after the downloads have been re-added, and only if a
        // notifier was recreated.
        if (mDownloadNotifier != null && !TextUtils.isEmpty(storedNotifier)) {
            try {
                JSONObject json = new JSONObject(storedNotifier);
                mDownloadNotifier.onRestoreState(json);
            } catch (JSONException e) {
                LogUtils.e(LOG_TAG, "Unable to recreate notifier data", e);
            }
        }

        // The flag is seeded before the receiver is registered, so the first broadcast is compared
        // with the real current state rather than with false.
        mConnectionAvailable = isConnectionAvailable();

        registerReceiver(mOnNetworkConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        registerReceiver(mDeleteNotificationReceiver, new IntentFilter(getDeleteNotificationAction(this)));

        EventBus.getDefault().register(this);
    }

    /**
     * The reader asks for a vertical it shows as loading (by the bare content URL); its loading
     * fragment listens when it is a DownloadListener.
     */
    public void onEvent(DownloadVerticalEvent event) {
        downloadVertical(((DownloadBinder) mBinder).downloadUrl(event.mIssueUrl), event.mUserAgent, event.mMIBPath, event.mVertical,
                event.mFragment instanceof DownloadListener ? (DownloadListener) event.mFragment : null, event.mPriority,
                event.mPreviewEnabled, event.mProductPreview, event.mProductEntitled, event.mProductVerticalIndex);
    }

    public void onEvent(VerticalDownloadListenerEvent event) {
        // Only action 1 is handled, and only when the fragment implements DownloadListener. Any
        // other event is ignored.
        if (event.mAction == 1 && event.mFragment instanceof DownloadListener) {
            removeVerticalDownloadListener(((DownloadBinder) mBinder).downloadUrl(event.mIssueUrl), event.mVertical, (DownloadListener) event.mFragment);
        }
    }

    @Override
    public void onDestroy() {
        // EventBus and the receivers are released before saveState, so no new event can start work
        // while the executor is being shut down.
        EventBus.getDefault().unregister(this);

        unregisterReceiver(mOnNetworkConnectivityChanged);

        unregisterReceiver(mDeleteNotificationReceiver);

        saveState();
    }

    /**
     * Work is paused only while the executor runs. It resumes from onConnected when the network
     * returns.
     */
    public void onDisconnected() {
        if (mExecutor.isRunning()) {
            mExecutor.pause();
        }
    }

    public void onIssueDownloadFailed(String downloadPath, int error) {
        ArrayList<IssueDownloadListener> listeners = new ArrayList<IssueDownloadListener>();
        CopyOnWriteArraySet<IssueDownloadListener> specificListeners = mIssueDownloadListeners.get(downloadPath);
        if (specificListeners != null) {
            listeners.addAll(specificListeners);
        }

        // Per-issue and global listeners are merged into a list, not a set, so a listener
        // registered both ways is called twice.
        listeners.addAll(mAllIssuesDownloadListeners);

        if (listeners.size() > 0) {
            // Every event has its notify thread. Listeners are therefore called off the caller's
            // thread, one event after the other in the order they happened.
            new DownloadFailedThread(downloadPath, listeners, error).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadFailed(this, new DownloadNotifier.DownloadItem(2, downloadPath), error);
        }

    }

    /**
     * Issue listeners stay registered after completion, unlike metadata and vertical listeners.
     */
    public void onIssueDownloaded(String downloadPath) {
        ArrayList<IssueDownloadListener> listeners = new ArrayList<IssueDownloadListener>();
        CopyOnWriteArraySet<IssueDownloadListener> specificListeners = mIssueDownloadListeners.get(downloadPath);
        if (specificListeners != null) {
            listeners.addAll(specificListeners);
        }

        listeners.addAll(mAllIssuesDownloadListeners);

        if (listeners.size() > 0) {
            new DownloadCompleteThread(downloadPath, listeners).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadComplete(this, new DownloadNotifier.DownloadItem(2, downloadPath));
        }
        //post an event that an issue was downloaded
        DownloadedIssuesEvent downloadedIssues = new DownloadedIssuesEvent();
        // The event carries 1 in mDownloadedIssuesButton for EventBus subscribers of
        // DownloadedIssuesEvent.
        downloadedIssues.mDownloadedIssuesButton = 1;
        EventBus.getDefault().post(downloadedIssues);
    }

    /**
     * Per-issue and global listeners get onExtractionStarted on the notifier thread, and the
     * notifier gets onExtractionStarted with an item of type 2, the same type the other issue
     * events use.
     */
    public void onIssueExactionStarted(final String downloadPath) {
        ArrayList<IssueDownloadListener> listeners = new ArrayList<IssueDownloadListener>();
        CopyOnWriteArraySet<IssueDownloadListener> specificListeners = mIssueDownloadListeners.get(downloadPath);
        if (specificListeners != null) {
            listeners.addAll(specificListeners);
        }

        listeners.addAll(mAllIssuesDownloadListeners);

        if (listeners.size() > 0) {
            new ExtractionStartedThread(downloadPath, listeners).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onExtractionStarted(this, new DownloadNotifier.DownloadItem(2, downloadPath));
        }
    }

    /**
     * A progress event is queued each time this is called. The listener list is copied at call
     * time, so listeners added later get only later updates.
     */
    public void onIssueProgress(final String downloadPath, long bytesDownloaded, long totalBytes) {
        ArrayList<IssueDownloadListener> listeners = new ArrayList<IssueDownloadListener>();
        CopyOnWriteArraySet<IssueDownloadListener> specificListeners = mIssueDownloadListeners.get(downloadPath);
        if (specificListeners != null) {
            listeners.addAll(specificListeners);
        }

        listeners.addAll(mAllIssuesDownloadListeners);

        if (listeners.size() > 0) {
            new DownloadProgressThread(downloadPath, listeners, bytesDownloaded, totalBytes).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadProgress(this, new DownloadNotifier.DownloadItem(2, downloadPath), bytesDownloaded, totalBytes);
        }
    }

    public void onMetadataDownloadFailed(String downloadPath, int error) {
        // remove() takes the listener set out of the map, so a failure is reported once and the
        // same listeners do not hear later events for that URL.
        CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners.remove(downloadPath);
        if (listeners != null) {
            new DownloadFailedThread(downloadPath, listeners, error).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadFailed(this, new DownloadNotifier.DownloadItem(0, downloadPath), error);
        }
    }

    /**
     * Metadata listeners are removed and told onComplete. Issue listeners for the same path also
     * get onMetadataDownloadComplete, but they stay registered for the rest of the issue.
     */
    public void onMetadataDownloaded(String downloadPath) {
        CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners.remove(downloadPath);
        if (listeners != null) {
            new DownloadCompleteThread(downloadPath, new ArrayList<DownloadListener>(listeners)).start();
        }

        // Only per-issue listeners are used here. Listeners added with the no-path
        // addIssueDownloadListener do not get metadata completion.
        CopyOnWriteArraySet<IssueDownloadListener> issueListeners = mIssueDownloadListeners.get(downloadPath);
        if (issueListeners != null) {
            new IssueMetadataCompleteThread(downloadPath, new ArrayList<IssueDownloadListener>(issueListeners)).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadComplete(this, new DownloadNotifier.DownloadItem(0, downloadPath));
        }
    }

    /**
     * get rather than remove keeps the listeners registered for further progress and the final
     * outcome.
     */
    public void onMetadataProgress(final String downloadPath, long bytesDownloaded, long totalBytes) {
        CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners.get(downloadPath);
        if (listeners != null) {
            new DownloadProgressThread(downloadPath, listeners, bytesDownloaded, totalBytes).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadProgress(this, new DownloadNotifier.DownloadItem(0, downloadPath), bytesDownloaded, totalBytes);
        }
    }

    @Override
    public void onQueueComplete() {
        if (canBeStopped()) {
            stopSelf();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away saves and cancels pending work before a possible stop, so it can be
        // restored when the service is created again.
        saveState();

        if (canBeStopped()) {
            stopSelf();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After the last client unbinds, the service stops itself when no downloads are pending.
        mBound = false;

        if (canBeStopped()) {
            stopSelf();
        }

        return super.onUnbind(intent);
    }

    /**
     * Listeners are found under downloadPath + vertical, but onFailed receives only downloadPath,
     * so listeners are not told which vertical failed.
     */
    public void onVerticalDownloadFailed(String downloadPath, String vertical, int error) {
        CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners.remove(downloadPath + vertical);
        if (listeners != null) {
            new DownloadFailedThread(downloadPath, listeners, error).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadFailed(this, new DownloadNotifier.DownloadItem(1, downloadPath, vertical), error);
        }
    }

    /**
     * The one-shot listener set is removed before completion is reported, and a
     * VerticalDownloadedEvent is then posted on the default EventBus with no payload.
     */
    public void onVerticalDownloaded(String downloadPath, String vertical) {
        CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners.remove(downloadPath + vertical);
        if (listeners != null) {
            new DownloadCompleteThread(downloadPath, new ArrayList<DownloadListener>(listeners)).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadComplete(this, new DownloadNotifier.DownloadItem(1, downloadPath, vertical));
        }

        EventBus.getDefault().post(new VerticalDownloadedEvent());
    }

    /**
     * The listener set is passed without a copy. Being a CopyOnWriteArraySet, later iteration on
     * the notifier thread walks a snapshot taken when iteration starts.
     */
    public void onVerticalProgress(String downloadPath, String vertical, long bytesDownloaded, long totalBytes) {
        CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners.get(downloadPath + vertical);
        if (listeners != null) {
            new DownloadProgressThread(downloadPath, listeners, bytesDownloaded, totalBytes).start();
        }

        if (mDownloadNotifier != null) {
            mDownloadNotifier.onDownloadProgress(this, new DownloadNotifier.DownloadItem(1, downloadPath, vertical), bytesDownloaded, totalBytes);
        }
    }

    /**
     * This method drops the task from the map for this device type and stops the service when
     * canBeStopped allows it, so a finished or cancelled issue can end the service.
     */
    public void removeIssueDownload(String downloadPath) {
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            mKindleIssueDownloads.remove(downloadPath);
        } else {
            mIssueDownloads.remove(downloadPath);
        }

        if (canBeStopped()) {
            stopSelf();
        }
    }

    /**
     * The result is true only when the listener was registered for that path. An unknown path
     * returns false.
     */
    public boolean removeIssueDownloadListener(String downloadPath, IssueDownloadListener listener) {
        CopyOnWriteArraySet<IssueDownloadListener> listeners = mIssueDownloadListeners.get(downloadPath);
        if (listeners != null) {
            return listeners.remove(listener);
        }

        return false;
    }

    public boolean removeIssueDownloadListener(IssueDownloadListener listener) {
        return mAllIssuesDownloadListeners.remove(listener);
    }

    public boolean removeMetadataDownloadListener(String downloadPath, DownloadListener listener) {
        CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners.get(downloadPath);
        if (listeners != null) {
            return listeners.remove(listener);
        }

        return false;
    }

    public boolean removeVerticalDownloadListener(String downloadPath, String vertical, DownloadListener listener) {
        CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners.get(downloadPath + vertical);
        if (listeners != null) {
            return listeners.remove(listener);
        }

        return false;
    }

    /**
     * This method writes unfinished work to preferences and tears it down. Running tasks are
     * gathered first, then shutdownNow returns the tasks still queued, and issue tasks are
     * serialized and cancelled with ERROR_SERVICE_RESTART. The executor is shut down afterwards,
     * so calling this while the service keeps running leaves it unable to start queued work.
     */
    public void saveState() {
        ArrayList<Runnable> activeQueue = new ArrayList<Runnable>();
        // activeTasks holds tasks the executor has started. Tasks already done or cancelled are
        // skipped, so only work in progress is recorded next to the queued items.
        for (Runnable r : mExecutor.activeTasks) {
            if (PrioritizedDownloadTask.class.isInstance(r)) {
                FutureTask f = (FutureTask) r;
                if (!(f.isDone() || f.isCancelled())) {
                    activeQueue.add(r);
                }
            }
        }

        // shutdownNow interrupts running tasks and returns those never started. Both groups go
        // into the saved queue, and items a running task finishes after this point are filtered
        // again by isDone below.
        List<Runnable> unfinishedQueue = mExecutor.shutdownNow();
        activeQueue.addAll(unfinishedQueue);

        JSONArray activeIssues = new JSONArray();
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            for (IssueDownloadTask task : mKindleIssueDownloads.values()) {
                JSONObject data = task.toJson();
                if (data != null) {
                    activeIssues.put(data);
                }

                // Cancelling with ERROR_SERVICE_RESTART lets listeners tell a shutdown apart from
                // a user cancel. An issue whose toJson returns null is still cancelled but not
                // saved.
                task.cancelWithCode(true, ERROR_SERVICE_RESTART);
            }
        } else {
            for (IssueDownloadTask task : mIssueDownloads.values()) {
                JSONObject data = task.toJson();
                if (data != null) {
                    activeIssues.put(data);
                }

                task.cancelWithCode(true, ERROR_SERVICE_RESTART);
            }
        }

        SharedPreferences.Editor editor = mPreferences.edit();

        // Keys are written only when there is something to store. Together with the clear in
        // onCreate, missing keys mean nothing to restore.
        if (activeIssues.length() > 0) {
            editor.putString(PREFERENCE_ISSUE_DOWNLOAD_STATES_KEY, activeIssues.toString());
        }

        if (!activeQueue.isEmpty()) {
            ArrayList<Downloads.DownloadData> downloadItems = new ArrayList<Downloads.DownloadData>(activeQueue.size());
            for (Runnable r : activeQueue) {
                if (PrioritizedDownloadTask.class.isInstance(r)) {
                    PrioritizedDownloadTask futureTask = (PrioritizedDownloadTask) r;
                    if (!futureTask.isDone()) {
                        final DownloadRunnable request = futureTask.runnable;

                        Downloads.DownloadData data = new Downloads.DownloadData();
                        // Type 0 marks metadata and type 1 marks a vertical, with its key. These
                        // are the same codes addDownloads reads back. The stored priority is the
                        // task's full packed value.
                        if (MetadataDownloadRunnable.class.isInstance(request)) {
                            data.type = 0;
                        } else if (VerticalDownloadRunnable.class.isInstance(request)) {
                            data.type = 1;
                            VerticalDownloadRunnable verticaltask = (VerticalDownloadRunnable) request;
                            data.vertical = verticaltask.verticalKey;
                        }
                        data.url = request.issueUrl;
                        data.user_agent = request.userAgent;
                        data.download_directory = request.downloadDirectory;
                        data.priority = futureTask.priority;
                        data.preview_enabled = request.previewEnabled;
                        data.product_preview_enabled = request.productPreviewEnabled;
                        data.is_product_entitled = request.productEntitled;
                        data.product_preview_index = request.productPreviewIndex;

                        downloadItems.add(data);
                    }
                } else {
                    LogUtils.w(LOG_TAG, "Queue item was not a DownloadFutureTask, it was: " + r.getClass().getSimpleName());
                }
            }

            Downloads downloads = new Downloads();
            downloads.setQueue(downloadItems);
            LogUtils.d(LOG_TAG, "Saving queue: " + downloads);
            try {
                editor.putString(PREFERENCE_QUEUE_KEY, downloads.toJson().toString());
            } catch (JSONException e) {
                LogUtils.e(LOG_TAG, "Unable to save queue", e);
            }
        }

        // The notifier class name is stored whenever a class was set. Its state is stored only if
        // an instance exists and onSaveState returns non-null.
        if (mDownloadNotifierClass != null) {
            JSONObject notifierState = mDownloadNotifier != null ? mDownloadNotifier.onSaveState() : null;
            if (notifierState != null) {
                editor.putString(PREFERENCE_NOTIFIER_KEY, notifierState.toString());
            }
            editor.putString(PREFERENCE_NOTIFIER_CLASS_KEY, mDownloadNotifierClass.getName());
        }

        // commit writes synchronously, so the state is on disk before the service goes away. apply
        // would return before writing.
        if (!editor.commit()) {
            LogUtils.e(LOG_TAG, "Failed to save state");
        }
    }

    /**
     * This method lets callers drive the same edge-triggered pause and resume logic as the
     * connectivity receiver; repeating the current state does nothing.
     */
    public void setConnectionAvailable(boolean isAvailable) {
        if (mConnectionAvailable != isAvailable) {
            mConnectionAvailable = isAvailable;

            if (isAvailable) {
                onConnected();
            } else {
                onDisconnected();
            }
        }
    }

    /**
     * The class is stored before instantiation, so saveState records it even if newInstance fails.
     * On failure, mDownloadNotifier keeps what it held before, and the return value reflects that.
     */
    public boolean setDownloadNotifier(Class<? extends DownloadNotifier> notifier) {
        mDownloadNotifierClass = notifier;

        try {
            mDownloadNotifier = notifier.newInstance();
        } catch (InstantiationException e) {
            LogUtils.e(LOG_TAG, "Unable to create notifier", e);
        } catch (IllegalAccessException e) {
            LogUtils.e(LOG_TAG, "Unable to create notifier", e);
        }

        return mDownloadNotifier != null;
    }

    public void setIssuePriority(String downloadPath, int priority) {
        Integer current = mIssueDownloadPriorities.get(downloadPath);
        // Setting the priority an issue already has is a no-op and skips the queue walk.
        if (current != null && current == priority) {
            return;
        }

        mIssueDownloadPriorities.put(downloadPath, priority);

        // Only tasks still waiting in the executor queue are updated. Their setPriority receives
        // the plain int, while the tasks were created with a packed long.
        Iterator<Runnable> iter = mExecutor.getQueue().iterator();
        while (iter.hasNext()) {
            Runnable r = iter.next();
            if (PrioritizedDownloadTask.class.isInstance(r)) {
                PrioritizedDownloadTask task = (PrioritizedDownloadTask) r;
                if (downloadPath.equals(task.runnable.issueUrl) && task.getPriority() != priority) {
                    task.setPriority(priority);
                }
            }
        }

        // The issue task is looked up in the map for this device type and updated too, so all
        // parts of the issue follow the new ranking.
        IssueDownloadTask issueTask = (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) ? mKindleIssueDownloads.get(downloadPath) : mIssueDownloads.get(downloadPath);
        if (issueTask != null) {
            issueTask.setPriority(priority);
        }
    }

    /**
     * The last path segment of downloadDirectory, separator included, is appended to the app cache
     * directory; for example, "/x/issues/123" maps to <cacheDir>/123. downloadDirectory must
     * contain a separator, because lastIndexOf would return -1 and substring(-1) throws.
     */
    private String getCacheDir(String downloadDirectory) {
        int index = downloadDirectory.lastIndexOf(File.separator);
        String cacheDir = getCacheDir() + downloadDirectory.substring(index);
        return cacheDir;
    }

    /**
     * The package name prefix matches the IntentFilter registered in onCreate, so notifications
     * must use this exact string for deletions to be reported.
     */
    public static String getDeleteNotificationAction(Context context) {
        return context.getPackageName() + "." + DELETE_NOTIFICATION_ACTION;
    }

    public void allowProgressiveDownload(boolean allowProgressiveDownload) {
        mAllowProgressiveDownload = allowProgressiveDownload;
    }

    public void cancelMetadataDownload(String downloadPath) {
        cancelDownload(mExecutor.findMetadataTask(downloadPath));
    }

    public void cancelVerticalDownload(String downloadPath, String vertical) {
        cancelDownload(mExecutor.findVerticalTask(downloadPath, vertical));
    }

    /**
     * This method only hands the task to the executor. Duplicate checks and listener registration
     * happen in downloadMetadata and downloadVertical.
     */
    public void execute(PrioritizedDownloadTask task) {
        mExecutor.execute(task);
    }

    public DownloadNotifier getDownloadNotifier() {
        return mDownloadNotifier;
    }

    public boolean isDownloadingMetadata(String downloadPath) {
        return mExecutor.findMetadataTask(downloadPath) != null;
    }

    public boolean isDownloadingVertical(String downloadPath, String vertical) {
        return mExecutor.findVerticalTask(downloadPath, vertical) != null;
    }

    public boolean isProgressiveDownloadAllowed() {
        return mAllowProgressiveDownload;
    }

    /**
     * With add set to false, an unknown issue gets 0 and nothing is stored. With add set to true,
     * it gets a new stored priority below every existing one. The first issue gets
     * Integer.MAX_VALUE, the next MAX_VALUE - 1, and so on.
     */
    public int getIssuePriority(String downloadPath, boolean add) {
        Integer priority = mIssueDownloadPriorities.get(downloadPath);
        if (priority == null) {
            if (!add) {
                return 0;
            }

            // With no issues known yet, the first one takes the highest int value, leaving room
            // for later issues to count down.
            if (mIssueDownloadPriorities.size() == 0) {
                priority = Integer.MAX_VALUE;
                mIssueDownloadPriorities.put(downloadPath, priority);
                return priority;
            }

            // All stored values are sorted to find the smallest, and the new issue gets one less,
            // floored at 0. For example, with {MAX_VALUE, 7} the new issue gets 6, and with a
            // smallest value of 0 it also gets 0 and ties with it.
            ArrayList<Integer> data = new ArrayList<Integer>(mIssueDownloadPriorities.values());
            Collections.sort(data);

            int lowestPriority = data.get(0) - 1;
            //take one below the current lowest priority, but never below 0
            if (lowestPriority < 0) {
                priority = 0;
                mIssueDownloadPriorities.put(downloadPath, 0);
            } else {
                priority = lowestPriority;
                mIssueDownloadPriorities.put(downloadPath, lowestPriority);
            }
        }

        return priority;
    }

    /**
     * onComplete, onFailed and onProgress are called on the service's notifier thread, never on
     * the caller's thread. Metadata and vertical listeners hear at most one of onComplete or
     * onFailed.
     */
    public interface DownloadListener {
        void onComplete(String downloadPath);

        void onFailed(String downloadPath, int error);

        void onProgress(String downloadPath, long bytesDownloaded, long totalBytes);
    }

    /**
     * Issue listeners also get the issue-only events. Instances registered without a path receive
     * these for every issue.
     */
    public static interface IssueDownloadListener extends DownloadListener {
        public void onExtractionStarted(String downloadPath);

        public void onMetadataDownloadComplete(String downloadPath);
    }

    /**
     * The empty implementations let callers override only the callbacks they need.
     */
    public static class SimpleDownloadListener implements DownloadListener {

        @Override
        public void onComplete(String downloadPath) {

        }

        @Override
        public void onFailed(String downloadPath, int error) {

        }

        @Override
        public void onProgress(String downloadPath, long bytesDownloaded, long totalBytes) {

        }

    }

    /**
     * This is a no-op base for IssueDownloadListener, so subclasses override only the callbacks
     * they need.
     */
    public static class SimpleIssueDownloadListener implements IssueDownloadListener {

        @Override
        public void onExtractionStarted(String downloadPath) {

        }


        @Override
        public void onMetadataDownloadComplete(String downloadPath) {

        }

        @Override
        public void onComplete(String downloadPath) {

        }

        @Override
        public void onFailed(String downloadPath, int error) {

        }

        @Override
        public void onProgress(String downloadPath, long bytesDownloaded, long totalBytes) {

        }

    }

    /**
     * These classes extend Thread, but start is overridden to queue the object as a Runnable on
     * mListenerNotifier. No thread of their own ever starts, and run executes on the pool's single
     * worker. Name and listeners are fixed at construction, so each instance carries one event's
     * data.
     */
    public abstract class ListenerNotifyThread extends Thread {

        public final String name;
        public final Collection<? extends DownloadListener> listeners;

        public ListenerNotifyThread(String name, Collection<? extends DownloadListener> listeners) {
            super();

            this.listeners = listeners;
            this.name = name;
        }

        /** The event's listeners are called on the service's notifying thread, after those of the events before it. */
        @Override
        public synchronized void start() {
            mListenerNotifier.execute(this);
        }
    }

    public final class DownloadCompleteThread extends ListenerNotifyThread {

        public DownloadCompleteThread(final String name, Collection<? extends DownloadListener> listeners) {
            super(name, listeners);
        }

        @Override
        public void run() {
            // Thread.run with no target Runnable does nothing, so this call has no effect before
            // the listeners are notified.
            super.run();

            for (DownloadListener listener : listeners) {
                listener.onComplete(name);
            }
        }

    }

    /**
     * errorCode is the service's error constant for this failure, passed unchanged to each
     * listener's onFailed.
     */
    public final class DownloadFailedThread extends ListenerNotifyThread {

        public final int errorCode;

        public DownloadFailedThread(final String name, Collection<? extends DownloadListener> listeners, final int errorCode) {
            super(name, listeners);

            this.errorCode = errorCode;
        }

        @Override
        public void run() {
            super.run();

            for (DownloadListener listener : listeners) {
                listener.onFailed(name, errorCode);
            }
        }

    }

    /**
     * The byte counts are captured when the event is created, so each queued update reports the
     * values of its own moment even if later updates follow.
     */
    public final class DownloadProgressThread extends ListenerNotifyThread {

        public final long bytesDone;
        public final long bytesTotal;

        public DownloadProgressThread(final String name, Collection<? extends DownloadListener> listeners, final long bytesDone, final long bytesTotal) {
            super(name, listeners);

            this.bytesDone = bytesDone;
            this.bytesTotal = bytesTotal;
        }

        @Override
        public void run() {
            super.run();

            for (DownloadListener listener : listeners) {
                listener.onProgress(name, bytesDone, bytesTotal);
            }
        }

    }

    public final class ExtractionStartedThread extends ListenerNotifyThread {

        public ExtractionStartedThread(final String name, Collection<? extends IssueDownloadListener> listeners) {
            super(name, listeners);
        }

        @Override
        public void run() {
            super.run();

            // The constructor accepts only IssueDownloadListener collections, so the cast below
            // always holds.
            for (DownloadListener listener : listeners) {
                ((IssueDownloadListener) listener).onExtractionStarted(name);
            }
        }

    }

    /**
     * Per-issue listeners get onMetadataDownloadComplete from onMetadataDownloaded, and the
     * constructor's type again guarantees the cast in run.
     */
    public final class IssueMetadataCompleteThread extends ListenerNotifyThread {

        public IssueMetadataCompleteThread(final String name, Collection<? extends IssueDownloadListener> listeners) {
            super(name, listeners);
        }

        @Override
        public void run() {
            super.run();

            for (DownloadListener listener : listeners) {
                ((IssueDownloadListener) listener).onMetadataDownloadComplete(name);
            }
        }

    }

}
