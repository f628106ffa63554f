/*
 * Each record names the Drive item, the account it belongs to, the kind of change and a creation
 * time. The id is a random UUID assigned when the object is built, so it is set before the first
 * save and differs for each new record.
 */
package com.talvino.media_archive.model;

import java.time.Instant;
import java.util.UUID;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A change of a Drive item that Google notified, applied by '/update'
 */
@Document
public class UpdateRecord {

    @Id
    private UUID id = UUID.randomUUID();
    /**
     * Drive id of the changed item; the test looks records up by this id together with type.
     */
    private String fileId;
    private Account account;
    /**
     * Kind of change, such as "children" or "properties" in the test, which expects at most one
     * record per item and kind.
     */
    private String type;
    /**
     * Not filled in by this class; it stays null until a caller sets it.
     */
    private Instant creationDate;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Instant getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Instant creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public String toString() {
        // The account is left out of the text.
        return "UpdateRecord{id=" + id + ", fileId='" + fileId + "', type='" + type + "', creationDate=" + creationDate + '}';
    }
}
