/*
 * One page of files for responses: each File becomes a FileDto, paired with a total page count
 * that the caller supplies.
 */
package com.talvino.media_archive.dto;

import com.talvino.media_archive.model.File;

import java.util.List;
import java.util.stream.Collectors;

public class FileListDto {

    private final List<FileDto> files;
    private final int totalPages;

    public FileListDto(List<File> files, int totalPages) {
        // Keeps the order of the given list, and an empty list gives an empty page.
        this.files = files.stream().map(FileDto::new).collect(Collectors.toList());
        this.totalPages = totalPages;
    }

    public List<FileDto> getFiles() {
        return files;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
