/*
 * Pulls vertical links out of a downloaded issue.xml with an XmlPullParser. One private parse pass
 * sorts the links into those under a verticals element and those under an overlay element. The
 * public methods build on that pass to count verticals, count the downloaded ones, or choose the
 * links for one partial fetch. That choice is also stored in a static list, which getVerticalLinks
 * returns and clearVerticalList empties.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the vertical links of issue.xml for partial (preview) downloads, and keeps the list of the
 * verticals the current partial download fetches.
 */
public final class IssueXmlParser {
    private static final String LOG_TAG = "IssueXmlParser";
    /**
     * Writers lock on the list itself. getVerticalLinks hands out this same live list, so holders
     * see later replacements.
     */
    private static final List<String> sVerticalLinks = new ArrayList<>();

    private IssueXmlParser() {
    }

    /**
     * The first verticalsPerFetch links under verticals, then the overlay links; kept as the list
     * that getVerticalLinks returns.
     */
    public static List<String> getVerticalLinksList(File issueXmlFile, int verticalsPerFetch) {
        List<String> verticals = new ArrayList<>();
        List<String> overlays = new ArrayList<>();
        parse(issueXmlFile, verticals, overlays);
        // With 10 verticals, verticalsPerFetch 3 and 2 overlays, this gives the first 3 verticals
        // and then both overlays. A count above the total takes every vertical. The copy is needed
        // because subList is only a view of the parse list.
        List<String> links = new ArrayList<>(verticals.subList(0, Math.min(verticalsPerFetch, verticals.size())));
        links.addAll(overlays);
        // The stored list is replaced as a whole under the lock, so it never mixes two fetches.
        synchronized (sVerticalLinks) {
            sVerticalLinks.clear();
            sVerticalLinks.addAll(links);
        }
        return links;
    }

    public static List<String> getVerticalLinks() {
        return sVerticalLinks;
    }

    public static void clearVerticalList() {
        synchronized (sVerticalLinks) {
            sVerticalLinks.clear();
        }
    }

    /** Number of verticals listed under verticals. */
    public static int getVerticalsCount(File issueXmlFile) {
        List<String> verticals = new ArrayList<>();
        parse(issueXmlFile, verticals, new ArrayList<String>());
        return verticals.size();
    }

    /** Number of verticals listed under verticals that are downloaded into verticalsDir. */
    public static int verticalsCountForPreview(File issueXmlFile, File verticalsDir) {
        List<String> verticals = new ArrayList<>();
        parse(issueXmlFile, verticals, new ArrayList<String>());
        int count = 0;
        for (String vertical : verticals) {
            // A vertical counts when MIBDownloadService.isVerticalDownloaded accepts its folder,
            // which is named by the link under verticalsDir.
            if (MIBDownloadService.isVerticalDownloaded(new File(verticalsDir, vertical).getPath())) {
                count++;
            }
        }
        return count;
    }

    private static void parse(File issueXmlFile, List<String> verticals, List<String> overlays) {
        // A missing file leaves both lists empty, so counts are 0 and no links are chosen.
        if (!issueXmlFile.exists()) {
            return;
        }
        try (InputStream is = new FileInputStream(issueXmlFile)) {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(is, null);
            // current is the list that vertical elements go to. It is set when verticals or
            // overlay opens and reset at their end tag, so vertical elements outside both are
            // ignored.
            List<String> current = null;
            for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if (xpp.getName().equalsIgnoreCase("verticals")) {
                        current = verticals;
                    } else if (xpp.getName().equalsIgnoreCase("overlay")) {
                        current = overlays;
                    } else if (xpp.getName().equalsIgnoreCase("vertical") && current != null) {
                        // A vertical without a link attribute adds null.
                        current.add(xpp.getAttributeValue(null, "link"));
                    }
                } else if (event == XmlPullParser.END_TAG
                        && (xpp.getName().equalsIgnoreCase("verticals") || xpp.getName().equalsIgnoreCase("overlay"))) {
                    current = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A malformed file is logged, and the links read before the error are kept.
            LogUtils.e(LOG_TAG, "Error getting vertical links", e);
        }
    }
}
