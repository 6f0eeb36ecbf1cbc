/*
 * Packs the contents of a directory into a gzip-compressed tar file. tarGzipPath writes into a
 * ".tmp" sibling of the target and passes the open stream to archivePath, which requires a
 * directory and starts recursArchive. recursArchive walks the tree and adds one entry per regular
 * file, built by createArchiveEntry, then copies that file's bytes. Directories get no entries of
 * their own, so an empty directory leaves no trace. The ".tmp" file takes the target name only
 * after the stream is closed.
 */
package ru.cynelin.agent.server.data_transfer.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveHelper {
    private static final Logger log = LoggerFactory.getLogger(ArchiveHelper.class);

    public static void tarGzipPath(final String sourcePath, final String targetPath) throws Exception {
        File targetArchiveFile = new File(targetPath + ".tmp");
        log.info("tarGzipPath {}", targetArchiveFile.getAbsolutePath());

        // A stale ".tmp" from an earlier run is renamed aside to ".tmp.1", ".tmp.2" and so on, so
        // the new archive starts from an empty file.
        if (targetArchiveFile.exists()) FileHelper.renameOldFile(targetArchiveFile);
        targetArchiveFile.createNewFile();

        // Closing writes the tar trailer and gzip footer, also when archiving fails; renaming
        // before this would publish a truncated archive.
        try (TarArchiveOutputStream archiveOutputStream = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(new FileOutputStream(targetArchiveFile)), "UTF-8")) {

            //support longer files (longer than 100 chars)
            archiveOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
            archiveOutputStream.setAddPaxHeadersForNonAsciiNames(true);

            archivePath(sourcePath, archiveOutputStream);
        }

        log.info("Rename {} to {}", targetArchiveFile.getName(), targetPath);
        // A failed rename leaves only the ".tmp" file behind and is reported.
        if (!targetArchiveFile.renameTo(new File(targetPath))) {
            throw new IOException("Can't rename " + targetArchiveFile.getAbsolutePath() + " to " + targetPath);
        }
    }

    /**
     * path is relative to startPath and starts as "". Each level prepends File.separator, so on
     * Windows file a.txt in subfolder logs is read from startPath + separator + "\logs\a.txt" and
     * gets that relative path as its entry name.
     */
    private static void recursArchive(String startPath, String path, ArchiveOutputStream archiver) throws Exception {
        File file = new File(startPath + File.separator + path);

        if (file.isDirectory()) {
            // File.list returns null when the directory can't be read, and that case is treated as
            // an empty directory.
            for (String name: Optional.ofNullable(file.list()).orElse(new String[0])) {
                name = File.separator + name;
                recursArchive(startPath, path + name, archiver);
            }
        } else {
            if (!file.exists()) throw new IOException("Source is not a directory " + file.getAbsolutePath());

            // The header, with the size taken from file.length() at this moment, is written before
            // any data bytes.
            archiver.putArchiveEntry(createArchiveEntry(path, file));

            try (FileInputStream fis = new FileInputStream(file)) {
                byte buffer[] = new byte[1024];
                int read;
                while ((read = fis.read(buffer)) > 0) {
                    archiver.write(buffer, 0, read);
                    archiver.flush();
                }

                // The entry is closed only after a full copy; an exception while copying
                // propagates out of the whole archive run.
                archiver.closeArchiveEntry();
            }
        }

    }

    private static void archivePath(final String sourcePath, ArchiveOutputStream archiveOutputStream) throws Exception {

        File arcSourceFolder = new File(sourcePath);
        if(arcSourceFolder.isDirectory()) {
            recursArchive(sourcePath, "", archiveOutputStream);
        } else throw new IOException("Source is not a directory - " + arcSourceFolder.getAbsolutePath());
    }

    /**
     * Names the entry by the relative path and uses the file's current length as its size. A
     * failure is logged with the file path and rethrown.
     */
    private static ArchiveEntry createArchiveEntry(final String path, final File file) {
        try {
            TarArchiveEntry tar = new TarArchiveEntry(path);
            // owner execute bit
            if (Files.isExecutable(file.toPath())) tar.setMode(tar.getMode() | 0x40);

            tar.setSize(file.length());
            return tar;
        } catch (Exception e) {
            log.error("Error on archive entry {}", file.getAbsolutePath());
            throw e;
        }
    }
}
