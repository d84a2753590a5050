/*
 * Delegates to View.generateViewId for view ids unique in the process, and to UUID for random
 * string ids.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.view.View;

import java.util.UUID;

/**
 * Ids for views built at run time and for blocks the MIB leaves without an id.
 */
public class ViewIdGenerator {
    public static int generateViewId() {
        return View.generateViewId();
    }

    public static String randomIdGenerator() {
        return UUID.randomUUID().toString();
    }
}
