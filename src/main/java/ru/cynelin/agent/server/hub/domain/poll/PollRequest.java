/*
 * Builds a poll request to the POLL URL that reports task results and expects a PollResponse whose
 * data carries tasks from the hub.
 */
package ru.cynelin.agent.server.hub.domain.poll;

import java.util.List;
import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.HubMethodMapping;
import ru.cynelin.agent.server.hub.task.TaskResult;

public class PollRequest extends BaseRequest<PollResponse> {

    public PollRequest(final UUID requestId, final List<TaskResult> taskResult) {
        super(PollResponse.class, HubMethodMapping.POLL.getUrl(), requestId, new PollRequestData(taskResult));
    }

}
