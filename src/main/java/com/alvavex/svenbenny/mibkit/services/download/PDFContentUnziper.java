/*
 * Renders a downloaded PDF into PNG images: full-size pictures of at most the first four pages,
 * plus thumbnails of every page. The constructor opens the file read-only and builds a PdfRenderer
 * on it. unZipPDF draws the pages and closes both the renderer and the descriptor at its end, so
 * each instance renders only once. destroy closes the same two resources.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class PDFContentUnziper {
    public ParcelFileDescriptor mFileDescriptor;
    public PdfRenderer.Page mCurrentPage = null;
    private PdfRenderer mPdfRenderer;
    private Context context;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PDFContentUnziper(String downloadPath,Context context) throws IOException {
        // An open failure is thrown to the caller instead of leaving the renderer null.
        openRenderer(downloadPath);

        this.context = context;
    }


    // open the pdf file for rendering
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void openRenderer(String url) throws IOException {

        final File file = new File(url);
        // ParcelFileDescriptor.open throws FileNotFoundException when the file cannot be opened,
        // and that exception passes out through the constructor.
        if ((mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) != null) {
            mPdfRenderer = new PdfRenderer(mFileDescriptor);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void destroy() {
        try {
            mPdfRenderer.close();
            mFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // save pdf pages as png to the given folder, plus thumbnails of all pages
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void unZipPDF(String path) {

        // render max 4 pages as png to folder
        int p = 4;
        // Full-size renders stop at four pages; a two-page file renders only pages 0 and 1.
        if(mPdfRenderer.getPageCount() < 4)
        {
            p=mPdfRenderer.getPageCount();
        }

        for(int i = 0; i <p; i++)
        {


            // PdfRenderer allows only one open page at a time, so each page is closed at the end
            // of its pass before the next one opens.
            mCurrentPage = mPdfRenderer.openPage(i);

            Bitmap bitmap = null;
            try {
                // Converts page points (1/72 inch) to screen pixels. At 320 dpi, a page 612 points
                // wide becomes 320 * 612 / 72 = 2720 pixels.
                int width = context.getResources().getDisplayMetrics().densityDpi * mCurrentPage.getWidth() / 72;
                int height = context.getResources().getDisplayMetrics().densityDpi * mCurrentPage.getHeight() / 72;
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                System.gc();
                // If the scaled bitmap does not fit in memory, the page is drawn at one pixel per
                // point instead.
                bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);

            }


            mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // Files are named only by page index, with no extension, for example path/0 through
            // path/3.
            String filename = path + "/" + i;

            File file = new File(filename);

            FileOutputStream out;
            try {
                // A failed write leaves that page without an image, and rendering continues with
                // the next page.
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (IOException e) {
            }

            mCurrentPage.close();

        }

        File folder = new File(path, "thumbnails");
        if (!folder.exists()) {
            try {
                FileUtils.forceMkdir(new File(path, "thumbnails"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

            for(int i = 0; i < mPdfRenderer.getPageCount(); i++)
            {
                mCurrentPage = mPdfRenderer.openPage(i);


                // Thumbnails are the page size in points minus 100 in each direction. A page of
                // 100 points or less in either direction makes createBitmap throw
                // IllegalArgumentException.
                Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth() - 100, mCurrentPage.getHeight() - 100, Bitmap.Config.ARGB_8888);

                mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                String filename = folder.getPath() + "/" + i;

                File file = new File(filename);

                FileOutputStream out;
                try {
                    out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (IOException e) {
                }

                mCurrentPage.close();
            }



            // Closing the renderer and descriptor here means this instance cannot render again.
            try {
                mPdfRenderer.close();
                mFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }


    }
}
