// Small replacement for the PDF view pager library es.voghdev.pdfviewpager (not served by any
// registry): file name helpers.
package es.voghdev.pdfviewpager.library.util;

public class FileUtil {
    /** The URL's last path segment, for example "a.pdf" for "http://host/docs/a.pdf". */
    public static String extractFileNameFromURL(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
