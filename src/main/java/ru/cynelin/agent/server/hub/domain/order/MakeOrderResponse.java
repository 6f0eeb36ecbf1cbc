/*
 * Response type for the order request; adds nothing to HubBaseResponse.
 */
package ru.cynelin.agent.server.hub.domain.order;

import ru.cynelin.agent.server.hub.domain.HubBaseResponse;

public class MakeOrderResponse extends HubBaseResponse {
}
