package ru.cynelin.agent.utils.commandline;

/**
 * A command that could not be run, or that ended with a non-zero exit code.
 */
public class CommandLineException extends Exception {

    public CommandLineException(String message, int exitCode) {
        super(message);
    }

    public CommandLineException(Throwable cause) {
        super(cause);
    }
}
