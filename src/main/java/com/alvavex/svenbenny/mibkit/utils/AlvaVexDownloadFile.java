/*
 * Downloads one file to a local path and then opens it, with the whole flow starting from
 * onCreate. onCreate reads the path and URL extras that createBundle builds, and on a fresh start
 * with a network it calls downloadFile. downloadFile opens a blocking progress dialog that also
 * locks orientation, splits the URL into a Retrofit base and a relative path, and enqueues the
 * request. On success, saveToDevice writes the body off the main thread, and then either an
 * ACTION_VIEW intent or the preview activity is started. Each branch of downloadFile ends in
 * closeProgressDialog, which finishes the activity; without a network, onCreate only shows a toast
 * and the dialog never opens.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.activities.AlvaVexSharePreviewActivity;
import com.alvavex.svenbenny.mibkit.interfaces.DownloadInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Activity that downloads the file at the URL passed in extras, saves it at the given path, then
 * opens it either through an external viewer or through AlvaVexSharePreviewActivity, finishing
 * itself once the progress dialog closes.
 */
public class AlvaVexDownloadFile extends Activity {

    /**
     * Extra keys shared by both createBundle overloads and onCreate, so intents built with
     * createBundle are read back under the same names.
     */
    public static final String FILEPATH = "mFilePath";
    public static final String DOWNLOADURL = "mDownloadUrl";
    public static final String LOADPDFEXTERNALLY = "loadPdfExt";
    private static final String LOG_TAG = AlvaVexDownloadFile.class.getSimpleName();
    /**
     * Assigned inside saveToDevice, on the background thread, right before the output stream is
     * opened.
     */
    public File destinationFile;
    private String mFilePath = null;
    private String mDownloadedUrl = null;
    /**
     * Defaults to false and is overwritten only when the launch intent carries LOADPDFEXTERNALLY.
     */
    private boolean loadPDFExternally;
    /**
     * Non-null from openProgressDialog until closeProgressDialog. Its nullness, not whether it is
     * showing, tells closeProgressDialog that a download is in progress.
     */
    private ProgressDialog mProgressDialog;

    public AlvaVexDownloadFile() {
    }

    public static Bundle createBundle(String mFilePath, String mDownloadedUrl) {
        Bundle extras = new Bundle();
        extras.putString(FILEPATH, mFilePath);
        extras.putString(DOWNLOADURL, mDownloadedUrl);
        return extras;
    }

    /**
     * LOADPDFEXTERNALLY is set only by this overload; when it is absent the flag stays false and
     * the file opens in AlvaVexSharePreviewActivity.
     */
    public static Bundle createBundle(String mFilePath, String mDownloadedUrl, boolean loadPDFExternally) {
        Bundle extras = new Bundle();
        extras.putString(FILEPATH, mFilePath);
        extras.putString(DOWNLOADURL, mDownloadedUrl);
        extras.putBoolean(LOADPDFEXTERNALLY, loadPDFExternally);
        return extras;
    }

    /**
     * Returns true only when the ConnectivityManager exists and its active network is connected or
     * connecting. A missing service or no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pins the current orientation so the device cannot rotate mid-download. Any value other than
     * portrait, including undefined, is pinned as landscape.
     */
    private void lockScreenOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Gives orientation control back to the sensor; it is called only from closeProgressDialog.
     */
    private void unlockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        String filePath = extras.getString(FILEPATH);
        String downloadedUrl = extras.getString(DOWNLOADURL);

        // Read only when present, so a bundle from the two-argument createBundle leaves the flag
        // at its default.
        if (intent.hasExtra(LOADPDFEXTERNALLY)) {
            loadPDFExternally = extras.getBoolean(LOADPDFEXTERNALLY);
        }


