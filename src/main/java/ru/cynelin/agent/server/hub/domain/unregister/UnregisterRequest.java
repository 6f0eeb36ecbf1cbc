/*
 * Builds the hub unregister call from the agent id alone and passes no payload object, unlike the
 * register and who-am-i requests.
 */
package ru.cynelin.agent.server.hub.domain.unregister;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.HubMethodMapping;

public class UnregisterRequest extends BaseRequest<UnregisterResponse> {
    public UnregisterRequest(UUID agentId) {
        super(UnregisterResponse.class, HubMethodMapping.UNREGISTER.getUrl(), agentId);
    }
}
