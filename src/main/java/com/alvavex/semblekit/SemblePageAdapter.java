/*
 * Lets a list fetch the PageInfo of a page by its index.
 */
package com.alvavex.semblekit;

import com.alvavex.semblekit.model.blocks.PageInfo;

/**
 * Source of the grid pages shown in a list, by position.
 */
public interface SemblePageAdapter {
    PageInfo getPageItem(int position);
}
