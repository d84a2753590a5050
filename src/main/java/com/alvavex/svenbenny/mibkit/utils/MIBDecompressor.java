package com.alvavex.svenbenny.mibkit.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * This class decompresses MIB, ZIP or Grid files by starting the decompressing process in a new thread.
 * After each extracted entry, {@link UnzipPdfData} is run on the output folder.
 */
public class MIBDecompressor {

    // logTag
    private static final String LOG_TAG = "MIBDecompressor";

    /**
     * Event type posted for every stage; subclasses can be set with setEventClass.
     */
    private Class<? extends DecompressEvent> mEventClass = DecompressEvent.class;

    /** Whether or not to set notifications to the status bar when background process is finished */
    private boolean mDoBackgroundNotify = false;

    /** Number of generated notifications, used as an id in Notifications */
    private static int mNotificationCounter = 0;

    /** General application context */
    private final Context mContext;

    /** Thread pool that runs the extraction tasks */
    private volatile ThreadPoolExecutor mThreadPoolExecutor;

    /**
     * Set by the executor around each run, and used to reject a second request for the file being
     * extracted.
     */
    private Runnable mCurrentTask;

    private Notification mNotification;

    /**
     * Task that extracts a single archive
     */
    public final class ExtractTask implements Runnable {
        public final WeakReference<Context> contextRef;
        public String mibPath;
        public String decompressPath;
        public boolean deleteSource;
        public boolean sendEvents;

        public ExtractTask(Context context, String mibPath, String decompressPath, boolean deleteSource, boolean sendEvents) {
            this.contextRef = new WeakReference<Context>(context);
            this.mibPath = mibPath;
            this.decompressPath = decompressPath;
            this.deleteSource = deleteSource;
            this.sendEvents = sendEvents;
        }

        /**
         * Entries whose resolved path falls outside outputDir are logged and skipped, not treated
         * as fatal.
         */
        public void extractEntry(ZipFile zipFile, ZipEntry entry, String outputDir) throws IOException {

            File outputFile = new File(outputDir, entry.getName());
            try {
                ensureZipPathSafety(outputFile, outputDir);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // if directory --> create and return
            if (entry.isDirectory()) {
                FileUtils.forceMkdir(outputFile);
                return;
            }

            // Some archives have no directory entries, so parent folders are made on demand.
            if (!outputFile.getParentFile().exists()) {
                FileUtils.forceMkdir(outputFile.getParentFile());
            }

            LogUtils.v(MIBDecompressor.getLogTag(), "Extracting: " + entry);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(entry));
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            try {
                IOUtils.copy(bufferedInputStream, bufferedOutputStream);
            } finally {
                IOUtils.closeQuietly(bufferedInputStream);
                IOUtils.closeQuietly(bufferedOutputStream);

                // Runs for every entry, even one whose copy failed; contextRef may already be null
                // here.
                UnzipPdfData.UnzipPdfData(contextRef.get(), outputDir);
            }
        }

