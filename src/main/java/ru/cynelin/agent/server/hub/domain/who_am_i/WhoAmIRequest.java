/*
 * Builds the who-am-i call, passing the response type, the WHO_AM_I URL, the agent id and a
 * payload of type and model.
 */
package ru.cynelin.agent.server.hub.domain.who_am_i;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.HubMethodMapping;

public class WhoAmIRequest extends BaseRequest<WhoAmIResponse> {
    public WhoAmIRequest(UUID agentId, String type, String model) {
        super(WhoAmIResponse.class, HubMethodMapping.WHO_AM_I.getUrl(), agentId, new WhoAmIRequestData(type, model));
    }
}
