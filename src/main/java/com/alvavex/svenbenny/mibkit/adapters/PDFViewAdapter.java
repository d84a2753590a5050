/*
 * Supplies a ViewPager with one zoomable image per page. Each image is read from the file named by
 * the zero-based page index in the directory at filePath, and the image of the same index in its
 * thumbnails folder is shown while that file is absent or fails to load. When a PdfRenderer is
 * passed and too few files exist, DownloadPdfPages renders the missing pages to PNG files in the
 * background. Once the page matching pageId is written, the task calls notifyDataSetChanged, and
 * because getItemPosition returns POSITION_NONE the pager rebuilds every page so the new file is
 * used. Each page also toggles a bookmark through FavoriteCallbacks and, on long press, slides the
 * scrubber list in or out and posts a LongPressEvent.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class PDFViewAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    public String filePath;
    /**
     * Directory listing taken once in the constructor; filePath must name an existing directory,
     * and the length counts every entry, not only page images.
     */
    private File[] pdfImages;
    /**
     * Zero-based position of the page most recently instantiated, as a decimal string;
     * onProgressUpdate compares each rendered index against it.
     */
    public String pageId = "0";
    private DisplayImageOptions opts;
    private FavoriteCallbacks mFavoriteCallbacks;
    public String fileName;
    private PdfRenderer mPdfRenderer;
    private PdfRenderer.Page mCurrentPage;
    private ParcelFileDescriptor mFileDescriptor;
    /**
     * Number of pager positions, fixed in the constructor.
     */
    private int pageCounts;
    public static String TAG = "PDFViewAdapter";
    private LoginPreferences loginPreferences;
    private View mCurrentView;
    private RecyclerView scrubberView;
    private DownloadPdfPages downloadPdfPages;


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PDFViewAdapter(Context context, String filePath, RecyclerView scrubberView, String fileName, FavoriteCallbacks mFavoriteCallbacks, PdfRenderer mPdfRenderer, PdfRenderer.Page mCurrentPage, ParcelFileDescriptor mFileDescriptor) {
        this.context = context;
        this.filePath = filePath;
        this.scrubberView = scrubberView;
        this.fileName = fileName;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pdfImages = new File(filePath).listFiles();
        this.mFavoriteCallbacks = mFavoriteCallbacks;
        this.mPdfRenderer = mPdfRenderer;
        this.mCurrentPage = mCurrentPage;
        this.mFileDescriptor = mFileDescriptor;

        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();

        // Images are not downsampled to the view size, keeping detail for zooming; NONE_SAFE still
        // shrinks an image too large to draw.
        opts = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.NONE_SAFE)
                .build();

        if (mPdfRenderer != null) {
            // The second test implies the first, so the task starts only when the listing length
            // minus two is below the page count: with a 12-page PDF, 7 entries give 5 < 12 and
            // rendering starts, while 14 entries give 12 and it does not.
            if ((pdfImages.length - 2) != mPdfRenderer.getPageCount() && (pdfImages.length - 2) < mPdfRenderer.getPageCount()) {
                downloadPdfPages = new DownloadPdfPages();
                downloadPdfPages.execute();
            }
            // The renderer's count is used even while pages are still being rendered, so positions
            // without a file yet show a thumbnail and "Downloading ...".
            pageCounts = mPdfRenderer.getPageCount();
        } else {
            // Without a renderer the page images on disk are counted; the data file and the
            // thumbnails and screenshots folders beside them are not pages.
            pageCounts = 0;
            for (File f : pdfImages) {
                if (f.isFile() && !f.getName().equals("data")) pageCounts++;
            }
        }

        loginPreferences = new LoginPreferences(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int getCount() {
        return pageCounts;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Each page object is the inflated view itself, as returned by instantiateItem.
        return view == o;
    }

    /**
     * Cancelling interrupts the task, and the loop checks isCancelled before each page, so no
     * further page is started.
     */
    public void destroy() {
        if (downloadPdfPages != null) {
            downloadPdfPages.cancel(true);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The layout's root must be a RelativeLayout, because destroyItem casts the page object to
        // one.
        final View view = layoutInflater.inflate(R.layout.pdf_item, container, false);
        final TouchImageView pdfImage = (TouchImageView) view.findViewById(R.id.pdf_img);
        pdfImage.setTag(position);

        final ImageView bookmarkIcon = (ImageView) view.findViewById(R.id.pdf_bookmark_icon);
        bookmarkIcon.setTag(position);

        final LinearLayout progressView = (LinearLayout) view.findViewById(R.id.progress_download_view);
        final TextView progressText = view.findViewById(R.id.pdf_item_progress_txt);
        // The pager also instantiates neighbouring pages, so this holds the latest page created,
        // which need not be the one on screen.
        pageId = String.valueOf(position);

        int pageNo = (int) bookmarkIcon.getTag();
        if (mFavoriteCallbacks != null && mFavoriteCallbacks.isVerticalFavorite(filePath, String.valueOf(pageNo))) {
            bookmarkIcon.setAlpha(1.0f);
        } else {
            bookmarkIcon.setAlpha(0.0f);
        }

        int id = (int) pdfImage.getTag();
        // The file name is the zero-based index, matching what DownloadPdfPages writes.
        File tempFile = new File(filePath + "/" + id);
        if (tempFile.exists()) {
            progressText.setText("Loading ...");
            ImageLoader.getInstance().displayImage("file://" + filePath + "/" + id, pdfImage, opts, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed decode falls back to the thumbnail of the same index.
                    ImageLoader.getInstance().displayImage("file://" + filePath + "/thumbnails/" + position, pdfImage);
                    progressView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressView.setVisibility(View.GONE);
                }
            });
        } else {
            progressText.setText("Downloading ...");
            progressView.setVisibility(View.VISIBLE);
            // The progress view stays visible for this page until the pager recreates it after
            // notifyDataSetChanged.
            ImageLoader.getInstance().displayImage("file://" + filePath + "/thumbnails/" + position, pdfImage);
        }

        bookmarkIcon.setOnClickListener(view1 -> {
            if (mFavoriteCallbacks == null) {
                return;
            }
            // The icon's alpha doubles as the bookmark state: 0 means not bookmarked.
            if (bookmarkIcon.getAlpha() == 0.0f) {
                // The page number is zero-based, so with fileName "Report" the fourth page gives
                // "Report, page 3".
                String description = fileName + ", page " + position;
                mFavoriteCallbacks.onFavoriteAdded(filePath, String.valueOf(position), description, position, 2, "pdf", true, false, loginPreferences.getOauthUserRole());
                bookmarkIcon.setAlpha(1.0f);
            } else {
                mFavoriteCallbacks.onFavoriteRemoved(filePath, String.valueOf(position));
                bookmarkIcon.setAlpha(0.0f);
            }
        });

        // Returning false leaves the long click unconsumed.
        pdfImage.setOnLongClickListener(v -> {
            if (scrubberView.getVisibility() == View.VISIBLE) {
                Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_down);
                scrubberView.startAnimation(slideUp);
                scrubberView.setVisibility(View.GONE);
            } else {
                scrubberView.setVisibility(View.VISIBLE);
                Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                scrubberView.startAnimation(slideDown);
            }

            LongPressEvent longPressEvent = new LongPressEvent();
            longPressEvent.isPdfImageLongPress = true;
            EventBus.getDefault().post(longPressEvent);
            return false;
        });
        // Each new page view is inserted at child index 0 of the container.
        container.addView(view, 0);
        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentView = (View) object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged,
        // which is how freshly rendered files replace thumbnails.
        return POSITION_NONE;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public class DownloadPdfPages extends AsyncTask<Void, Integer, Boolean> {
        @Override
        public Boolean doInBackground(Void... voids) {
            // The loop starts at length minus three (never below zero), one page before the first
            // missing index implied by length minus two, so the last page already on disk is
            // rendered again.
            for (int i = Math.max(0, pdfImages.length - 3); i < mPdfRenderer.getPageCount(); i++) {
                if (isCancelled()) {
                    break;
                }
                // PdfRenderer allows only one open page at a time, so the page is closed at the
                // end of each pass and on every early return.
                mCurrentPage = mPdfRenderer.openPage(i);
                Bitmap bitmap;

                try {
                    // PDF sizes are in points of 1/72 inch, so pixels equal densityDpi times
                    // points over 72: a 612 by 792 point page at 480 dpi gives 4080 by 5280
                    // pixels, about 86 MB in ARGB_8888, and on OutOfMemoryError one pixel per
                    // point is used instead.
                    bitmap = Bitmap.createBitmap(PDFViewAdapter.this.context.getResources().getDisplayMetrics().densityDpi * mCurrentPage.getWidth() / 72, PDFViewAdapter.this.context.getResources().getDisplayMetrics().densityDpi * mCurrentPage.getHeight() / 72, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);
                }
                // Mode 1 is RENDER_MODE_FOR_DISPLAY; with no clip and no transform the page is
                // scaled to fill the bitmap.
                mCurrentPage.render(bitmap, null, null, 1);

                File file = new File(filePath + "/" + i);
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (FileNotFoundException e) {
                    // A write failure ends the task with false, so the data file is kept.
                    mCurrentPage.close();
                    return false;
                } catch (IOException e) {
                    mCurrentPage.close();
                    return false;
                }
                // Progress is delivered to onProgressUpdate on the main thread.
                publishProgress(i);
                mCurrentPage.close();
            }
            return true;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            try {
                // The renderer and its descriptor are closed once the loop ends, whether it
                // succeeded or failed.
                mPdfRenderer.close();
                mFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The data file is deleted only after all pages were written.
            if (aBoolean) {
                File file = new File(filePath + "/data");
                FileUtils.deleteQuietly(file);
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // A refresh happens only when the written index equals pageId, for example page 4
            // written while pageId is "4".
            if (values[0].equals(Integer.valueOf(pageId))) {
                notifyDataSetChanged();
            }
        }
    }
}
