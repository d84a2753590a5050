/*
 * Groups the entries of a remote zip issue archive by their role. The fields are public and
 * mutable for whatever code scans the archive, and the maps and list start empty rather than null.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import guru.benson.pinch.ExtendedZipEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The entries of a remote issue archive, sorted by role: issue.xml, metadata.zip, each vertical's
 * vertical.xml and assets (keyed by vertical link) and the thumbnails.
 */
public class IssueDirectory {
    public ExtendedZipEntry mIssueXml;
    public ExtendedZipEntry mMetadataZip;
    public HashMap<String, ExtendedZipEntry> mVerticalXmls = new HashMap<>();
    public HashMap<String, ArrayList<ExtendedZipEntry>> mVerticalAssets = new HashMap<>();
    public ArrayList<ExtendedZipEntry> mThumbnails = new ArrayList<>();
}
