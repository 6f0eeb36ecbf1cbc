/*
 * Sends a caller-built RegistrationRequestData to the REGISTRATION hub URL and reads the reply as
 * a DocumentResponse.
 */
package ru.cynelin.agent.server.hub.domain.documents.registration;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.HubMethodMapping;
import ru.cynelin.agent.server.hub.domain.documents.DocumentResponse;

public class RegistrationRequest extends BaseRequest<DocumentResponse> {

    public RegistrationRequest(final UUID requestId, final RegistrationRequestData data) {
        super(DocumentResponse.class, HubMethodMapping.REGISTRATION.getUrl(), requestId, data);
    }
}
