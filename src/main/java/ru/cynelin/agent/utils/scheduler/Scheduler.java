package ru.cynelin.agent.utils.scheduler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.utils.Pattern;
import ru.cynelin.agent.utils.commandline.CommandLineException;
import ru.cynelin.agent.utils.commandline.CommandLineUtils;
import ru.cynelin.agent.utils.scheduler.objects.Task;

/**
 * Wrapper class to create Windows scheduled task.
 *
 * Can create, delete and check scheduled task.
 */
public enum Scheduler {
    INSTANCE;

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Task name and XML path are placed inside double quotes, so a name containing a quote breaks
     * the command line.
     */
    private static final String SCHTASKS_CREATE = "SCHTASKS /Create /TN \"%s\" /XML \"%s\"";

    private static final String SCHTASKS_DELETE = "SCHTASKS /Delete /TN \"%s\" /F";

    /**
     * Query output is not read; only whether the command throws is used as the answer.
     */
    private static final String SCHTASKS_CHECK = "SCHTASKS /Query /TN \"%s\" /FO LIST /V";

    public static final String SCHEDULED_TASK_XML = "ScheduledTask.xml";

    private Marshaller marshaller;

    /**
     * Marshaller failures are only logged, leaving the field null; later marshal calls then fail
     * and are logged instead of throwing.
     */
    Scheduler() {
        try {
            final JAXBContext context = JAXBContext.newInstance(Task.class);
            this.marshaller = context.createMarshaller();
            this.marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // Marshaller encodes in UTF-16; marshal decodes the bytes with the same charset, so
            // the two settings must change together.
            this.marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_16.name());
        } catch (final Exception e) {
            LOG.error("Can't create marshaller", e);
        }
    }

    /**
     * Creates scheduled task and registers it in system.
     *
     * @param taskName name of the scheduled task.
     * @param application is executable process.
     * @param startTime is local date time when task may start.
     */
    public void createTask(final String taskName, final Path application, final LocalDateTime startTime) {
        // One fixed file name in the temp directory is shared by every call, so concurrent
        // createTask calls overwrite each other's XML.
        final Path taskXml = Paths.get(System.getProperty("java.io.tmpdir"), SCHEDULED_TASK_XML);
        try {
            // Removes a leftover file from an earlier run before writing a new one.
            FileUtils.deleteQuietly(taskXml.toFile());

            // The command is stored as an absolute normalized path, so a relative application path
            // resolves against the current working directory.
            final Task task = new Task(startTime, application.toAbsolutePath().normalize().toString());
            marshal(task, taskXml);

            // Any failure here is logged as a warning and not rethrown; callers cannot tell
            // whether the task was created.
            CommandLineUtils.execCommand(String.format(SCHTASKS_CREATE, taskName, taskXml.toAbsolutePath().normalize()));
        } catch (final Exception e) {
            LOG.warn("Can't create scheduled task «{}» on «{}» at «{}». Exception is «{}»",
                    taskName, application.toAbsolutePath().normalize(), startTime.format(Pattern.DDMMYYYY_HHmmss_dots_colon.formatter()), e.getMessage());
        } finally {
            // The XML is only needed while SCHTASKS reads it, so it is removed whether or not
            // creation succeeded.
            FileUtils.deleteQuietly(taskXml.toFile());
        }
    }

    /***
     * Deletes existing scheduled task from system.
     *
     * @param taskName is unique scheduled task name to be deleted.
     */
    public void deleteTask(final String taskName) {
        try {
            CommandLineUtils.execCommand(String.format(SCHTASKS_DELETE, taskName));
        } catch (final CommandLineException e) {
            LOG.warn("Can't delete scheduled task «{}». Exception is «{}»", taskName, e.getMessage());
        }
    }

    /**
     * Checks is a scheduled task exists by name in system.
     *
     * @param taskName is unique scheduled task name to be checked.
     * @return true if task is exists, false otherwise.
     */
    public boolean existsTask(final String taskName) {
        try {
            // A non-zero exit is expected to surface as CommandLineException, which is read as
            // "task absent".
            CommandLineUtils.execCommand(String.format(SCHTASKS_CHECK, taskName));
            return true;
        } catch (final CommandLineException e) {
            return false;
        }
    }

    /**
     * Errors are logged and swallowed, so createTask still runs SCHTASKS even when no file was
     * written.
     */
    private void marshal(final Task task, final Path dest) {
        try (final ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            marshaller.marshal(task, stream);
            // Decoded with the same charset the marshaller was set to, giving the original XML
            // text.
            final String xml = stream.toString(StandardCharsets.UTF_16.name());
            // Written as UTF-8 while the XML declaration produced by the marshaller names UTF-16.
            FileUtils.writeStringToFile(dest.toFile(), xml, StandardCharsets.UTF_8, false);
            LOG.debug("File «{}» has created with content:\n{}", dest.toAbsolutePath().normalize(), xml);
        } catch (final Exception e) {
            LOG.warn("Can't marshal «{}» into «{}»", task.toString(), dest.toAbsolutePath().normalize());
        }
    }
}
