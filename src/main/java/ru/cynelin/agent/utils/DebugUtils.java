/*
 * Reports debug and develop modes by whether an entry named debug or develop exists in the working
 * directory.
 */
package ru.cynelin.agent.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DebugUtils {

    static final Path DEBUG_FLAG = Paths.get("debug");
    static final Path DEVELOP_FLAG = Paths.get("develop");

    public static boolean hasDebugFlag() {
        return Files.exists(DEBUG_FLAG);
    }

    public static boolean isDevelopMode() {
        return Files.exists(DEVELOP_FLAG);
    }

}
