/*
 * Poll response whose data part is typed as PollResponseData through HubResponseWithData.
 */
package ru.cynelin.agent.server.hub.domain.poll;

import ru.cynelin.agent.server.hub.domain.HubResponseWithData;

public class PollResponse extends HubResponseWithData<PollResponseData, PollResponse> {
}
