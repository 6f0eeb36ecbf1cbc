/*
 * Runs a command line as a child process and collects its merged stdout and stderr as lines. On
 * Windows the command is prefixed with cmd /C and its output is decoded as CP866; elsewhere output
 * is decoded as UTF-8. A shared pool runs one task that starts the process and waits for it, and a
 * second task that drains its output. The caller waits on the first task with an optional timeout.
 * A non-zero exit code or any other failure surfaces as CommandLineException.
 */
package ru.cynelin.agent.utils.commandline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.utils.time.StopTimer;

public class CommandLineUtils {

    private static final Logger log = LoggerFactory.getLogger(CommandLineUtils.class);


    private static final Charset CP866 = Charset.forName("CP866");
    private static final Charset CONSOLE_CHARSET = SystemUtils.IS_OS_WINDOWS ? CP866 : StandardCharsets.UTF_8;
    /**
     * Shared by all calls, and each command occupies two threads: the waiter and the reader. With
     * a SynchronousQueue nothing is queued, so a submit that finds all 10 threads busy is
     * rejected. Threads above the single core thread end after 30 idle seconds.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(1, 10, 30, TimeUnit.SECONDS, new SynchronousQueue<>());
    /**
     * The alternatives are a run with no whitespace or quote, a double-quoted span captured in
     * group 1, or a single-quoted span captured in group 2.
     */
    private static final Pattern COMMAND_LINE_PATTERN = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");


    public static List<String> execCommand(String commandLine) throws CommandLineException {
        return execCommand(commandLine, CommandLine.INFINITY);
    }

    public static List<String> execCommand(String commandLine, long timeout) throws CommandLineException {
        return execCommand(commandLine, null, timeout, s -> {
        }, null);
    }

    public static List<String> execCommand(String commandString, Path dir, long timeout, Consumer<String> console, Map<String, String> environment) throws CommandLineException {
        final StopTimer timer = new StopTimer();
        // On Windows, cmd /C interprets the rest of the line, so shell built-ins and syntax are
        // available there. Elsewhere the split words are started directly, with no shell.
        final String cmdLine = (SystemUtils.IS_OS_WINDOWS ? "cmd /C " : "") + commandString;
        log.debug("call execCommand({}){}", cmdLine, dir != null ? " in " + dir : "");

        // Uses a thread-safe list because the reader thread appends to it while the caller may
        // return or log it, for example after a timeout.
        final List<String> lines = new CopyOnWriteArrayList<>();
        int exitCode = 0;
        try {
            // Set only on a non-zero exit, holding the whole trimmed output for the exception
            // message.
            AtomicReference<String> errorMessage = new AtomicReference<>();
            Future<Integer> task = EXECUTOR.submit(() -> {
                final StringBuilder sb = new StringBuilder();
                // Merging stderr into stdout lets a single reader capture both streams in arrival
                // order.
                ProcessBuilder pb = new ProcessBuilder(splitCommandLine(cmdLine)).redirectErrorStream(true);
                if (dir != null) {
                    pb.directory(dir.toFile());
                }
                if (environment != null) {
                    // Entries are added over the inherited environment and replace variables of
                    // the same name.
                    pb.environment().putAll(environment);
                }
                final Process process = pb.start();
                try {
                    // The output is read on a separate thread so waitFor is not stalled by a filled
                    // pipe.
                    Future<?> reader = EXECUTOR.submit(() -> {
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), CONSOLE_CHARSET))) {
                            String s;
                            while ((s = br.readLine()) != null) {
                                console.accept(s);
                                lines.add(s);
                                sb.append(s).append('\n');
                            }
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                        }
                    });
                    int result = process.waitFor();
                    // Waits for the reader to drain the stream, so lines and sb hold the complete
                    // output before the exit code is returned.
                    reader.get();
                    if (result != 0) {
                        errorMessage.set(sb.toString().trim());
                    }
                    return result;
                } finally {
                    // A rejected reader or a cancelled wait leaves the child running; it is ended here.
                    if (process.isAlive()) {
                        process.destroy();
                    }
                }
            });
            // On timeout task.get throws TimeoutException, which is wrapped below; the wait is
            // cancelled, which destroys the child process.
            try {
                // For example, a timeout of 5000 makes get throw TimeoutException after five
                // seconds, while 0 waits until the process ends.
                exitCode = (timeout > CommandLine.INFINITY) ? task.get(timeout, TimeUnit.MILLISECONDS) : task.get();
            } finally {
                // Runs on every path. After normal completion cancel has no effect; otherwise it
                // interrupts the waiting task.
                task.cancel(true);
            }
            // For example, exit code 2 produces "Process "<cmdLine>" has executed with code 2.
            // Result: <trimmed output>" and carries the code.
            if (exitCode != 0)
                throw new CommandLineException("Process \"" + cmdLine + "\" has executed with code " + exitCode + ". Result: " + errorMessage.get(), exitCode);
            return lines;
        } catch (CommandLineException e) {
            // Rethrown unchanged so the generic handler below does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            log.error("Error processing executable", e);
            // Timeout, interruption, pool rejection and process start failures all arrive here.
            // Failures inside the task arrive wrapped in ExecutionException.
            throw new CommandLineException(e);
        } finally {
            // Logged on every path. When no exit code was obtained, such as after a timeout or an
            // exception, the logged code is still 0.
            log.debug("execCommand exit code: {}, result:[\n{}], duration: {}", exitCode, String.join("\n", lines), timer.getElapsedTimeAsString());
        }
    }

    /**
     * Example: a "b c" 'd e' gives [a, "b c", d e] on Windows and [a, b c, d e] elsewhere.
     */
    private static List<String> splitCommandLine(String commandLine) {
        List<String> result = new ArrayList<>();
        Matcher matcher = COMMAND_LINE_PATTERN.matcher(commandLine);
        // Whitespace between matches is skipped, and an unmatched quote matches no alternative and
        // is dropped. Adjacent pieces are not joined: ab"c d" gives [ab, c d] off Windows.
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                // Add double-quoted string, keeping the quotes for cmd on Windows only
                result.add(SystemUtils.IS_OS_WINDOWS ? '"' + matcher.group(1) + '"' : matcher.group(1));
            } else if (matcher.group(2) != null) {
                // Add single-quoted string without the quotes
                result.add(matcher.group(2));
            } else {
                // Add unquoted word
                result.add(matcher.group());
            }
        }
        return result;
    }

}
