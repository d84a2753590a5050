/*
 * Plain fields that Gson fills from the folders answer. SubFolders is Serializable so a folder
 * tree can be passed as a dialog argument.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import java.io.Serializable;
import java.util.List;

/**
 * A library folder: its issues and sub folders. The folders answer of the server is a Folders
 * whose {@link #folders} holds the top-level folders.
 */
public class Folders {
    public long id;
    public String name;
    public List<Long> issue_ids;
    public List<SubFolders> sub_folders;
    public List<Folders> folders;

    /**
     * Returns the field itself, which is null when the answer had no sub_folders.
     */
    public List<SubFolders> getSubFoldersData() { return sub_folders; }

    /** A folder inside a folder; handed to folder dialogs as a Serializable argument. */
    public static class SubFolders implements Serializable {
        public long id;
        public String name;
        public List<Long> issue_ids;
        /**
         * Folders nest to any depth; Gson fills List fields with ArrayList, which is Serializable,
         * so the whole tree can be serialized.
         */
        public List<SubFolders> sub_folders;
    }
}
