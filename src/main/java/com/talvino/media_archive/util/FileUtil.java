/*
 * Resolves a name to a java.io.File inside the given folder, without touching the disk.
 */
package com.talvino.media_archive.util;

import java.io.File;

public class FileUtil {

    public static File getFile(String name, String folder) {
        return new File(folder, name);
    }
}
