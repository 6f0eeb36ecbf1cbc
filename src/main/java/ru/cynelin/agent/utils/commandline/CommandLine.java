/*
 * Declares overloads that run a command line and return its output as lines. They can take a
 * working directory, a timeout in milliseconds, a per-line consumer and extra environment
 * variables, and they report failure as CommandLineException.
 */
package ru.cynelin.agent.utils.commandline;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public interface CommandLine {
    /**
     * A timeout equal to this value means no limit. CommandLineUtils applies a limit only when
     * timeout > INFINITY, so a negative timeout also waits without end.
     */
    long INFINITY = 0L;

    List<String> execCommand(String commandLine) throws CommandLineException;

    List<String> execCommand(String commandLine, long timeout) throws CommandLineException;

    List<String> execCommand(String commandLine, long timeout, Consumer<String> stringConsumer) throws CommandLineException;

    List<String> execCommand(String commandString, Path dir, long timeout, Consumer<String> console, Map<String, String> environment) throws CommandLineException;

    List<String> execCommand(String commandLine, Path dir) throws CommandLineException;

    List<String> execCommand(String commandLine, Path dir, long timeout) throws CommandLineException;

    List<String> execCommand(String commandLine, Path dir, long timeout, Consumer<String> stringConsumer) throws CommandLineException;
}
