/*
 * Writes marker and task data files into the tasks directory, and later turns data files back into
 * task results. A data file holds a JSON TaskResult and is named by its base name, '-', the task
 * id and the task extension. A marker file has only the base name and extension and is empty.
 * deleteAllTaskDataFiles marks each data file's result SUCCESS, queues it in ServerTrafficHolder
 * and then deletes the file.
 */
package ru.cynelin.agent.server.data_transfer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.codec.Charsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.server.ServerMapper;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.hub.task.TaskResultType;
import ru.cynelin.agent.settings.Constants;

public class TaskFileCreator {

    private static final Logger LOG = LoggerFactory.getLogger(TaskFileCreator.class);

    public static void create(UpdateType type) {
        create(type.getBaseName(), (Task) null);
    }

    /**
     * Example: for a task with id 42, this first writes the task-data base name plus '-42' and the
     * extension, holding JSON, and then writes the update type's empty marker.
     */
    public static void create(UpdateType type, Task task) {
        create(type.getTaskDataType().getBaseName(), task);
        create(type);
    }

    /**
     * The wrapped result carries only the task id, a null result and an empty string. A null task
     * gives a null result, and so an empty file with no id.
     */
    public static void create(String baseName, Task task) {
        create(baseName, task != null ? new TaskResult(task.getTaskId(), null, "") : null);
    }

    public static void create(String baseName, TaskResult taskResult) {
        LOG.info("Start create task file");
        String filename = baseName;
        // An IOException is only logged, so callers are not told whether the file was written.
        try {

            if (!Files.exists(Constants.TASKS_PATH)) {
                Files.createDirectories(Constants.TASKS_PATH);
            }

            if (taskResult != null) {
                filename = filename + "-" + taskResult.getTaskId();
            }
            filename = filename + Constants.TASK_EXTENSION;

            LOG.debug("Filename is {}", filename);

            final String taskString;
            if (taskResult != null) {
                taskString = ServerMapper.INSTANCE.getMapper().writeValueAsString(taskResult);
            } else {
                taskString = "";
            }
            Files.write(Constants.TASKS_PATH.resolve(filename), taskString.getBytes(Charsets.UTF_8));

            LOG.debug("End create task result data");

        } catch (IOException e) {
            LOG.warn("Ошибка «{}» при создании файла {}", e.getMessage(), filename);
        }
    }

    public static void deleteAllTaskDataFiles(UpdateType updateType) {
        LOG.debug("Delete all task data files for {}", updateType);
        try {
            File[] files = Constants.TASKS_PATH.toFile().listFiles();
            if(files == null) {
                return;
            }
            final String filename = updateType.getBaseName() + '-';
            for (File f : files) {
                // Matching uses contains rather than startsWith. A file that cannot be read or
                // parsed is still deleted, but nothing is queued for it.
                if(f.getName().contains(updateType.getTaskDataType().getBaseName())){
                    TaskResult taskResult = readData(f);
                    if(taskResult != null) {
                        taskResult.setResult(TaskResultType.SUCCESS);
                        ServerTrafficHolder.INSTANCE.addResult(taskResult);
                        LOG.info("Put task {} to queue", taskResult.getTaskId());
                    }
                    deleteFile(f);
                } else if (f.getName().contains(filename)) {
                    deleteFile(f);
                }
            }
        } catch (Exception e) {
            LOG.error("Error deleteAllTaskDataFiles {}", e.getMessage());
        }
    }

    private static void deleteFile(File f) {
        if (f.delete()) {
            LOG.debug("File is {} deleted", f.getName());
        } else {
            LOG.debug("Cannot {} deleteTask", f.getName());
        }
    }

    /**
     * Returns null for a null or missing file and for any read or parse error; the error is logged
     * instead of thrown.
     */
    private static TaskResult readData(File taskFile) {
        LOG.info("Start read task data");
        if (taskFile == null || !taskFile.exists()) {
            LOG.info("Task don't have task file");
            return null;
        }
        try {
            String content = new String(Files.readAllBytes(taskFile.toPath()), Charsets.UTF_8);
            LOG.info("Read task data: {}", content);
            TaskResult taskResult = ServerMapper.INSTANCE.createAnyData(content, TaskResult.class);
            LOG.info("End read task data {}", taskResult);

            return taskResult;

        } catch (Exception e) {
            LOG.error("Error on read task data '{}'", taskFile, e);
            return null;
        }
    }

}
