// Small replacement for pdfbox-android (com.tom_roush.pdfbox, not served by any registry): a loaded PDF
// document, held by Apache PDFBox (org.apache.pdfbox).
package com.tom_roush.pdfbox.pdmodel;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class PDDocument implements Closeable {
    private final org.apache.pdfbox.pdmodel.PDDocument mDocument;

    private PDDocument(org.apache.pdfbox.pdmodel.PDDocument document) {
        mDocument = document;
    }

    public static PDDocument load(File file) throws IOException {
        return new PDDocument(org.apache.pdfbox.pdmodel.PDDocument.load(file));
    }

    /** The Apache PDFBox document underneath. */
    public org.apache.pdfbox.pdmodel.PDDocument getDocument() {
        return mDocument;
    }

    @Override
    public void close() throws IOException {
        mDocument.close();
    }
}
