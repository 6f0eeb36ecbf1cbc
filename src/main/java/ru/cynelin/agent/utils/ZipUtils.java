package ru.cynelin.agent.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

public class ZipUtils {

    public static void unZip(Path archive, Path output, String... filesToUnzip) {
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
                    Files.copy(zipIn, resolvedPath);
                    if (ArrayUtils.contains(filesToUnzip, ze.getName())) {
                        ZipUtils.unZip(resolvedPath, output);
                        FileUtils.deleteQuietly(resolvedPath.toFile());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String calcMD5(Path path) {
        try {
            return DigestUtils.md5Hex(Files.readAllBytes(path));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
