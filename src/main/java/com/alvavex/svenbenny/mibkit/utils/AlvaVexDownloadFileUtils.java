/*
 * Shows a PDF from a URL inside either a given LinearLayout or an existing PDFViewPager, and
 * fetches it only if no file of the same name exists under rootPath. The file is named after the
 * URL's last path segment. The single instance from getInstance runs downloadFile, which either
 * renders an existing file at once or enqueues an OkHttp request with a PdfDownloadCallback
 * holding the file and both targets. PdfViewTask applies the same two display rules to a path
 * string, attaching the view in onPostExecute on the main thread.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.LinearLayout;

import es.voghdev.pdfviewpager.library.PDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;

import java.io.File;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AlvaVexDownloadFileUtils {

    /**
     * Singleton instance
     */
    private static AlvaVexDownloadFileUtils instance;

    /**
     * Download a file but just once.
     * If file exist it just add into view
     */
    public void downloadFile(Context context, String pdfUrl, String rootPath, PDFViewPager viewPager, LinearLayout rootLayout) {
        // Returns silently without a URL, a root path, or at least one display target. When both
        // targets are given, rootLayout wins.
        if ((pdfUrl == null) || (rootPath == null) || (viewPager == null && rootLayout == null)) return;
        Uri uri = Uri.parse(pdfUrl);
        File file;
        if (uri != null) {
            // Example: path /files/report.pdf has its last '/' at index 6, giving report.pdf and
            // the file rootPath/report.pdf. A path with no '/' is used whole.
            String path = uri.getPath();
            int index = path.lastIndexOf('/');
            if (index != -1) {
                path = path.substring(index + 1);
            }
            file = new File(rootPath + '/' + path);

            /**
             * if pdf is not inside cache or directory download it and populate into viewpager
             */
            if (!file.exists()) {

                try {
                    // Any exception while building or enqueuing the request, such as
                    // Request.Builder rejecting an invalid URL, is only printed, and nothing is
                    // shown.
                    Request request = new Request.Builder()
                            .url(pdfUrl)
                            .build();
                    OkHttpClient httpClient = new OkHttpClient();
                    Call call = httpClient.newCall(request);
                    call.enqueue(new PdfDownloadCallback(file, context, viewPager, rootLayout));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                if (rootLayout != null) {

                    /**
                     * Create pdf and show into view pager
                     */
                    PDFViewPager viewpager = new PDFViewPager(context, file.getAbsolutePath());
                    // Replaces whatever the layout held with a new pager. The -1 arguments are
                    // MATCH_PARENT for width and height.
                    rootLayout.removeAllViewsInLayout();
                    rootLayout.addView(viewpager, -1, -1);

                } else {

                    /**
                     * Create pdf and show into view pager
                     */
                    viewPager.setAdapter(new PDFPagerAdapter.Builder(context).setPdfPath(file.getAbsolutePath()).create());

                }

            }
        }
    }


    /**
     * Private constructor.
     */
    private AlvaVexDownloadFileUtils() {
    }

    /**
     * doInBackground does no work and just returns the stored path, so the task only defers
     * display to onPostExecute.
     */
    public static final class PdfViewTask extends AsyncTask<Void, Void, String> {

        public String file = null;
        public PDFViewPager viewPager;
        public Context context;
        public LinearLayout rootLayout;

        public PdfViewTask(Context context, String filePath, PDFViewPager viewPager, LinearLayout rootLayout) {
            super();
            this.context = context;
            this.file = filePath;
            this.viewPager = viewPager;
            this.rootLayout = rootLayout;
        }

        @Override
        protected String doInBackground(Void... params) {
            return this.file;
        }

        /**
         * after the file is generated it will add the pdfview into a the view passed
         */
        @Override
        protected void onPostExecute(String file) {
            super.onPostExecute(file);
            if (rootLayout != null) {
                // Builds a fresh pager from the stored path and replaces the field. The path
                // argument and the field hold the same value, because doInBackground returns it.
                this.viewPager = new PDFViewPager(this.context, this.file);
                rootLayout.removeAllViewsInLayout();
                rootLayout.addView(this.viewPager, -1, -1);
            } else {
                viewPager.setAdapter(new PDFPagerAdapter.Builder(context).setPdfPath(file).create());
            }
        }

    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static AlvaVexDownloadFileUtils getInstance() {
        if (instance == null)
            instance = new AlvaVexDownloadFileUtils();
        return instance;
    }


}