        @Override
        public void run() {
            ZipFile zipFile = null;
            boolean success;
            try {
                // Clears earlier output first, so an old extraction never mixes with the new one.
                FileUtils.deleteQuietly(new File(decompressPath));
                zipFile = new ZipFile(mibPath);
                ArrayList<? extends ZipEntry> entries = Collections.list(zipFile.entries());

                if (sendEvents) {
                    // Initialize event
                    DecompressEvent initEvent =  createEvent();
                    initEvent.isStarted = true;
                    initEvent.mNumOfEntries = entries.size();
                    initEvent.mMIBPath = mibPath;
                    initEvent.mDecompressPath = decompressPath;
                    initEvent.mSourceType = MIBDecompressor.getSourceTypeOf(MIBDecompressor.this, mibPath);
                    EventBus.getDefault().post(initEvent);
                }

                int i = 0;
                for (ZipEntry entry : entries) {
                    // shutdownNow interrupts the worker; partial output is removed and the thrown
                    // exception marks the run failed.
                    if (Thread.currentThread().isInterrupted()) {
                        FileUtils.deleteQuietly(new File(decompressPath));
                        throw new IllegalThreadStateException("Thread was interrupted");
                    } else {
                        extractEntry(zipFile, entry, decompressPath);
                        if (sendEvents) {
                            // Send event to update progress value
                            DecompressEvent progressEvent= createEvent();
                            progressEvent.mNumOfEntries = entries.size();
                            progressEvent.mMIBPath = mibPath;
                            progressEvent.mDecompressPath = decompressPath;
                            progressEvent.mProgress = ++i;
                            progressEvent.mSourceType = MIBDecompressor.getSourceTypeOf(MIBDecompressor.this, mibPath);
                            EventBus.getDefault().post(progressEvent);
                        }
                    }
                }
                success = true;
            } catch (Exception e) {
                LogUtils.e(MIBDecompressor.getLogTag(), "Error while extracting file " + zipFile, e);
                success = false;
            } finally {
                if (zipFile != null) {
                    IOUtils.closeQuietly(zipFile);
                }
            }

            // A run that finished without error still fails if the marker file is missing:
            // issue.xml for mib, index.html for zip, grid.json for grid. Other extensions are not
            // checked.
            if (success && MIBDecompressor.getSourceTypeOf(MIBDecompressor.this, mibPath).equals("mib")) {
                success = new File(decompressPath + File.separator + "issue.xml").exists();
            } else if (success && MIBDecompressor.getSourceTypeOf(MIBDecompressor.this, mibPath).equals("zip")) {
                success = new File(decompressPath + File.separator + "index.html").exists();
            } else if (success && MIBDecompressor.getSourceTypeOf(MIBDecompressor.this, mibPath).equals("grid")) {
                success = new File(decompressPath + File.separator + "grid.json").exists();
            }

            if (!success) {
                FileUtils.deleteQuietly(new File(decompressPath));
            } else {
                // The source is deleted only after a verified success, so a failed extraction can
                // be retried.
                if (deleteSource) {
                    File sourceFile = new File(mibPath);
                    if (!sourceFile.delete()) {
                        LogUtils.e(MIBDecompressor.getLogTag(),  "unable to delete mib file: " + sourceFile.toString() );
                    }
                }
            }

            // As in the compressor, ids come from a static counter shared by all instances.
            if (MIBDecompressor.getDoBackgroundNotifyOf(MIBDecompressor.this) && success) {
                Context context = contextRef.get();
                if(context!=null) {
                    NotificationManager manager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.notify(MIBDecompressor.getNotificationCounter(), MIBDecompressor.getNotificationOf(MIBDecompressor.this));
                    MIBDecompressor.setNotificationCounter(MIBDecompressor.getNotificationCounter() + 1);
                }
            }

            if (sendEvents) {
                DecompressEvent endEvent= createEvent();
                endEvent.mMIBPath = mibPath;
                endEvent.mDecompressPath = decompressPath;
                endEvent.result = success;
                endEvent.isDone = true;
                endEvent.mSourceType = MIBDecompressor.getSourceTypeOf(MIBDecompressor.this, mibPath);
                EventBus.getDefault().post(endEvent);
            }
        }
    }

