/*
 * Mongo repository for Account documents keyed by a String id, with an Optional lookup by email
 * address.
 */
package com.talvino.media_archive.repository;

import com.talvino.media_archive.model.Account;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface AccountRepository extends MongoRepository<Account, String> {
    Optional<Account> findByEmailAddress(String emailAddress);
}
