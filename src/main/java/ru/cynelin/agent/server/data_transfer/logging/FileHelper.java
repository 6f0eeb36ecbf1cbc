/*
 * Moves a file aside by renaming it to the first unused name made by appending ".1", ".2" and so
 * on.
 */
package ru.cynelin.agent.server.data_transfer.logging;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHelper {
    private static final Logger LOG = LoggerFactory.getLogger(FileHelper.class);

    public static void renameOldFile(final File file) {
        int addon = 1;
        File newFile = new File(file.getAbsolutePath() + "." + addon);
        while (newFile.exists()) newFile = new File(file.getAbsolutePath() + "." + ++addon);

        LOG.debug("Rename old file to: {}", newFile.getAbsolutePath());
        file.renameTo(newFile);

        System.gc();
    }
}
