/*
 * Spring component that, once constructed, schedules two repeating jobs on the shared agent
 * executor: one polls the hub for tasks and one sends cash info. Each poll drains finished results
 * from ServerTrafficHolder and sends them together with taskResults. After a poll succeeds, it
 * deletes those results' task files and then runs any returned tasks. The processed results become
 * the payload of the next poll, so polling repeats until the hub returns no tasks. Both jobs stand
 * aside while the notifier reports an update in process.
 */
package ru.cynelin.agent.server.hub;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.cynelin.agent.AgentExecutor;
import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.server.data_transfer.FileType;
import ru.cynelin.agent.server.data_transfer.ServerTrafficHolder;
import ru.cynelin.agent.server.data_transfer.TaskFileReader;
import ru.cynelin.agent.server.hub.domain.HubResponseResult;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.hub.taskprocessor.TaskProcessorFactory;
import ru.cynelin.agent.settings.AgentSettings;

@Component
public class PollThread {

    private static final Logger LOG = LoggerFactory.getLogger(PollThread.class);
    private final AgentNotifierService notifier;
    private final HubServerBridge hub;
    private final int pollInterval;
    private final int cashInfoInterval;
    /**
     * Results waiting to be sent with the next poll; cleared after each successful poll and
     * replaced by the processor's output when tasks arrive.
     */
    private List<TaskResult> taskResults = new LinkedList<>();

    @Autowired
    public PollThread(AgentNotifierService notifier, HubServerBridge hub) {
        this.notifier = notifier;
        this.hub = hub;
        this.pollInterval = AgentSettings.getSettings().getPollInterval();
        this.cashInfoInterval = AgentSettings.getSettings().getCashInfoInterval();
    }

    @PostConstruct
    private void start() {
        // Both jobs start immediately (delay 0) and repeat at intervals given in seconds by the
        // settings.
        AgentExecutor.getExecutor().scheduleAtFixedRate(this::execute, 0, pollInterval, TimeUnit.SECONDS);
        AgentExecutor.getExecutor().scheduleAtFixedRate(this::sendCashInfo, 0, cashInfoInterval, TimeUnit.SECONDS);
    }

    private void sendCashInfo() {
        if (notifier.isUpdateInProcess()) return;
        hub.sendCashInfo();
    }

    private void execute() {
        // No poll is made while the hub bridge reports itself inactive.
        if (hub.isActive()) {
            LOG.debug("Make Poll HUB");
            doJob();
        }
    }

    private void doJob() {
        try {
            boolean repeat;
            // Keeps polling without waiting for the next interval as long as tasks arrive, so
            // their results are delivered at once.
            do {
                repeat = doJobInner();
            } while (repeat);

            if (hub.needUpdate()) {
                // Thrown only so that the catch below logs that an update is needed.
                throw new HubServerException(HubResponseResult.NEED_UPDATE);
            }
        } catch (Exception e) {
            LOG.error("Error on Kabinet Poll", e);
        }
    }

    private boolean doJobInner() throws HubServerException {
        // Moves results queued elsewhere into the list so they travel with this poll.
        while (ServerTrafficHolder.INSTANCE.getResultQueueSize() > 0) {
            taskResults.add(ServerTrafficHolder.INSTANCE.getResult());
        }
        List<Task> tasks = hub.poll(taskResults);
        // Runs only after poll returns; if poll throws, the results stay in taskResults and are
        // resent, along with any new ones, on the next attempt.
        deleteTaskResults();
        taskResults.clear();
        // Returned tasks are dropped unprocessed during an update, and the loop stops.
        if (notifier.isUpdateInProcess()) {
            LOG.debug("Update in progress, tasks can't be processed");
            return false;
        } else if (tasks == null || tasks.isEmpty()) {
            return false;
        } else {
            taskResults = TaskProcessorFactory.processTasks(tasks);
            return true;
        }
    }

    private void deleteTaskResults() {
        // For each result, removes its result and data files of all three task kinds by task id.
        for (TaskResult result : taskResults) {
            TaskFileReader.deleteTaskFileWithId(FileType.UPD_COMPROXY_TASK_RESULT, result.getTaskId());
            TaskFileReader.deleteTaskFileWithId(FileType.UPD_COMPROXY_TASK_DATA, result.getTaskId());
            TaskFileReader.deleteTaskFileWithId(FileType.UPD_KKT_TASK_RESULT, result.getTaskId());
            TaskFileReader.deleteTaskFileWithId(FileType.UPD_KKT_TASK_DATA, result.getTaskId());
            TaskFileReader.deleteTaskFileWithId(FileType.UPD_AGENT_TASK_RESULT, result.getTaskId());
            TaskFileReader.deleteTaskFileWithId(FileType.UPD_AGENT_TASK_DATA, result.getTaskId());
        }
    }
}
