/*
 * Unchecked exception for fiscal printer failures, optionally carrying a numeric error code that
 * stays 0 unless the code constructor is used.
 */
package ru.cynelin.agent.fiscalprinter;

public class FiscalPrinterException extends RuntimeException {
    private int errorCode;

    public FiscalPrinterException() {
    }

    public FiscalPrinterException(String message) {
        super(message);
    }

    public FiscalPrinterException(String message, Exception e) {
        super(message, e);
    }

    public FiscalPrinterException(String message,int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The cause must not be null, because its message is read to become this exception's message.
     */
    public FiscalPrinterException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
