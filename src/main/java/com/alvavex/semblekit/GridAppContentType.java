/*
 * Lists what a grid page can stand for; there is one value so far.
 */
package com.alvavex.semblekit;

/**
 * What a grid page stands for in the library.
 */
public enum GridAppContentType {
    SINGLE_ISSUE_IN_GRID
}
