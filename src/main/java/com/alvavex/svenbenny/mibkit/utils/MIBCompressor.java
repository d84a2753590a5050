package com.alvavex.svenbenny.mibkit.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.alvavex.svenbenny.mibkit.events.CompressEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * @file MIBCompressor.java
 * @brief Utility class that handles compression of folders to MIB archives.
 *
 */
public class MIBCompressor {

    /* Static */
    private static final String LOG_TAG = "MIBCompressor";

    /** Size of read buffer, default is 1024 */
    private static final int BUFFER_SIZE = 1024;

    /** Number of generated notifications, used as an id in Notifications */
    @SuppressWarnings("FieldCanBeLocal")
    private static int mNotificationCounter = 0;

    /* <editor-fold desc="members"> */

    /** Class of the events that are posted about the compression progress */
    private Class<? extends CompressEvent> mEventClass = CompressEvent.class;

    /** General application context */
    private Context mContext;

    /** Source path for the directory to compress, ends with "/" */
    private String mSourcePath;

    /** Destination zip file */
    private String mDestinationFile;

    /** Whether or not to set notifications to the status bar when background process is finished */
    private boolean mDoBackgroundNotify = false;

    private Notification mNotification;
    private CompressTask mTask;

    /* </editor-fold> */

    public final class CompressTask extends AsyncTask<String, Object, Boolean> {
        /**
         * A weak reference so that a running task does not keep the context alive.
         */
        public final WeakReference<Context> contextRef;

        public CompressTask(Context context) {

            this.contextRef = new WeakReference<Context>(context);
        }

        /**
         * Compresses files represented by an array of source files to the destination file.
         *
         * @param params contains 2 strings:
         *               params[0] - full path to source dir, must end with path separator like "/" or "//" for instance
         *               params[1] - full path to output file where results of compression saved.
         * @return true if compressing was successfully finished. Otherwise false.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // srcDir must end with a separator, because entry names are cut from each path by
            // srcDir's length.
            String srcDir = params[0];
            String destFile = params[1];
            File directory = new File(srcDir);

            // Folders still to walk through while compressing
            LinkedList<File> folders = new LinkedList<File>();
            folders.push(directory);

            FileOutputStream dest = null;
            try {
                // Opened before counting, so an unwritable destination fails at once, before any
                // event is posted.
                dest = new FileOutputStream(destFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            // Find out overall number of files in all sub folders
            LinkedList<File> countFolders = new LinkedList<File>();
            countFolders.push(directory);
            int numOfEntries = 0;

            while (!countFolders.isEmpty()) {
                File[] fileList = countFolders.pop().listFiles();
                // listFiles returns null for unreadable folders or I/O errors; such folders are
                // skipped, not failed.
                if (fileList == null) {
                    continue;
                }
                for (File child : fileList) {
                    if (child.isDirectory()) {
                        countFolders.push(child);
                    } else {
                        ++ numOfEntries;
                    }
                }
            }

            // Initiate an event as a start compress
            CompressEvent event = createEvent();
            event.isStarted = true;
            event.mNumOfEntries = numOfEntries;
            event.mSourceDir = srcDir;
            EventBus.getDefault().post(event);

            boolean result = true;
            // From here the zip stream owns dest, and closing out also closes the file.
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            try {
                int progress = 0;
                int processedBytes = 0;
                // One event object is reused and posted again for every child, so listeners see
                // its fields change after posting.
                event = createEvent();
                event.mNumOfEntries = numOfEntries;
                event.mSourceDir = srcDir;

                while (!folders.isEmpty()) {
                    File[] fileList = folders.pop().listFiles();
                    if (fileList == null) {
                        continue;
                    }
                    for (File child : fileList) {

                        if (this.isCancelled()) {
                            // The stream is closed before returning, and onCancelled may then
                            // delete the partly written file.
                            out.close();
                            return false;
                        }

                        // Gives the path relative to the source root; for example, "/a/b/" and
                        // "/a/b/c/x.png" give "c/x.png".
                        String filename = child.getPath().substring(srcDir.length());
                        if (child.isDirectory()) {
                            folders.push(child);
                        } else {
                            LogUtils.v(MIBCompressor.getLogTag(), "adding child: " + filename);
                            out.putNextEntry(new ZipEntry(filename));
                            // Opened after putNextEntry, so if opening the file fails, an empty
                            // entry stays open and the whole run is marked failed.
                            BufferedInputStream origin = new BufferedInputStream(new FileInputStream(child));
                            int count;
                            byte data[] = new byte[BUFFER_SIZE];
                            int bCount = 0;
                            try {
                                while ((count = origin.read(data)) != -1) {
                                    out.write(data, 0, count);
                                    bCount += count;
                                }
                            } finally {
                                origin.close();
                            }
                            processedBytes += bCount;
                            out.closeEntry();
                        }
                        // Progress counts folders as well as files, so it can pass mNumOfEntries,
                        // which counts only files.
                        event.mProgress = progress++;
                        event.mProcessedBytes = processedBytes;
                        EventBus.getDefault().post(event);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                result = false;
            }

            try {
                out.close();
            } catch (IOException e) {
                result = false;
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Called when task has been cancelled.
         *
         * @param result comes as {@code false}
         */
        @Override
        protected void onCancelled(Boolean result) {
            // A null result (task cancelled before it ran) counts as false.
            boolean r = result != null && result;
            if (!r) {
                // Removes the partly written archive so a cancelled run leaves no unusable zip.
                File zip = new File(MIBCompressor.getDestinationFileOf(MIBCompressor.this));
                if (zip.exists() && zip.isFile()) {
                    zip.delete();
                }
            }
        }

