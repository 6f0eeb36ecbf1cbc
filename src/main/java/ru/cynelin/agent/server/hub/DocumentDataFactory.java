/*
 * Turns a common document entity into the payload sent to the hub. A null entity gives null, a
 * RegistrationEntity becomes RegistrationRequestData, and any other class raises
 * IllegalArgumentException.
 */
package ru.cynelin.agent.server.hub;

import ru.cynelin.agent.common.DocumentEntity;
import ru.cynelin.agent.common.registration.RegistrationEntity;
import ru.cynelin.agent.server.hub.domain.documents.DocumentsRequestData;
import ru.cynelin.agent.server.hub.domain.documents.registration.RegistrationRequestData;

class DocumentDataFactory
{
    static DocumentsRequestData createData(DocumentEntity entity)
    {
        if (entity == null)
            return null;

        if (entity instanceof RegistrationEntity)
            return new RegistrationRequestData((RegistrationEntity) entity);
        else
            throw new IllegalArgumentException("Unknown document class " + entity.getClass().getSimpleName());
    }
}
