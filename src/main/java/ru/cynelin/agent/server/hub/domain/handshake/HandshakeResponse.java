/*
 * Response type for the handshake; adds nothing to HubBaseResponse.
 */
package ru.cynelin.agent.server.hub.domain.handshake;

import ru.cynelin.agent.server.hub.domain.HubBaseResponse;

public class HandshakeResponse extends HubBaseResponse {
}
