/*
 * Supplies both the ordering and the sameness test of ProductList's TreeSets, where a result of 0
 * makes the set keep only one of the two products.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import java.util.Comparator;
import java.util.Date;

/**
 * Order of the library: subscriptions (type 1) first, then by the server's position, newest
 * release first, then by id. The same id and type (a known id) counts as the same product.
 */
public class ProductInfoComparator implements Comparator<ProductInfo> {
    @Override
    public int compare(ProductInfo lhs, ProductInfo rhs) {
        if (lhs == rhs) {
            return 0;
        }
        // Products with id -1 are never equal here, so several of them can sit side by side, told
        // apart by the later keys.
        if (lhs.getId() == rhs.getId() && lhs.getType() == rhs.getType() && lhs.getId() != -1) {
            return 0;
        }
        if (lhs.getType() != rhs.getType()) {
            if (lhs.getType() == 1) return -1;
            if (rhs.getType() == 1) return 1;
            // Among other types the lower number comes first, e.g. type 0 before type 2.
            return lhs.getType() < rhs.getType() ? -1 : 1;
        }
        if (lhs.getPosition() != rhs.getPosition()) {
            return lhs.getPosition() < rhs.getPosition() ? -1 : 1;
        }
        Date l = lhs.getReleaseDate();
        Date r = rhs.getReleaseDate();
        if (l != null && r != null && !l.equals(r)) {
            // The arguments are reversed, so the later release date sorts first; a product without
            // a date goes after one with a date.
            return r.compareTo(l);
        } else if (l != null && r == null) {
            return -1;
        } else if (l == null && r != null) {
            return 1;
        }
        if (lhs.getId() != rhs.getId()) {
            // The higher id comes first, e.g. 42 before 7.
            return lhs.getId() > rhs.getId() ? -1 : 1;
        }
        // Last resort, which matters mainly for id -1 products; a missing directory counts as
        // empty and sorts first.
        String ld = lhs.getIssueDirectory() == null ? "" : lhs.getIssueDirectory();
        String rd = rhs.getIssueDirectory() == null ? "" : rhs.getIssueDirectory();
        return ld.compareTo(rd);
    }
}
