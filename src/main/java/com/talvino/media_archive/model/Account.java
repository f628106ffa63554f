/*
 * MongoDB document for one signed-in Google user, found by email address. directory holds the
 * Drive id of the folder chosen as the archive, and uploadFolder the Drive id of the folder that
 * files are moved into.
 */
package com.talvino.media_archive.model;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class Account {

    /**
     * Spring Data generates this id on the first save when it is null.
     */
    @Id
    private String id;
    private String emailAddress;
    private String name;
    private String directory;
    private String uploadFolder;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getUploadFolder() {
        return uploadFolder;
    }

    public void setUploadFolder(String uploadFolder) {
        this.uploadFolder = uploadFolder;
    }
}
