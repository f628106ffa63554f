/*
 * Mongo repository for UpdateRecord documents keyed by UUID, looked up either by the owning
 * account's email or by file id together with change type.
 */
package com.talvino.media_archive.repository;

import com.talvino.media_archive.model.UpdateRecord;

import java.util.List;
import java.util.UUID;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface UpdateRecordRepository extends MongoRepository<UpdateRecord, UUID> {
    @Query("{ 'account.emailAddress' : ?0 }")
    List<UpdateRecord> findByAccount(String emailAddress);

    /**
     * Used to check whether a record for this file and change type already exists.
     */
    @Query("{ 'fileId' : ?0, 'type' : ?1 }")
    List<UpdateRecord> findByFileIdAndType(String fileId, String type);
}
