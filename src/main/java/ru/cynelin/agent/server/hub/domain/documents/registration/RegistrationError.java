/*
 * Carries the error code and message of a failed registration, copied from the entity;
 * RegistrationRequestData creates it only when the entity reports an error.
 */
package ru.cynelin.agent.server.hub.domain.documents.registration;

import ru.cynelin.agent.common.registration.RegistrationEntity;
import ru.cynelin.agent.common.registration.RegistrationErrorCode;

class RegistrationError {
    private RegistrationErrorCode code;
    private String message;

    RegistrationError(final RegistrationEntity registrationEntity) {
        this.code = registrationEntity.getErrorCode();
        this.message = registrationEntity.getErrorMessage();
    }
}
