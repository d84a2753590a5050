// Small replacement for the PDF view pager library es.voghdev.pdfviewpager (not served by any
// registry): one page per PDF page, each rendered to a bitmap with
// android.graphics.pdf.PdfRenderer when the pager asks for it. A path that is not an existing file
// is taken as a file name in the cache folder (where RemotePDFViewPager saves downloads).
package es.voghdev.pdfviewpager.library.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.io.IOException;

public class BasePDFPagerAdapter extends PagerAdapter {
    /** Pages are rendered at twice their size in points, so they stay sharp when scaled up. */
    private static final float RENDER_QUALITY = 2f;

    protected final Context context;
    private ParcelFileDescriptor mDescriptor;
    private PdfRenderer mRenderer;

    public BasePDFPagerAdapter(Context context, String pdfPath) {
        this.context = context;
        File file = new File(pdfPath);
        if (!file.exists()) {
            file = new File(context.getCacheDir(), pdfPath);
        }
        try {
            mDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mDescriptor);
        } catch (IOException e) {
            Log.e("BasePDFPagerAdapter", "Cannot open " + file, e);
        }
    }

    @Override
    public int getCount() {
        return mRenderer == null ? 0 : mRenderer.getPageCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try (PdfRenderer.Page page = mRenderer.openPage(position)) {
            // A fresh bitmap is allocated each time a page is shown; the library draws from a
            // reused bitmap container instead.
            Bitmap bitmap = Bitmap.createBitmap((int) (page.getWidth() * RENDER_QUALITY),
                    (int) (page.getHeight() * RENDER_QUALITY), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            view.setImageBitmap(bitmap);
        }
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** Releases the renderer and the file; the adapter has no pages afterwards. */
    public void close() {
        try {
            if (mRenderer != null) {
                mRenderer.close();
                mRenderer = null;
            }
            if (mDescriptor != null) {
                mDescriptor.close();
                mDescriptor = null;
            }
        } catch (IOException e) {
            Log.e("BasePDFPagerAdapter", "Cannot close the PDF", e);
        }
    }
}
