// Small replacement for the PDF view pager library es.voghdev.pdfviewpager (not served by any
// registry): a ViewPager for a PDF on the web. It downloads the file into the
// cache folder under the URL's last segment and tells the listener; the listener then gives it a
// PDFPagerAdapter over that file name.
package es.voghdev.pdfviewpager.library;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import es.voghdev.pdfviewpager.library.remote.DownloadFile;
import es.voghdev.pdfviewpager.library.util.FileUtil;

import java.io.File;

public class RemotePDFViewPager extends ViewPager {
    public RemotePDFViewPager(Context context, String pdfUrl, DownloadFile.Listener listener) {
        super(context);
        DownloadFile.download(pdfUrl, new File(context.getCacheDir(), FileUtil.extractFileNameFromURL(pdfUrl)), listener);
    }
}
