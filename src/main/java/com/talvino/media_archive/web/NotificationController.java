/*
 * Webhook endpoints that turn change notifications, described in x-goog-* headers, into
 * UpdateRecord documents that the update endpoint processes later. Each record is keyed by the
 * file id taken from the resource URI and a change type. It carries the owning account only when
 * that file is in the local store. Every path that completes returns 200, whether or not a record
 * was written.
 */
package com.talvino.media_archive.web;

import com.talvino.media_archive.model.File;
import com.talvino.media_archive.model.UpdateRecord;
import com.talvino.media_archive.repository.FileRepository;
import com.talvino.media_archive.repository.UpdateRecordRepository;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Receive notifications from google when any changes to files are made
 */
@RestController
@RequestMapping("/notification")
public class NotificationController {

    private static final Logger LOG = LoggerFactory.getLogger(NotificationController.class);

    @Autowired
    private FileRepository fileRepository;
    @Autowired
    private UpdateRecordRepository updateRecordRepository;

    @PostMapping
    public ResponseEntity<String> notification(HttpServletRequest request) {
        String state = request.getHeader("x-goog-resource-state");
        String changed = request.getHeader("x-goog-changed");
        LOG.info("State value: {}", state);
        // Accepted cases are trash, untrash, and update with children changed. Because && binds
        // tighter than ||, the changed header is only read for update.
        if (state != null && (state.equals("trash") || state.equals("update") && changed.equals("children") || state.equals("untrash"))) {

            String uri = request.getHeader("x-goog-resource-uri");
            // The id is the last path segment of the resource URI, up to the '?'. For example, a
            // URI ending '/files/F1?v=2' gives 'F1'.
            String id = uri.substring(uri.lastIndexOf("/") + 1, uri.indexOf("?"));
            // For an update the type is the changed value, 'children'; otherwise it is the state
            // itself, 'trash' or 'untrash'.
            String type = state.equals("update") ? changed : state;
            List<UpdateRecord> updateRecordList = updateRecordRepository.findByFileIdAndType(id, type);
            // Because of this check, a repeated notification keeps the first record's creation
            // date.
            if (!updateRecordList.isEmpty()) {                                                                  //this record already exists
                return new ResponseEntity<>(HttpStatus.OK);
            }
            UpdateRecord updateRecord = new UpdateRecord();
            saveRecord(updateRecord, id, type);
            LOG.info("Update record: {}", updateRecord);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }


    @PostMapping("/video")
    public ResponseEntity<String> video(HttpServletRequest request) {
        String state = request.getHeader("x-goog-resource-state");
        String changed = request.getHeader("x-goog-changed");
        LOG.info("State value: {}", state);
        // Only property updates are handled here. Unlike the first endpoint, an existing record is
        // reused, so a repeated notification refreshes its creation date instead of being dropped.
        if (state != null && state.equals("update") && changed.equals("properties")) {
            String id = getId(request);                                                         //changed video properties
            List<UpdateRecord> updateRecordList = updateRecordRepository.findByFileIdAndType(id, changed);
            UpdateRecord updateRecord = updateRecordList.isEmpty() ? new UpdateRecord() : updateRecordList.get(0);
            saveRecord(updateRecord, id, changed);
            LOG.info("Update record: {}", updateRecord);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }

    private String getId(HttpServletRequest request) {
        String uri = request.getHeader("x-goog-resource-uri");
        return uri.substring(uri.lastIndexOf("/") + 1, uri.indexOf("?"));
    }

    private void saveRecord(UpdateRecord updateRecord, String id, String type) {
        updateRecord.setFileId(id);
        // If the file is not in the store, the record gets a null account, and the update
        // endpoint's email query will not pick it up.
        File file = fileRepository.findById(id).orElse(null);
        updateRecord.setAccount(file == null ? null : file.getAccount());
        updateRecord.setType(type);
        // The creation date is set ten minutes back; the update endpoint passes this value to
        // checkUpdate.
        updateRecord.setCreationDate(Instant.now().minus(10, ChronoUnit.MINUTES));
        updateRecordRepository.save(updateRecord);
    }
}
