/*
 * Turns a RegistrationEntity into the registration payload sent to the hub. The constructor fills
 * type, date and cashier, using fallbacks where values are missing. It then sets exactly one of
 * error or registrationData, depending on whether the entity reports an error, and leaves the
 * other null.
 */
package ru.cynelin.agent.server.hub.domain.documents.registration;

import java.time.ZonedDateTime;

import ru.cynelin.agent.common.registration.RegistrationEntity;
import ru.cynelin.agent.common.registration.RegistrationType;
import ru.cynelin.agent.server.hub.domain.documents.DocumentCashierData;
import ru.cynelin.agent.server.hub.domain.documents.DocumentsRequestData;

public final class RegistrationRequestData implements DocumentsRequestData {

    private RegistrationType type;           //тип документа (регистрация, перерегистрация, отчет о закрытии ФН)

    private ZonedDateTime date;                    //дата и время ФД (для регистрации и перерегистрации)

    private DocumentCashierData cashier;    //данные о кассире (для регистраци и перерегистрации)

    //результат регистрации (для фискальных документов)
    private RegistrationData registrationData;

    //результат ошибки (для фискальных документов)
    private RegistrationError error;

    public RegistrationRequestData() {
    }

    public RegistrationRequestData(final RegistrationEntity registrationEntity) {
        // A null type defaults to REGISTRATION.
        this.type = registrationEntity.getType() != null ? registrationEntity.getType() : RegistrationType.REGISTRATION;
        // The registration date wins; when it is null the commit date is used, which may itself be
        // null.
        this.date = registrationEntity.getDateRegistration() != null ? registrationEntity.getDateRegistration() : registrationEntity.getDateCommit();
        // Without a cashier name the cashier is sent under the fixed administrator name with no
        // INN, and the entity's cashier INN is ignored.
        if (registrationEntity.getCashierName() != null)
            this.cashier = new DocumentCashierData(registrationEntity.getCashierName(), registrationEntity.getCashierInn());
        else
            this.cashier = new DocumentCashierData("Администратор", null);
        if (registrationEntity.hasError()) {
            error = new RegistrationError(registrationEntity);
        }
        else {
            registrationData = new RegistrationData(registrationEntity);
        }
    }

    public RegistrationData getRegistrationData() {
        return registrationData;
    }
}
