/*
 * Starts the Spring Boot application, which scans this package and those below it for services and
 * configuration.
 */
package com.talvino.media_archive;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MediaArchiveApplication {

    public static void main(String[] args) {
        SpringApplication.run(MediaArchiveApplication.class, args);
    }
}
