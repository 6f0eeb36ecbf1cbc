/*
 * Unchecked exception raised by registration validation, carrying a RegistrationErrorCode. It does
 * not extend FiscalPrinterException, so handlers for that type do not catch it.
 */
package ru.cynelin.agent.fiscalprinter;

import ru.cynelin.agent.common.registration.RegistrationErrorCode;

public class FiscalPrinterRegistrationException extends RuntimeException {

    private final RegistrationErrorCode errorCode;

    public FiscalPrinterRegistrationException(String message, RegistrationErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public FiscalPrinterRegistrationException(String message, RegistrationErrorCode errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public RegistrationErrorCode getErrorCode() {
        return errorCode;
    }

}
