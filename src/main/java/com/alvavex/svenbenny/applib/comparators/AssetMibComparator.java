/*
 * The language tag is built once from the configuration locale; names that contain it rank before
 * all others.
 */
package com.alvavex.svenbenny.applib.comparators;

import android.content.res.Resources;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders bundled MIB file names so that the one made for the device's language ("..._de.mib")
 * comes first; the others follow by name.
 */
public class AssetMibComparator implements Comparator<String> {
    private final String mLanguageSuffix;

    public AssetMibComparator(Resources resources) {
        Locale locale = resources.getConfiguration().locale;
        mLanguageSuffix = "_" + locale.getLanguage().toLowerCase(Locale.US);
    }

    @Override
    public int compare(String lhs, String rhs) {
        // The test ignores case, so with German "Guide_DE.mib" comes before "Atlas.mib"; ties fall
        // back to case-sensitive string order.
        boolean l = lhs.toLowerCase(Locale.US).contains(mLanguageSuffix);
        boolean r = rhs.toLowerCase(Locale.US).contains(mLanguageSuffix);
        if (l != r) {
            return l ? -1 : 1;
        }
        return lhs.compareTo(rhs);
    }
}
