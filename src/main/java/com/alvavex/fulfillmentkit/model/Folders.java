/*
 * One recursive type serves both the top-level answer and each folder node.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.List;

/** A library folder with its issues and sub folders; the server's answer lists the top-level ones in folders. */
public class Folders {
    public long id;
    public String name;
    public List<Long> issue_ids;
    public List<Folders> sub_folders;
    /**
     * This list is filled on the outer answer, while sub_folders is filled on the nodes beneath
     * it.
     */
    public List<Folders> folders;
}