        mFilePath = filePath;
        mDownloadedUrl = downloadedUrl;
        // Only a fresh launch downloads. A recreated instance skips the download because nothing
        // is saved beyond what the superclass stores.
        if (savedInstanceState == null) {
            if (isNetworkAvailable(getApplicationContext())) {
                downloadFile();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.pdf_check_internet_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void downloadFile() {
        openProgressDialog();
        // Both values stay null only if URL parsing fails, and that case returns before they are
        // used.
        String baseUrl=null,filePath=null;
        try {
            URL url = new URL(mDownloadedUrl);
            baseUrl = url.getProtocol() + "://" + url.getAuthority() + "/";
            if (url.getQuery() != null) {
                // The leading '/' is dropped so that the relative path resolves under the base
                // URL, which already ends with '/'.
                filePath = url.getPath().substring(1) + "?" + url.getQuery();
            } else {
                filePath = url.getPath().substring(1);
            }

        } catch (MalformedURLException urlError) {
            // The dialog is open at this point, so closing it here also finishes the activity.
            closeProgressDialog();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.pdf_error_loading), Toast.LENGTH_LONG).show();
            LogUtils.e(LOG_TAG, urlError.getMessage());
            return;
        }
        /**
         * Here we are Creating object of OkHttp and Retrofit to fetch data from given URL.
         */
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // A new client and Retrofit instance are built for every download. Retrofit requires the
        // base URL to end in '/', which the construction above provides.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient.build()).build();

        DownloadInterface downloadInterface = retrofit.create(DownloadInterface.class);
        Call<ResponseBody> call = downloadInterface.downloadFileByUrl(filePath);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // Error status codes take the else branch, while transport failures arrive in
                // onFailure instead.
                if (response.isSuccessful()) {
                    LogUtils.d(LOG_TAG, "Got the body for the file");

                    // Copying the body is blocking I/O, so it runs in doInBackground.
                    // onPostExecute then runs on the main thread, where the dialog and activity
                    // starts can be touched.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            return saveToDevice(response.body());
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            super.onPostExecute(success);
                            if (success) {
                                // The dialog closes and the activity finishes before the viewer is
                                // started, so this screen does not come back when the viewer is
                                // left.
                                closeProgressDialog();
                                if (loadPDFExternally) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        File newFile = new File(mFilePath);
                                        Uri path = FileProvider.getUriForFile(AlvaVexDownloadFile.this,  getPackageName()+".provider", newFile);

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(path);
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.pdf_error_loading), Toast.LENGTH_LONG).show();
                                        }

                                    }else{
                                        // Older versions accept a plain file URI. The MIME type is
                                        // forced to PDF, and a chooser lets the user pick the
                                        // viewer.
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.fromFile(new File(mFilePath)), "application/pdf");
                                        Intent chooser = Intent.createChooser(intent, "Open File");
                                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(chooser);
                                    }


                                } else {
                                    // Default route: hands the saved path and the original URL to
                                    // the in-app preview activity.
                                    Intent intent = new Intent(getApplicationContext(), AlvaVexSharePreviewActivity.class);
                                    intent.putExtras(AlvaVexSharePreviewActivity.createBundle(mFilePath.toString(), mDownloadedUrl));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }else{
                                closeProgressDialog();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.pdf_error_loading), Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute();
                } else {
                    // The server answered with a non-success status, so nothing is written to
                    // disk.
                    closeProgressDialog();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.pdf_error_loading), Toast.LENGTH_LONG).show();
                    LogUtils.d(LOG_TAG, "Connection failed " + response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                closeProgressDialog();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.pdf_error_loading), Toast.LENGTH_LONG).show();
                // A Throwable may carry no message, so only non-null messages are logged.
                if(t.getMessage()!=null)
                {
                    LogUtils.e(LOG_TAG, t.getMessage());
                }
            }
        });
    }

    /**
     * Returns true only when the directory exists or was created and the whole stream was copied
     * and flushed. An IOException while reading, writing or closing yields false.
     */
    private boolean saveToDevice(ResponseBody body) {
        boolean writtenToDisk = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            try {
                // Example: /a/b/c.pdf gives the directory /a/b. mkdir creates only that last
                // level, so if /a does not exist it returns false and the method stops before any
                // file is opened.
                String pathDir = mFilePath.substring(0, mFilePath.lastIndexOf('/'));
                File dir = new File(pathDir);
                boolean status = false;
                if (!dir.exists()) status = dir.mkdir();
                else status = true;
                if (!status) return status;
                destinationFile = new File(mFilePath);

                // Copies in 4096-byte chunks, and read totals the bytes for logging only.
                // contentLength is -1 when the size is unknown, which makes the logged ratio
                // negative.
                byte[] fileReader = new byte[4096];
                LogUtils.d(LOG_TAG, "File Size=" + body.contentLength());
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(destinationFile);
                int read = 0;
                int progress = 0;

                while ((progress = inputStream.read(fileReader)) != -1) {
                    outputStream.write(fileReader, 0, progress);
                    read += progress;
                    LogUtils.d(LOG_TAG,"Progress: " + read + "/" + body.contentLength() + " >>>> " + (float) read / body.contentLength());
                }
                outputStream.flush();
                LogUtils.d(LOG_TAG, "File saved successfully!");
                writtenToDisk = true;
            } catch (IOException e) {
                LogUtils.d(LOG_TAG, "Failed to save the file!");
            } finally {
                // Closing happens in finally on every path. An IOException from close lands in the
                // outer catch, which returns false.
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            }
        } catch (IOException e) {
            // closing a stream failed
            LogUtils.d(LOG_TAG, "Failed to save the file!");
            return false;
        }

        return writtenToDisk;
    }

    /**
     * The dialog is hidden on pause and shown again on resume, so a later closeProgressDialog
     * still finishes the activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Must run before the request is enqueued, because every callback relies on
     * closeProgressDialog finding a non-null dialog before it finishes the activity.
     */
    public void openProgressDialog() {
        lockScreenOrientation();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading Pdf...");
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Neither the back key nor an outside touch dismisses it, so only a callback calling
        // closeProgressDialog ends the wait.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Finishing and unlocking happen only while the dialog is open, so a second call does
     * nothing.
     */
    public void closeProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
            mProgressDialog = null;
            this.finish();
            unlockScreenOrientation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
