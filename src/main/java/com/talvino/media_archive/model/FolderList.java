package com.talvino.media_archive.model;

import java.util.Map;

/**
 * One page of Google Drive folders: id to name, and the token of the next page
 */
public class FolderList {

    /**
     * GoogleService fills this with a LinkedHashMap, so iteration follows Drive's order.
     */
    private Map<String, String> folders;
    private String nextPageToken;

    public Map<String, String> getFolders() {
        return folders;
    }

    public void setFolders(Map<String, String> folders) {
        this.folders = folders;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }
}
