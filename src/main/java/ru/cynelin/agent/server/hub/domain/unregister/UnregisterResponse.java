/*
 * Unregister reply type; it extends HubBaseResponse directly, not HubResponseWithData, and adds no
 * members.
 */
package ru.cynelin.agent.server.hub.domain.unregister;

import ru.cynelin.agent.server.hub.domain.HubBaseResponse;

public class UnregisterResponse extends HubBaseResponse {
}
