/*
 * Holds the outcome of an FN registration or closing: fiscal document number, fiscal sign and
 * registration date-time. The setters return this so values can be chained, and isEmpty reports
 * whether any of the three is still missing.
 */
package ru.cynelin.agent.fiscalprinter;

import java.time.LocalDateTime;

public class FiscalRegistrationData {

    private Long fiscalDocumentNumber;
    private String fiscalDocumentSign;
    private LocalDateTime registrationDateTime;

    public FiscalRegistrationData() {
    }

    public Long getFiscalDocumentNumber() {
        return fiscalDocumentNumber;
    }

    public FiscalRegistrationData setFiscalDocumentNumber(Long fiscalDocumentNumber) {
        this.fiscalDocumentNumber = fiscalDocumentNumber;
        return this;
    }

    public String getFiscalDocumentSign() {
        return fiscalDocumentSign;
    }

    public FiscalRegistrationData setFiscalDocumentSign(String fiscalDocumentSign) {
        this.fiscalDocumentSign = fiscalDocumentSign;
        return this;
    }

    public LocalDateTime getRegistrationDateTime() {
        return registrationDateTime;
    }

    public FiscalRegistrationData setRegistrationDateTime(LocalDateTime registrationDateTime) {
        this.registrationDateTime = registrationDateTime;
        return this;
    }

    /**
     * Empty when any single field is null; for example, a number and sign without a date-time
     * still count as empty.
     */
    public boolean isEmpty() {
        return this.fiscalDocumentNumber == null
               || this.fiscalDocumentSign == null
               || this.registrationDateTime == null;
    }
}
