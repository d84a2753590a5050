/*
 * Displays a PDF named by a URL or path in the launch extras, and onCreate chooses the source from
 * the extras. With IS_REMOTE_URL set, the library's RemotePDFViewPager downloads the file and
 * calls back onSuccess, which attaches an adapter and puts the pager into rootLayout. An http or
 * https URL with an assets path is handed, together with rootLayout, to AlvaVexDownloadFileUtils.
 * Anything else is opened as a local file, and the adapters created on the local-file and remote
 * paths are closed in onDestroy.
 */
package com.alvavex.svenbenny.mibkit.activities;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFileUtils;

import es.voghdev.pdfviewpager.library.PDFViewPager;
import es.voghdev.pdfviewpager.library.RemotePDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.BasePDFPagerAdapter;
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;
import es.voghdev.pdfviewpager.library.remote.DownloadFile;
import es.voghdev.pdfviewpager.library.util.FileUtil;

import java.io.File;

public class PDFViewActivity extends Activity implements DownloadFile.Listener {

    /**
     * Extra keys; each createBundle overload sets URL plus at most one of the other two.
     */
    public static final String URL = "url";
    public static final String MIB_ASSETS_PATH = "mib_assets_path";
    public static final String IS_REMOTE_URL = "is_remote_url";
    private RemotePDFViewPager remotePDFViewPager;
    private PDFPagerAdapter adapter;
    private PDFViewPager pdfViewPager;
    private DownloadFile.Listener listener;
    private LinearLayout rootLayout;


    public static Bundle createBundle(String url) {
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        return bundle;
    }

    public static Bundle createBundle(String url, String mibAssetsPath) {
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        bundle.putString(MIB_ASSETS_PATH, mibAssetsPath);
        return bundle;
    }

    /**
     * With isRemoteUrl true, onCreate downloads through RemotePDFViewPager instead of the download
     * utility.
     */
    public static Bundle createBundle(String url, boolean isRemoteUrl) {
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        bundle.putBoolean(IS_REMOTE_URL, isRemoteUrl);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_DeviceDefault);
        setTitle(null);
        setFinishOnTouchOutside(true);
        Bundle extras = getIntent().getExtras();
        String url = extras.getString(URL);
        String mibAssetsPath = extras.getString(MIB_ASSETS_PATH);
        // Defaults to false when absent, so bundles from the first two createBundle overloads
        // never take the remote path.
        boolean isRemoteUrl = extras.getBoolean(IS_REMOTE_URL, false);

        setContentView(R.layout.pdf_view_layout);
        rootLayout = (LinearLayout) findViewById(R.id.rootLayout);

        // A null URL leaves the layout as inflated.
        if (url != null) {
            if (isRemoteUrl) {
                // This activity is the download listener; the pager is added to the layout only
                // when onSuccess fires after the download.
                listener = this;
                remotePDFViewPager = new RemotePDFViewPager(getApplicationContext(), url, listener);
            } else {
                // The utility is used only when there is both an assets path and an http(s) URL;
                // an http(s) URL without an assets path falls through to the local-file branch
                // below.
                if (mibAssetsPath != null && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))) {
                    AlvaVexDownloadFileUtils.getInstance().downloadFile(getApplicationContext(), url, mibAssetsPath, null, rootLayout);
                } else {
                    // Here url is treated as a file path.
                    File filePdf = new File(url);
                    pdfViewPager = new PDFViewPager(getApplicationContext(), filePdf.getAbsolutePath());
                    // Replaces rootLayout's children with the pager, which fills both dimensions.
                    rootLayout.removeAllViewsInLayout();
                    rootLayout.addView(pdfViewPager, MATCH_PARENT, MATCH_PARENT);
                }
            }
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pdfViewPager != null) {
            ((BasePDFPagerAdapter)pdfViewPager.getAdapter()).close();
        }
        if(adapter != null) {
            adapter.close();
        }
    }

    @Override
    public void onSuccess(String url, String originalFilename) {
        // The adapter receives the file name extracted from the download URL, and it is kept in a
        // field so onDestroy can close it.
        adapter = new PDFPagerAdapter(this, FileUtil.extractFileNameFromURL(url));
        remotePDFViewPager.setAdapter(adapter);
        rootLayout.removeAllViewsInLayout();
        rootLayout.addView(remotePDFViewPager, MATCH_PARENT, MATCH_PARENT);
    }

    /**
     * Download failures and progress updates leave the layout unchanged.
     */
    @Override
    public void onFailure(Exception e) {
    }

    @Override
    public void onProgressUpdate(int progress, int total) {
    }
}
