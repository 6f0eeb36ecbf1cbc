/*
 * Registration reply type, binding RegisterResponseData as its data through HubResponseWithData.
 */
package ru.cynelin.agent.server.hub.domain.register;

import ru.cynelin.agent.server.hub.domain.HubResponseWithData;

public class RegisterResponse extends HubResponseWithData<RegisterResponseData, RegisterResponse> {
}
