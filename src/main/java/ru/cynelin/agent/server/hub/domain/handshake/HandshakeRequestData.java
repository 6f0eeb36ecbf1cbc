/*
 * Handshake payload whose only field is a newly built CashMethods.
 */
package ru.cynelin.agent.server.hub.domain.handshake;

import ru.cynelin.agent.server.domain.BaseRequestData;

class HandshakeRequestData implements BaseRequestData {

    private CashMethods methods = new CashMethods();

}
