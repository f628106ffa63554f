/*
 * Computes SHA-256 digests of byte arrays as uppercase hexadecimal strings, using one shared
 * MessageDigest.
 */
package com.talvino.media_archive.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

public class HashCalculator {

    private static final MessageDigest messageDigest;

    static {
        try {
            messageDigest = MessageDigest.getInstance("SHA-256"); //потоконебезопасно
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized because all callers share the single static MessageDigest; digest() resets it
     * after each call.
     */
    public static synchronized String getSHA256String(byte[] data) {
        return DatatypeConverter.printHexBinary(messageDigest.digest(data));
    }
}
