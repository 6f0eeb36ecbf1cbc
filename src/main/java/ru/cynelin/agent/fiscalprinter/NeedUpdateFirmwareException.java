/*
 * A separate FiscalPrinterException subtype whose three constructors only forward an optional
 * message and cause to the superclass.
 */
package ru.cynelin.agent.fiscalprinter;

public class NeedUpdateFirmwareException extends FiscalPrinterException {

    public NeedUpdateFirmwareException() {
        super();
    }

    public NeedUpdateFirmwareException(String message) {
        super(message);
    }

    public NeedUpdateFirmwareException(String message, Exception cause) {
        super(message, cause);
    }
}
