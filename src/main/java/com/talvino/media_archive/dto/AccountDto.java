/*
 * Read-only copy of an account's email address, name, archive folder id and upload folder id. Each
 * value is taken once from an Account when the object is built, and the database id is left out.
 */
package com.talvino.media_archive.dto;

import com.talvino.media_archive.model.Account;

public class AccountDto {

    private final String emailAddress;
    private final String name;
    private final String directory;
    private final String uploadFolder;

    /**
     * Each field is read once here, so later changes to the Account do not show in this object.
     */
    public AccountDto(Account account) {
        this.emailAddress = account.getEmailAddress();
        this.name = account.getName();
        this.directory = account.getDirectory();
        this.uploadFolder = account.getUploadFolder();
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getName() {
        return name;
    }

    public String getDirectory() {
        return directory;
    }

    public String getUploadFolder() {
        return uploadFolder;
    }
}
