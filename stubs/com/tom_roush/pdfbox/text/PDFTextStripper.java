// Small replacement for pdfbox-android (com.tom_roush.pdfbox, not served by any registry): extracts the
// text of a page range with Apache PDFBox's PDFTextStripper (pages count from 1).
package com.tom_roush.pdfbox.text;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.IOException;

public class PDFTextStripper {
    private final org.apache.pdfbox.text.PDFTextStripper mStripper;

    public PDFTextStripper() throws IOException {
        mStripper = new org.apache.pdfbox.text.PDFTextStripper();
    }

    public void setStartPage(int startPage) {
        mStripper.setStartPage(startPage);
    }

    public void setEndPage(int endPage) {
        mStripper.setEndPage(endPage);
    }

    public String getText(PDDocument document) throws IOException {
        return mStripper.getText(document.getDocument());
    }
}
