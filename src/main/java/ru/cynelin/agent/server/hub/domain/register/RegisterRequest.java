/*
 * Builds the hub registration call, passing the response type, the REGISTER URL, the agent id and
 * a payload of type, model and pin.
 */
package ru.cynelin.agent.server.hub.domain.register;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.HubMethodMapping;

public class RegisterRequest extends BaseRequest<RegisterResponse> {
    public RegisterRequest(UUID agentId, String type, String model, String pin) {
        super(RegisterResponse.class, HubMethodMapping.REGISTER.getUrl(), agentId, new RegisterRequestData(type, model, pin));
    }
}
