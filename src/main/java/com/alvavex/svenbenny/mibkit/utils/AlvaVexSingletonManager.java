/*
 * Process-wide store for the reader's html blocks. It holds a map from "<blockId>-<position>" to
 * the last loaded URL, the list of block ids that have such an entry, a list of positions and a
 * current position. AlvavexWebViewClient fills the map and the id list, and clearAll empties
 * everything.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Remembers, for the html blocks of the open issue, the last page each one showed (key
 * "<blockId>-<verticalPosition>") and the verticals / blocks that hold such pages.
 */
public class AlvaVexSingletonManager {
    private static AlvaVexSingletonManager sInstance;
    private final HashMap<String, String> mUrlList = new HashMap<>();
    private final List<String> mBlockIdList = new ArrayList<>();
    private final List<Integer> mBlockPositionList = new ArrayList<>();
    /**
     * -1 means no position is set, and clearAll puts it back to that value.
     */
    private int mPosition = -1;

    public static synchronized AlvaVexSingletonManager getInstance() {
        if (sInstance == null) sInstance = new AlvaVexSingletonManager();
        return sInstance;
    }

    public HashMap<String, String> getUrlList() { return mUrlList; }
    public List<String> getBlockIdList() { return mBlockIdList; }
    public List<Integer> getBlockPositionList() { return mBlockPositionList; }
    /**
     * Positions are appended without a duplicate check, unlike the id list that the web view
     * client fills.
     */
    public void addToBlockPositionList(int position) { mBlockPositionList.add(position); }
    public int getPosition() { return mPosition; }
    public void setPosition(int position) { mPosition = position; }

    public void clearAll() {
        mUrlList.clear();
        mBlockIdList.clear();
        mBlockPositionList.clear();
        mPosition = -1;
    }
}
