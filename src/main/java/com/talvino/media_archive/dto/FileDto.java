/*
 * Snapshot of a stored file for responses, holding its id, name, MIME type, preview URL and tags,
 * without its parents or owning account.
 */
package com.talvino.media_archive.dto;

import com.talvino.media_archive.model.File;

import java.util.Map;

public class FileDto {

    private final String id;
    private final String name;
    private final String mimeType;
    private final String preview;
    private final Map<String, Object> tags;

    public FileDto(File file) {
        this.id = file.getId();
        this.name = file.getName();
        this.mimeType = file.getMimeType();
        this.preview = file.getPreview();
        // This is the File's own map, not a copy, so a change made through either object shows in
        // both.
        this.tags = file.getTags();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPreview() {
        return preview;
    }

    public Map<String, Object> getTags() {
        return tags;
    }
}
