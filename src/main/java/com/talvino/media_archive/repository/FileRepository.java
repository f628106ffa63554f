/*
 * Mongo repository for File documents, queried mostly by the owning account's embedded email
 * address. The listing and counting queries come in pairs that share a filter, so a caller can
 * fetch one page and also work out the page total.
 */
package com.talvino.media_archive.repository;

import com.talvino.media_archive.model.File;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface FileRepository extends MongoRepository<File, String> {

    @Query("{ 'account.emailAddress' : ?0 }")
    List<File> findByAccount(String emailAddress);

    Optional<File> findByPreview(String preview);

    /**
     * Under MongoDB's usual query rules, matching 'parents' against one value also matches
     * documents whose parents field is an array that contains it.
     */
    @Query("{ 'account.emailAddress' : ?0, 'parents' : ?1 }")
    List<File> findByAccountAndParents(String emailAddress, String parent, Pageable pageable);

    @Query(value = "{ 'account.emailAddress' : ?0, 'parents' : ?1 }", count = true)
    int countByAccountAndParent(String emailAddress, String parent);

    /**
     * The second argument is used as a case-insensitive regular expression, so any literal text a
     * caller passes must already be escaped.
     */
    @Query("{ 'account.emailAddress' : ?0, 'name' : { $regex: ?1, $options: 'i' } }")
    List<File> findByName(String emailAddress, String regexp);

    @Query(value = "{ 'account.emailAddress' : ?0, 'name' : { $regex: ?1, $options: 'i' } }", count = true)
    int countByName(String emailAddress, String regexp);
}
