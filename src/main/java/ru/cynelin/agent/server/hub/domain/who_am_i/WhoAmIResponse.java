/*
 * Who-am-i reply type, binding WhoAmIResponseData as its data via HubResponseWithData.
 */
package ru.cynelin.agent.server.hub.domain.who_am_i;

import ru.cynelin.agent.server.hub.domain.HubResponseWithData;

public class WhoAmIResponse extends HubResponseWithData<WhoAmIResponseData, WhoAmIResponse> {
}
