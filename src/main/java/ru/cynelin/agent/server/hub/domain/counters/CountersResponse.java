/*
 * Response type for the counters request; adds nothing to HubBaseResponse.
 */
package ru.cynelin.agent.server.hub.domain.counters;

import ru.cynelin.agent.server.hub.domain.HubBaseResponse;

public class CountersResponse extends HubBaseResponse {
}