        /**
         * Sends the optional notification and posts the final event.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            boolean isFileCreated = result;
            // The notification is sent only on success, and only while the context is still
            // reachable.
            if (MIBCompressor.getDoBackgroundNotifyOf(MIBCompressor.this) && isFileCreated) {
                Context context = contextRef.get();
                if (context != null) {
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.notify(MIBCompressor.getNotificationCounter(), MIBCompressor.getNotificationOf(MIBCompressor.this));
                    // Each notification gets a new id from a counter shared by all instances, so
                    // earlier ones are not replaced.
                    MIBCompressor.setNotificationCounter(MIBCompressor.getNotificationCounter() + 1);
                }
            }

            CompressEvent event = createEvent();
            event.mSourceDir = MIBCompressor.getSourcePathOf(MIBCompressor.this);
            event.mMIBPath = MIBCompressor.getDestinationFileOf(MIBCompressor.this);
            event.isDone = true;
            event.result = result;
            File f = new File(MIBCompressor.getDestinationFileOf(MIBCompressor.this));
            // The final byte count is the size of the finished zip on disk, not the sum of the
            // source bytes.
            event.mProcessedBytes = f.length();
            EventBus.getDefault().post(event);
        }

    }

    /* <editor-fold desc="constructor"> */

    /**
     * DO create an instance of this class in main thread.
     *
     * @param context any context
     */
    public MIBCompressor(Context context) {
        // Stores the application context so the instance does not keep an activity alive.
        this.mContext = context.getApplicationContext();
    }

    /* </editor-fold> */

    /* <editor-fold desc="public methods"> */

    /**
     * Canceling the current running compress task
     */
    public void cancel() {
        // Asks the task to stop; doInBackground checks isCancelled before each child.
        if (this.mTask != null) {
            this.mTask.cancel(true);
        }
    }

    /**
     * Try to compress folder.
     *
     * @param folderToMib source folder
     * @param outputFile  destination file.
     */
    public void compressFolderToMIB(String folderToMib, String outputFile) {
        this.mSourcePath = folderToMib;
        // Appends a trailing separator so the task's substring step yields relative entry names.
        if (mSourcePath != null && !mSourcePath.endsWith(File.separator)) {
            mSourcePath += File.separator;
        }
        this.mDestinationFile = outputFile;
        this.compress();
    }

