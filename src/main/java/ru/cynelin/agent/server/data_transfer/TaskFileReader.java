/*
 * Reads and deletes the files in the tasks directory that carry update tasks and their results. A
 * result file is found by scanning for names that start with the type's base name and '-' and
 * taking the highest task id; its content is then parsed from JSON into a TaskResult. A GUI result
 * file holds a plain text flag. Deletions never throw: a missing file is skipped, and a failure is
 * logged.
 */
package ru.cynelin.agent.server.data_transfer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.codec.Charsets;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.server.ServerMapper;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.settings.Constants;

public class TaskFileReader {

    private static final Logger LOG = LoggerFactory.getLogger(TaskFileReader.class);

    /**
     * True when the bare marker file for the update type exists, the one with no task id.
     */
    static boolean checkTaskToUpdate(UpdateType fileType) {
        return Files.exists(Constants.TASKS_PATH.resolve(fileType.getBaseName() + Constants.TASK_EXTENSION));
    }

    public static void deleteTaskFileWithId(FileType type, long taskId) {
        deleteFile(Constants.TASKS_PATH.resolve(type.getBaseName() + '-' + taskId + Constants.TASK_EXTENSION));
    }

    static void deleteTaskFile(FileType type) {
        deleteTaskFile(type, null);
    }

    /**
     * With a task, the id is appended after '-', in the same form TaskFileCreator uses; without a
     * task, the bare base name is used.
     */
    static void deleteTaskFile(FileType type, Task task) {
        String fileName = type.getBaseName();
        if (task != null) {
            fileName = fileName + "-" + task.getTaskId();
        }
        fileName = fileName + Constants.TASK_EXTENSION;
        deleteFile(Constants.TASKS_PATH.resolve(fileName));
    }

    static void deleteTaskFile(UpdateType type) {
        deleteFile(Constants.TASKS_PATH.resolve(type.getBaseName() + Constants.TASK_EXTENSION));
    }

    private static void deleteFile(Path file) {
        try {
            if (Files.deleteIfExists(file)) {
                LOG.info("Delete task file '{}' successful", file);
            }
        } catch (Exception e) {
            LOG.warn("Can't delete task file '{}'", file);
        }

    }

    /**
     * Returns null when the directory, any numbered file or the chosen file is absent, or when
     * reading the file fails.
     */
    static TaskResult readResult(FileType fileType) {

        Path taskResultPath = getTaskFilePath(fileType);
        if (taskResultPath == null) return null;

        boolean exists = Files.exists(taskResultPath);
        LOG.info("Try read task result data {}, result file {}exists", taskResultPath, exists ? "" : "not ");
        if (!exists) return null;

        try {
            String content = new String(Files.readAllBytes(taskResultPath), Charsets.UTF_8);
            LOG.info("Read result: {}", content);
            return ServerMapper.INSTANCE.createAnyData(content, TaskResult.class);
        } catch (IOException e) {
            LOG.error("Read task result error", e);
            return null;
        }
    }

    /**
     * Three outcomes: null when the file is missing or unreadable, true when its whole content
     * equals SUCCESS in any letter case, and false for anything else, including content with
     * surrounding whitespace.
     */
    static Boolean readGUIResult(FileType fileType) {
        Path taskResultPath = Constants.TASKS_PATH.resolve(fileType.getBaseName() + Constants.TASK_EXTENSION);
        boolean exists = Files.exists(taskResultPath);

        LOG.info("Try read task result data {}, result file {}exists", taskResultPath, exists ? "" : "not ");
        if (!exists) return null;

        try {
            String content = new String(Files.readAllBytes(taskResultPath), Charsets.UTF_8);
            LOG.info("Read result: {}", content);
            return StringUtils.equalsIgnoreCase("SUCCESS", content);

        } catch (IOException e) {
            LOG.error("Read task result error", e);
            return null;
        }
    }

    private static Path getTaskFilePath(FileType fileType) {
        if (!Files.exists(Constants.TASKS_PATH)) {
            return null;
        }
        String taskResultName = fileType.getBaseName() + '-';
        File[] foundFiles = Constants.TASKS_PATH.toFile().listFiles((dir, name) -> name.startsWith(taskResultName));
        if (foundFiles == null) {
            return null;
        }
        // Starting at 0 and keeping only larger numbers means that files whose number could not be
        // parsed, which give 0, never win. If none parse, the method returns null.
        int taskNumber = 0;
        int fileTaskNumber;
        for (File file : foundFiles) {
            fileTaskNumber = getTaskNumber(file);
            if (fileTaskNumber > taskNumber) {
                taskNumber = fileTaskNumber;
            }
        }
        if (taskNumber == 0) return null;

        // The path is rebuilt from the parsed number, so a name with base-007 is looked up as
        // base-7, and if that file does not exist the result is null.
        Path result = Constants.TASKS_PATH.resolve(taskResultName + taskNumber + Constants.TASK_EXTENSION);
        if (!Files.exists(result)) return null;

        return result;
    }

    /**
     * Takes the text between the first '-' and the first '.'. For example, upd_kkt_task_result-15
     * followed by an extension that starts with a dot gives 15. A missing '.', a non-number or a
     * value beyond int range gives 0.
     */
    private static int getTaskNumber(File file) {
        try {
            String fileName = file.getName();
            int i = fileName.indexOf('-') + 1;
            int j = fileName.indexOf('.');
            return Integer.parseInt(fileName.substring(i, j));
        } catch (Exception e) {
            LOG.error("Error read task number", e);
            return 0;
        }
    }

}
