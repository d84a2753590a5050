/*
 * Writes log messages to one text file per calendar day and bundles recent days into a gzip
 * archive for export. Each debug, warn or error call formats a timestamped line and appends it,
 * plus any exception text, to the file for the clock's current date. When that day's file does not
 * exist yet, files 7 to 36 days old are removed first. Writes requested on the main thread are
 * re-dispatched to a background task. collectLog gathers the files for today and the seven days
 * before, prefixes a phone-information header and compresses them into a single cache file.
 */
package com.calravik.retail.android.internal.service.log;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.internal.service.AppInfo2;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.ErrorFormatter;
import com.calravik.retail.android.internal.service.LocationStatus;
import com.calravik.retail.android.internal.service.LogExporter;
import com.calravik.retail.android.internal.service.LogSink;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.TaskRunner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public final class FileLogDao implements LogSink, LogExporter {
    private static final String TAG = "Plot/PublicFileLogDao";
    private final Clock clock;
    private final AppInfo2 appInfo;
    private final LocationStatus location;
    private final Context context;
    private final String filePrefix;
    private final String fileSuffix;
    /**
     * Set on the first creation or write failure so only that failure reaches the Android log;
     * later failures are dropped silently.
     */
    private boolean errorLogged = false;

    public FileLogDao(Clock clock, AppInfo2 appInfo, LocationStatus location, Context context, String filePrefix, String fileSuffix) {
        if(clock == null || context == null || filePrefix == null) {
            throw new IllegalArgumentException();
        }

        this.clock = clock;
        this.appInfo = appInfo;
        this.location = location;
        this.context = context;
        this.filePrefix = filePrefix;
        this.fileSuffix = fileSuffix;
    }

    private void writeEntry(final File file, final String line, final Optional<Throwable> error) throws IOException {
        // On the main thread the same method is re-run inside an AsyncTask. The background thread
        // fails this check and performs the write, and any IOException there only goes to the
        // Android log, never back to log().
        if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // Prevent storage I/O on the main thread.
            TaskRunner.execute(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        writeEntry(file, line, error);
                    } catch(Exception e) {
                        Log.e(TAG, "Failed to log message", e);
                    }
                    return null;
                }
            }, new Void[0]);

            return;
        }

        // FileWriter in append mode keeps earlier entries; a writer is opened and closed for every
        // entry.
        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
        bufferedWriter.append(line);
        bufferedWriter.newLine();

        if(!error.isEmpty()) {
            Throwable throwable = error.get();
            // Errors flagged as message-only get a tab-indented message line; others get their
            // full stack trace after the entry.
            if(ErrorFormatter.isMessageOnly(throwable)) {
                bufferedWriter.write("\t" + throwable.getMessage());
            } else {
                throwable.printStackTrace(new PrintWriter(bufferedWriter));
            }
            bufferedWriter.newLine();
        }

        bufferedWriter.close();
    }

    private static void copyStream (InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytes_read;
        // Copies in 1024-byte chunks until read returns -1 at end of stream; neither stream is
        // closed here.
        while((bytes_read = input.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, bytes_read);
        }
    }

    private void deleteOldLogs(Date date) {
        // Checks the 30 days from 7 to 36 days before date, e.g. with date at day 40 it removes
        // days 33 down to 4. The long literal is needed because 36 * 86400000 exceeds the int
        // range.
        for(int i = 7; i < 37; i++) {
            File file = logFileFor(new Date(date.getTime() - i * 86400000L));
            if(file.exists()) {
                file.delete();
            }
        }
    }

    private static void compressLogs(List<String> headerLines, List<File> files, String fileName) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(fileName);
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(fileOutputStream);

        Charset utf8 = Charset.forName("UTF-8");
        // Header lines are written as UTF-8, each ending in a newline; then each file's raw bytes
        // follow in list order.
        for(String line : headerLines) {
            gzipOutputStream.write(line.getBytes(utf8));
            gzipOutputStream.write("\n".getBytes(utf8));
        }

        for(File file : files) {
            FileInputStream inputStream = new FileInputStream(file);
            copyStream(inputStream, gzipOutputStream);
            inputStream.close();
        }

        gzipOutputStream.finish();
        gzipOutputStream.close();
    }

    private File logFileFor(Date date) {
        // Locale.ENGLISH keeps the digits ASCII; the date is formatted in the default time zone,
        // giving names of the form prefix_yyyy-MM-dd followed by the suffix.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String dateStamp = dateFormat.format(date);

        return new File(this.filePrefix + "_" + dateStamp + this.fileSuffix);
    }

    @Override
    public final File collectLog() {
        String outputFile = this.context.getCacheDir() + File.separator + "plotdebug.log.gz";
        new File(outputFile).delete();

        List<File> logFiles = new ArrayList<File>();
        List<String> header = new ArrayList<String>();

        Date today = this.clock.now();
        // Walks from seven days back to today so files enter the archive oldest first; i *
        // 86400000 stays within int because its largest magnitude is 604800000.
        for(int i = -7; i <= 0; i++) {
            Date date = new Date(today.getTime() + i * 86400000);
            // The header is built once, on the first pass, even if no file exists for that day.
            if(i == -7) {
                header = buildHeader();
            }
            File file = logFileFor(date);
            if(!file.exists()) {
                continue;
            }

            logFiles.add(file);
        }

        // Returns null both when no daily file exists in the window and when compression fails.
        if(logFiles.isEmpty()) {
            return null;
        }

        try {
            compressLogs(header, logFiles, outputFile);
            return new File(outputFile);
        } catch(IOException e) {
            Logger.error(context, TAG, "Failed to mail log.", e);
            return null;
        }
    }

    private List<String> buildHeader() {
        Date date = this.clock.now();
        DateFormat dateFormat = DateFormat.getDateTimeInstance();

        List<String> header = new ArrayList<String>();
        // Header lines reuse the log line layout (timestamp, level, two spaces) so the archive
        // reads as one continuous log.
        String headerPrefix = dateFormat.format(date) + " INFO  ";

        header.add(headerPrefix + "Plot debug log - Phone information:");
        header.add(headerPrefix + " plot_status: " + (Plot.isEnabled() ? "enabled" : "disabled"));
        header.add(headerPrefix + " plot_version: " + Plot.getVersion());
        header.add(headerPrefix + " location_services: " + (this.location.isEnabled() ? "enabled" : "disabled"));
        header.add(headerPrefix + " app_name: " + this.appInfo.getAppName());
        header.add(headerPrefix + " app_version: " + this.appInfo.getAppVersion());
        header.add(headerPrefix + " platform: " + this.appInfo.getPlatform());
        header.add(headerPrefix + " platform_version: " + this.appInfo.getPlatformVersion());
        header.add(headerPrefix + " framework: " + this.appInfo.getFramework());
        header.add(headerPrefix + " framework_version: " + this.appInfo.getFrameworkVersion());
        header.add(headerPrefix + " hardware_manufacturer: " + this.appInfo.getHardwareManufacturer());
        header.add(headerPrefix + " hardware_model: " + this.appInfo.getHardwareModel());
        header.add(headerPrefix + " has_notification_filter: " + this.appInfo.hasNotificationFilter());
        header.add(headerPrefix + " has_custom_notification_handler: " + this.appInfo.hasCustomNotificationHandler());
        header.add(headerPrefix + " has_custom_geotrigger_handler: " + this.appInfo.hasCustomGeotriggerHandler());

        return header;
    }

    private void log(String level, String message, Optional<Throwable> throwable) {
        Date date = this.clock.now();
        DateFormat dateFormat = DateFormat.getDateTimeInstance();

        // The timestamp comes from the default locale's date-time format, so its text differs
        // between devices.
        String line = dateFormat.format(date) + " " + level + "  " + message;
        File file = logFileFor(date);

        // A missing file marks the first entry of a day, which is when old files get pruned; if
        // creation fails, the entry is dropped.
        if(!file.exists()) {
            deleteOldLogs(date);
            try {
                file.createNewFile();
            } catch(IOException e) {
                if(!errorLogged) {
                    errorLogged = true;
                    Log.v(TAG, "Error creating log file", e);
                }
                return;
            }
        }

        try {
            writeEntry(file, line, throwable);
        } catch(IOException e) {
            if(!errorLogged) {
                errorLogged = true;
                Log.v(TAG, "Error writing to log file", e);
            }
        }
    }

    @Override
    public final void debug(String tag, String message, Optional<Throwable> throwable) {
        log("DEBUG", message, throwable);
    }

    @Override
    public final void warn(String tag, String message, Optional<Throwable> throwable) {
        log("WARN", message, throwable);
    }

    @Override
    public final void error(String tag, String message, Optional<Throwable> throwable) {
        log("ERROR", message, throwable);
    }
}
