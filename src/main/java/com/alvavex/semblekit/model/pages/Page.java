/*
 * Mirrors one page.json as Gson-filled private fields.
 */
package com.alvavex.semblekit.model.pages;

import com.alvavex.semblekit.model.blocks.Block;

import java.util.List;

/**
 * page.json of a grid page: its title, whether it shows a link back, and its blocks.
 */
public class Page {
    private String id;
    private String title;
    private boolean hasBackLink;
    /**
     * Each element is read as a Block; with BlockDeserializer in use, video entries come back as
     * VideoBlock.
     */
    private List<Block> blocks;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasBackLink() {
        return hasBackLink;
    }

    public List<Block> getBlocks() {
        return blocks;
    }
}
