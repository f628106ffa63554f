/*
 * Response form of a FolderList, mapping Drive folder ids to names and carrying the token of the
 * next page.
 */
package com.talvino.media_archive.dto;

import com.talvino.media_archive.model.FolderList;

import java.util.Map;

public class FolderListDto {

    private final Map<String, String> folders;
    private final String nextPageToken;

    public FolderListDto(FolderList folderList) {
        // The map is shared with the FolderList, not copied.
        this.folders = folderList.getFolders();
        this.nextPageToken = folderList.getNextPageToken();
    }

    public Map<String, String> getFolders() {
        return folders;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}
