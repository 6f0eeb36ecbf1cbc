/*
 * Declares the agent's calls to the hub server: registering with a key, unregistering, polling
 * that exchanges a TaskResult list for a Task list, and sending cash info, counters, orders and
 * documents. It also covers reading and setting the active state and reading the polling
 * intervals.
 */
package ru.cynelin.agent.server.hub;

import java.time.Duration;
import java.util.List;

import ru.cynelin.agent.common.DocumentEntity;
import ru.cynelin.agent.server.data_transfer.DocumentType;
import ru.cynelin.agent.server.hub.domain.upload.UploadResponseData;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;

public interface HubServerBridge
{
    /**
     * Only register, unregister and poll declare the checked HubServerException. The other methods
     * declare no checked exceptions.
     */
    String register(String registrationKey) throws HubServerException;

    void unregister() throws HubServerException;

    List<Task> poll(List<TaskResult> data) throws HubServerException;

    boolean makeOrder(String id, String data);

    void sendCashInfo();

    /**
     * With alwaysSend the cash info goes out even when it has not changed since the last push.
     */
    void sendCashInfo(boolean alwaysSend);

    void sendCounters();

    boolean isActive();

    boolean needUpdate();

    void sendAll();

    Duration getOfflineInterval();

    Duration getOnlineInterval();

    String askWhoAmI();

    void setActive(boolean active);

    void sendDocument(DocumentType type, DocumentEntity document);

    UploadResponseData requestUploadData();
}