    /**
     * One core thread with an unbounded queue, so archives are extracted one at a time in order.
     */
    public MIBDecompressor(Context context) {
        this.mContext = context.getApplicationContext();

        TimeUnit unit = TimeUnit.SECONDS;
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        mThreadPoolExecutor = new DecompressExecutor(this, queue);
        // Lets the single worker thread end after 1 second idle.
        mThreadPoolExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Checks the path of the ZIP file being unzipped for possible path traversal vulnerabilities.
     *
     * @param file the ZIP file entry being unzipped.
     * @param outputDir the directory path of where the ZIP will be unzipped.
     * @throws Exception if the ZIP file has a path traversal vulnerability.
     */
    private void ensureZipPathSafety(final File file, final String outputDir) throws Exception {
        // Both paths are made canonical, so ".." parts and symlinks are resolved before they are
        // compared.
        String destPath = new File(outputDir).getCanonicalPath();
        String destFilePath = file.getCanonicalPath();

        // The trailing separator stops a sibling such as "/out2" from passing as being inside
        // "/out".
        String destPrefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;

        if (!destFilePath.equals(destPath) && !destFilePath.startsWith(destPrefix)) {
            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", destFilePath));
        }
    }

    /**
     * Cancels all queued decompressions and interrupts the running one. An event is posted for each task that was
     * still waiting in the queue.
     */
    public void cancel() {
        // Once shut down the executor cannot be reused, so later extract calls on this instance
        // will be rejected.
        if (!this.mThreadPoolExecutor.isShutdown()) {
            EventBus eventBus = EventBus.getDefault();
            // Tasks not yet started are returned and get a failed event here; the running one
            // posts its own end event when interrupted.
            List<Runnable> pendingTasks = mThreadPoolExecutor.shutdownNow();
            for (Runnable task : pendingTasks) {
                ExtractTask t = (ExtractTask) task;
                DecompressEvent event = createEvent();
                event.result = false;
                event.mMIBPath = t.mibPath;
                event.mSourceType = MIBDecompressor.getSourceTypeOf(MIBDecompressor.this, t.mibPath);
                eventBus.post(event);
            }
        }
    }

    /**
     * Called when decompressing was done or cancelled.
     *
     * @return {@link DecompressEvent} event.
     */
    public DecompressEvent createEvent() {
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
     * Activate the sending of a notification to the {@link android.app.NotificationManager}, if the the extraction of the mib-file is done.
     * <p>
     * <strong>To make this work, you MUST also set the {@link android.app.Notification} which shall be sent.</strong>
     * </p>
     *
     * @see #setNotification(Notification)
     * @see #disableBackgroundNotification()
     */
    public void enableBackgroundNotification() {
        if (this.mNotification != null) {
            this.mDoBackgroundNotify = true;
        }
    }

    private static class DecompressExecutor extends ThreadPoolExecutor {
        private final MIBDecompressor decompressor;

        public DecompressExecutor(MIBDecompressor decompressor, BlockingQueue<Runnable> queue) {
            // The maximum pool size has no effect with an unbounded queue; only the single core
            // thread ever runs.
            super(1, Integer.MAX_VALUE, 1, TimeUnit.SECONDS, queue);
            this.decompressor = decompressor;
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            MIBDecompressor.setCurrentTaskOf(decompressor, r);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            // Clears the current task only when the queue is empty, so it may still point to a
            // finished task until the next one starts.
            if (this.getQueue().isEmpty()) {
                MIBDecompressor.setCurrentTaskOf(decompressor, null);
            }

            if (t != null) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Extracts a MIB-file to an explicit folder without appending the filname of the given MIB-file.
     * The extraction runs at the background and send a "DecompressEvent" to the EventBus.
     * <p>
     * <strong>To create this destination-folder, the user MUST have write-access to there.</strong>
     * </p>
     *
     * @param mibPath     The path to the MIB-file to extract.
     * @param destination The folder where the {@code mibPath} shall be extracted to.
     *                    This folder must have the same name as the MIB-file itself (MUST NOT end with .mib)
     *                    <p>
     *                        <strong>The folder needs to be able to have had written to it by the user!</strong>
     *                    </p>
     * @return whether or not the extraction of the file was queued.
     */
    public boolean extractMibToFolder(String mibPath, String destination ) {
        return extractMibToFolder(mibPath, destination, true);
    }

    /**
     * Extracts a MIB-file to an explicit folder without appending the filname of the given MIB-file.
     * The extraction runs at the background and send a "DecompressEvent" to the EventBus.
     * <p>
     * <strong>To create this destination-folder, the user MUST have write-access to there.</strong>
     * </p>
     *
     * @param mibPath                   The path to the MIB-file to extract.
     * @param optionalDestinationFolder The folder where the {@code mibPath} shall be extracted to.
     *                                  This folder must have the same name as the MIB-file itself (MUST NOT end with .mib)
     *                                  <p>
     *                                      Setting it to "null" would create the folder matching the file. To this there MUST NOT be listed .mib
     *                                  </p>
     *                                  <p>
     *                                      <strong>The folder needs to be able to have had written to it by the user!</strong>
     *                                  </p>
     * @param deleteSource              Whether or not to delete the given source MIB after successfully extracting it
     *                                  (to save storage-space on the device).
     * @return whether or not the extraction of the file was queued.
     */
    public boolean extractMibToFolder(String mibPath, String optionalDestinationFolder, boolean deleteSource) {
        return extractMibToFolder(mibPath, optionalDestinationFolder, deleteSource, true);
    }

    /**
     * Extracts a MIB-file to an explicit folder without appending the filname of the given MIB-file.
     * <p>
     * <strong>To create this destination-folder, the user MUST have write-access to there.</strong>
     * </p>
     *
     * @param mibPath                   The path to the MIB-file to extract.
     * @param optionalDestinationFolder The folder where the {@code mibPath} shall be extracted to.
     *                                  This folder must have the same name as the MIB-file itself (MUST NOT end with .mib)
     *
     *                                  Setting it to "null" would create the folder matching the file. To this there SHOULD NOT be listed an .mib
     *                                  <p>
     *                                      <strong>The folder needs to be able to have had written to it by the user!</strong>
     *                                  </p>
     * @param deleteSource              Whether or not to delete the given source MIB after successfully extracting it
     *                                  (to save storage-space on the device).
     * @param sendEvents                    if set to {@code true} an {@link DecompressEvent} is sent before and after doing the extraction.
     *                                  Setting this to {@code false} enables the "refresh" feature of MIBkit to not cause glitches in the GUI.
     * @return whether or not the extraction of the file was queued.
     */
    public boolean extractMibToFolder(String mibPath, String optionalDestinationFolder, boolean deleteSource, boolean sendEvents) {
        // With no folder given, the path is cut at the last "-" in the whole path, or the last
        // four characters are dropped; for example, "/d/issue-12.mib" gives "/d/issue".
        if (mibPath == null) {
            return false;
        }
        // Determine decompress directory.
        String decompressPath;
        if (optionalDestinationFolder == null) {
            String mibFilename = mibPath.substring(mibPath.lastIndexOf(File.separator) + 1);
            if (mibFilename.contains("-")) {
                decompressPath = mibPath.substring(0, mibPath.lastIndexOf("-"));
            } else {
                decompressPath = mibPath.substring(0, mibPath.length() - ".mib".length());
            }
        } else {
            decompressPath = optionalDestinationFolder;
        }

        // A duplicate request is rejected if it matches the running task or any queued task; the
        // match is exact string equality of mibPath.
        if(this.mCurrentTask != null && this.mCurrentTask instanceof ExtractTask){
            ExtractTask task = (ExtractTask) this.mCurrentTask;
            if (task.mibPath.equals(mibPath)) {
                // We are already decompressing this file
                return false;
            }
        }

        // checks queue for taskToExecute
        BlockingQueue<Runnable> queue = this.mThreadPoolExecutor.getQueue();

        if (!queue.isEmpty()) {
            for (Runnable task : queue) {
                // Every queued item is assumed to be an ExtractTask; anything else put on this
                // queue would make this cast fail.
                ExtractTask t = (ExtractTask) task;
                if (t.mibPath.equals(mibPath)) {
                    // We are already decompressing this file
                    return false;
                }
            }
        }

        Runnable taskToExecute = new ExtractTask(mContext, mibPath, decompressPath, deleteSource, sendEvents);
        this.mThreadPoolExecutor.execute(taskToExecute);

        return true;
    }

    /**
     * Check if there still a process running in background.
     *
     * @return boolean: {@code true} if background task is still running else returns {@code false}
     */
    public boolean isDecompressing() {
        // Counts both the running task and the queued tasks.
        return this.mThreadPoolExecutor.getActiveCount() > 0 || !this.mThreadPoolExecutor.getQueue().isEmpty();
    }

    public boolean isShutdown() {
        return this.mThreadPoolExecutor.isShutdown();
    }

    /**
     * Determine the class which will be posted.
     *
     * @param eventClass The class (preferably extending {@link DecompressEvent}) that should be posted to {@link EventBus}
     */
    public void setEventClass(Class<? extends DecompressEvent> eventClass) {
        this.mEventClass = eventClass;
    }

    /**
     * Set the full mNotification that will be sent to the {@link android.app.NotificationManager}, if the extraction of the mib-file is done.
     * <p>
     * <strong>To make this work, you MUST also activate this by calling {@link #enableBackgroundNotification()}.</strong>
     * </p>
     *
     * @param notification the entire {@link Notification} to send to the notification-manager.
     * @see #enableBackgroundNotification()
     * @see #disableBackgroundNotification()
     */
    public void setNotification(Notification notification) {
        this.mNotification = notification;
    }

    /**
     * Deactivate the sending of a notification to the {@link NotificationManager}, if the the extraction of the mib-file is done.
     * This is the reverse method to {@link #enableBackgroundNotification()}.
     *
     * @see #enableBackgroundNotification()
     * @see #setNotification(Notification)
     */
    public void disableBackgroundNotification() {
        this.mDoBackgroundNotify = false;
    }

    private String checkSourceType(String mibPath) {
        // Returns the extension exactly as written, so "MIB" will not match the lowercase checks
        // in run.
        String extension = FilenameUtils.getExtension(mibPath);
        return extension;

    }

    // getter and setter

    public static boolean getDoBackgroundNotifyOf(MIBDecompressor mibDecompressor) {
        return mibDecompressor.mDoBackgroundNotify;
    }

    public static Notification getNotificationOf(MIBDecompressor mibDecompressor) {
        return mibDecompressor.mNotification;
    }

    public static void setCurrentTaskOf(MIBDecompressor mibDecompressor, Runnable r) {
        mibDecompressor.mCurrentTask = r;
    }

    public static String getSourceTypeOf(MIBDecompressor mibDecompressor, String mibFile){
        return mibDecompressor.checkSourceType(mibFile);
    }

    public static void ensureZipSafetyOf(MIBDecompressor mibDecompressor, File file, String outputDir) throws Exception {
        mibDecompressor.ensureZipPathSafety(file, outputDir);
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    public static int getNotificationCounter() {
        return mNotificationCounter;
    }

    public static void setNotificationCounter(int notificationCounter) {
        MIBDecompressor.mNotificationCounter = notificationCounter;
    }
}
