/*
 * Builds the handshake request to the HANDSHAKE URL; its payload always carries freshly built
 * method and task maps.
 */
package ru.cynelin.agent.server.hub.domain.handshake;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.HubMethodMapping;

public class HandshakeRequest extends BaseRequest<HandshakeResponse> {

    public HandshakeRequest(final UUID requestId) {
        super(HandshakeResponse.class, HubMethodMapping.HANDSHAKE.getUrl(), requestId, new HandshakeRequestData());
    }

}