    /**
     * Called when compressing was done or cancelled.
     *
     * @return {@link CompressEvent} event.
     */
    public CompressEvent createEvent() {
        // The event class needs an accessible no-arg constructor; otherwise this returns null and
        // callers that set fields on it will throw.
        try {
            return this.mEventClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Activate the sending of a notification to the {@link android.app.NotificationManager} if the the creating of the mib-file is done.
     * <p>
     * <strong>To make this work, you MUST also set the {@link android.app.Notification} which shall be sent.</strong>
     * </p>
     *
     * @see #setNotification(Notification)
     * @see #disableBackgroundNotification()
     */
    public void enableBackgroundNotification() {
        // Does nothing until a notification is set, so the flag is never true without a
        // notification to send.
        if (this.mNotification != null) {
            this.mDoBackgroundNotify = true;
        }
    }

    /**
     * Deactivate the sending of a notification to the {@link android.app.NotificationManager} if the creating of the mib-file is done.
     *
     * @see #enableBackgroundNotification()
     */
    public void disableBackgroundNotification() {
        this.mDoBackgroundNotify = false;
    }

    /**
     * Check if there still a process running in background.
     *
     * @return boolean: {@code true} if background task is still running else returns {@code false}
     */
    public boolean isCompressing() {
        if (mTask == null) {
            return false;
        }
        // A task still in PENDING state counts as not compressing.
        return mTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Setter for destination file.
     *
     * @param destinationFile destination file.
     */
    public void setDestinationFile(String destinationFile) {
        this.mDestinationFile = destinationFile;
    }

    /**
     * Determine the class which will be posted.
     *
     * @param eventClass The class (preferably extending CompressEvent) that should be posted to {@link EventBus}
     */
    public void setEventClass(Class<? extends CompressEvent> eventClass) {
        this.mEventClass = eventClass;
    }

    /**
     * Set the full mNotification that will be sent to the {@link android.app.NotificationManager} if the creating of the mib-file is done.
     * <p>
     * <strong>To make this work, you MUST also activate this by calling {@link #enableBackgroundNotification()}.</strong>
     * </p>
     *
     * @param notification the entire {@link android.app.Notification} to send to the notification-manager.
     */
    public void setNotification(Notification notification) {
        this.mNotification = notification;
    }

    /**
     * Setter for source folder
     *
     * @param sourcePath source path.
     */
    public void setSourcePath(String sourcePath) {
        this.mSourcePath = sourcePath;
    }

    /* </editor-fold> */

    /* <editor-fold desc="private methods"> */

    /**
     * Compress root folder {@link MIBCompressor#mSourcePath} to {@link MIBCompressor#mDestinationFile}
     */
    private void compress() {
        // A second request while one is running is dropped silently, with no event posted.
        if (this.isCompressing()) {
            return;
        } else {
            LogUtils.d(MIBCompressor.getLogTag(), "Compressing " + mSourcePath + " to " + mDestinationFile);
            File outputFile = new File(mDestinationFile);
            if (outputFile.exists()) {
                // An existing destination, even a folder, is removed first so the new zip replaces
                // it.
                MIBUtils.deleteDir(outputFile);
            }
            this.mTask = new CompressTask(mContext);
            mTask.execute(this.mSourcePath, this.mDestinationFile);
        }
    }

    /* </editor-fold> */

    /* <editor-fold desc="accessors and mutators"> */

    /**
     * Return full path to packed file.
     *
     * @return full path to compressed file. That include name of the file.
     */
    public String getDestinationFile() {
        return mDestinationFile;
    }

    /**
     * Return source folder full path to that is used for compression.
     *
     * @return source folder.
     */
    public String getSourcePath() {
        return mSourcePath;
    }

    /* </editor-fold> */

    /* <editor-fold desc="static accessors"> */
    public static String getDestinationFileOf(MIBCompressor mibCompressor) {
        return mibCompressor.mDestinationFile;
    }

    public static boolean getDoBackgroundNotifyOf(MIBCompressor mibCompressor) {
        return mibCompressor.mDoBackgroundNotify;
    }

    public static Notification getNotificationOf(MIBCompressor mibCompressor) {
        return mibCompressor.mNotification;
    }

    public static String getSourcePathOf(MIBCompressor mibCompressor) {
        return mibCompressor.mSourcePath;
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    public static int getNotificationCounter() {
        return mNotificationCounter;
    }

    public static void setNotificationCounter(int notificationCounter) {
        MIBCompressor.mNotificationCounter = notificationCounter;
    }

    /* </editor-fold> */
}
