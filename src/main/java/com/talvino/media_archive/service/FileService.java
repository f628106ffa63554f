/*
 * Spring service that saves and deletes File documents through the repository, and holds the files
 * folder read from the filesFolder property.
 */
package com.talvino.media_archive.service;

import com.talvino.media_archive.model.File;
import com.talvino.media_archive.repository.FileRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FileService {

    private final String folder;

    @Autowired
    private FileRepository fileRepository;

    /**
     * The folder is set through the constructor, while the repository is field-injected after
     * construction.
     */
    public FileService(@Value("${filesFolder}") String filesFolder) {
        this.folder = filesFolder;
    }

    public void saveFile(File file) {
        fileRepository.save(file);
    }

    public void deleteFile(File file) {
        fileRepository.delete(file);
    }


}
