/*
 * Extracts ZIP archives into a directory and hashes files with MD5. Entries are streamed one by
 * one, any path leaving the output directory stops extraction, and chosen inner archives are
 * unpacked in place one level deep, then deleted.
 */
package ru.cynelin.agent.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

public class ZipUtils {

    /**
     * Returns false when the archive could not be extracted in full.
     */
    public static boolean unZip(Path archive, Path output, String... filesToUnzip) {
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(archive.toFile()))) {

            for (ZipEntry ze; (ze = zipIn.getNextEntry()) != null; ) {
                Path resolvedPath = output.resolve(ze.getName()).normalize();
                if (!resolvedPath.startsWith(output)) {
                    throw new RuntimeException("Entry with an illegal path: " + ze.getName());
                }
                if (ze.isDirectory()) {
                    Files.createDirectories(resolvedPath);
                } else {
                    Files.createDirectories(resolvedPath.getParent());
                    // Copies only the current entry's bytes, as the stream stops at the entry
                    // boundary, overwriting any existing file.
                    Files.copy(zipIn, resolvedPath, StandardCopyOption.REPLACE_EXISTING);
                    if (ArrayUtils.contains(filesToUnzip, ze.getName())) {
                        if (!ZipUtils.unZip(resolvedPath, output)) {
                            return false;
                        }
                        FileUtils.deleteQuietly(resolvedPath.toFile());
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String calcMD5(Path path) {
        try {
            // Reads the whole file into memory and returns 32 lowercase hex digits, or null if it
            // cannot be read.
            return DigestUtils.md5Hex(Files.readAllBytes(path));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
