/*
 * FiscalPrinterException subtype with only a message, catchable apart from other printer errors.
 */
package ru.cynelin.agent.fiscalprinter;

public class ComProxyException extends FiscalPrinterException {
    public ComProxyException(String message) {
        super(message);
    }
}
