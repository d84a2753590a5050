// Small replacement for the PDF view pager library es.voghdev.pdfviewpager (not served by any
// registry): the pager adapter for a PDF file, made directly or with its Builder.
package es.voghdev.pdfviewpager.library.adapter;

import android.content.Context;

/**
 * Pages cannot be zoomed here; the library's PDFPagerAdapter shows them in zoomable PhotoViews.
 */
public class PDFPagerAdapter extends BasePDFPagerAdapter {
    public PDFPagerAdapter(Context context, String pdfPath) {
        super(context, pdfPath);
    }

    public static class Builder {
        private final Context mContext;
        private String mPdfPath = "";

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setPdfPath(String pdfPath) {
            mPdfPath = pdfPath;
            return this;
        }

        public PDFPagerAdapter create() {
            return new PDFPagerAdapter(mContext, mPdfPath);
        }
    }
}
