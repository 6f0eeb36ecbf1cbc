/*
 * Mirrors a directory tree into a target directory when passed to Files.walkFileTree. Each visited
 * path is relativized against the source and resolved against the target. Directories are created
 * before their contents and regular files are copied. A symbolic link is stored as a text file
 * named after the link plus ".symlink", holding the link's target path.
 */
package ru.cynelin.agent.server.data_transfer.logging;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupFileVisitor extends SimpleFileVisitor<Path> {
    private static final Logger log = LoggerFactory.getLogger(BackupFileVisitor.class);
    private final Path toPath;
    private final Path fromPath;

    public BackupFileVisitor(Path source, Path target) {
        toPath = target;
        fromPath = source;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        // The walk root relativizes to an empty path and so maps to the target itself.
        Path targetPath = toPath.resolve(fromPath.relativize(dir));
        if (!Files.exists(targetPath)) Files.createDirectory(targetPath);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if (attrs.isSymbolicLink()) backupSymFile(file.toAbsolutePath());
        else {
            Path targetPath = toPath.resolve(fromPath.relativize(file));

            log.info("Backup file {} to {}", file, targetPath);
            // Without copy options this fails if the target file already exists.
            Files.copy(file, targetPath);
        }
        return FileVisitResult.CONTINUE;
    }

    private void backupSymFile(Path file) throws IOException {
        Path targetPath = toPath.resolve(fromPath.relativize(file));

        Path linkValue = Files.readSymbolicLink(file);
        Path link = Paths.get(targetPath + ".symlink");

        // The link path is written with the platform default charset.
        Files.write(link, linkValue.toString().getBytes());
    }
}
