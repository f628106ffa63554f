/*
 * Plain servlet that streams preview files from the configured folder, but only for URLs recorded
 * as the preview of some File. The path after the servlet mapping gives the name on disk, and the
 * full request URL must equal a stored preview value.
 */
package com.talvino.media_archive.servlet;

import com.talvino.media_archive.model.File;
import com.talvino.media_archive.repository.FileRepository;
import com.talvino.media_archive.util.FileUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileServlet extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(FileServlet.class);
    private final String folder;
    private final FileRepository fileRepository;

    public FileServlet(FileRepository fileRepository, String folder) {
        this.fileRepository = fileRepository;
        this.folder = folder;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String preview;
        String name;
        try {
            preview = request.getRequestURL().toString();
            // The 64 characters after the leading slash are taken as the file name. A shorter path
            // throws StringIndexOutOfBoundsException and is answered with 404, and any characters
            // after the 64th are ignored.
            name = request.getPathInfo().substring(1, 65);
        } catch (StringIndexOutOfBoundsException ex) {
            LOG.debug("request request.getPathInfo()=" + request.getPathInfo());
            response.sendError(404);
            return;
        }

        // The lookup uses the full request URL, so scheme, host and port must match the stored
        // value exactly.
        Optional<File> fileOptional = fileRepository.findByPreview(preview);
        if (fileOptional.isEmpty()) {
            LOG.debug("File not found in database");
            response.sendError(404);
            return;
        }
        java.io.File ioFile = FileUtil.getFile(name, this.folder);
        // Content-Length is set from the file's size on disk before the bytes are copied to the
        // response.
        response.setContentLength((int) ioFile.length());
        try (FileInputStream inputStream = new FileInputStream(ioFile)) {
            IOUtils.copy(inputStream, response.getOutputStream());
        }
    }
}
