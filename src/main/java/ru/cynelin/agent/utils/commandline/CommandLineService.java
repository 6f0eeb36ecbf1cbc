/*
 * Spring service that fills in defaults for the CommandLine overloads and hands every call to
 * CommandLineUtils.execCommand. The defaults are no working directory, a no-op line consumer, no
 * extra environment, and a 60-second timeout where none is given.
 */
package ru.cynelin.agent.utils.commandline;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;

@Service
public class CommandLineService implements CommandLine {

    @Override
    public List<String> execCommand(String commandLine) throws CommandLineException {
        // Goes through the (String, Path, long) overload, so the default here is 60 000 ms,
        // whereas CommandLineUtils.execCommand(String) waits without limit.
        return execCommand(commandLine, null, 60 * 1000);
    }

    public List<String> execCommand(String commandLine, long timeout) throws CommandLineException {
        // The empty consumer only drops the live per-line callback; every line is still collected
        // into the returned list.
        return execCommand(commandLine, timeout, s -> {
        });
    }

    @Override
    public List<String> execCommand(String commandString, long timeout, Consumer<String> stringConsumer) throws CommandLineException {
        return execCommand(commandString, null, timeout, stringConsumer, null);
    }

    @Override
    public List<String> execCommand(String commandString, Path dir, long timeout, Consumer<String> console, Map<String, String> environment) throws CommandLineException {
        return CommandLineUtils.execCommand(commandString, dir, timeout, console, environment);
    }

    public List<String> execCommand(String commandLine, Path dir) throws CommandLineException {
        return execCommand(commandLine, dir, 60 * 1000);
    }

    public List<String> execCommand(String commandLine, Path dir, long timeout) throws CommandLineException {
        return execCommand(commandLine, dir, timeout, s -> {
        });
    }

    @Override
    public List<String> execCommand(String commandString, Path dir, long timeout, Consumer<String> stringConsumer) throws CommandLineException {
        // A null environment leaves the child with the inherited variables of this process, since
        // ProcessBuilder starts from a copy of them.
        return CommandLineUtils.execCommand(commandString, dir, timeout, stringConsumer, null);
    }

}
