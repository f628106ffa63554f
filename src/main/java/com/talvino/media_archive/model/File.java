/*
 * Besides its Drive id and name, each record holds the ids of its Drive parents, an embedded copy
 * of the owning account, the URL of its stored thumbnail and free-form tags. Tags can be merged
 * with addTags or replaced with setTags.
 */
package com.talvino.media_archive.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A file or folder of the archive; id is its Google Drive id
 */
@Document
public class File {

    @Id
    private String id;
    private String name;
    private String mimeType;
    /**
     * Drive ids of the folders that contain this item; moving a file replaces the whole list.
     */
    private List<String> parents;
    /**
     * Embedded in the document rather than referenced, so ownership checks compare its email
     * address.
     */
    private Account account;
    /**
     * Built from the server domain, the thumbnail hash and the Drive id; null when the item never
     * had a thumbnail.
     */
    private String preview;
    /**
     * Starts empty so that addTags works on a new record; setTags must be given a non-null map for
     * addTags to keep working.
     */
    private Map<String, Object> tags = new HashMap<>();

    /**
     * Merges the given tags: keys already present get the new value and the others stay. For
     * example, {kind: cat} plus {year: 2020} gives {kind: cat, year: 2020}.
     */
    public void addTags(Map<String, Object> tags) {
        this.tags.putAll(tags);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public Map<String, Object> getTags() {
        return tags;
    }

    public void setTags(Map<String, Object> tags) {
        this.tags = tags;
    }
}
