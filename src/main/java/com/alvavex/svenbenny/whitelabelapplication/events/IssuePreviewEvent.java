/*
 * Has no constructor, so a sender creates it empty and then fills the public fields, which start
 * at null, 0 and false.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks the library to open the preview of mProduct; mPreviewCount 1 means not yet handled, mOnlyThisProduct limits the preview to that product.
 */
public class IssuePreviewEvent {
    public com.alvavex.svenbenny.whitelabelapplication.ProductInfo mProduct = null;
    public int mPreviewCount = 0;
    public boolean mOnlyThisProduct = false;
}
