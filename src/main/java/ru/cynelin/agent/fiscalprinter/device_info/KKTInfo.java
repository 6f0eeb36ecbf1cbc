/*
 * Holds the FN number and FN and KKT registration flags, which FiscalPrinterInfo fills through
 * chained setters, plus a fixed FN registry name.
 */
package ru.cynelin.agent.fiscalprinter.device_info;

public class KKTInfo {

    private static final String FN_REGISTRY_NAME =
            "Шифровальное (криптографическое) средство защиты фискальных данных фискальный накопитель «ФН-1»";
    private String fnNumber;
    /**
     * Boxed, so these stay null until set; FiscalPrinterInfo sets them only when the FN is used.
     */
    private Boolean fnRegistered;
    private Boolean kktRegistered;

    public KKTInfo setFnNumber(String fnNumber) {
        this.fnNumber = fnNumber;
        return this;
    }

    public KKTInfo setFnRegistered(Boolean fnRegistered) {
        this.fnRegistered = fnRegistered;
        return this;
    }

    public KKTInfo setKktRegistered(boolean kktRegistered) {
        this.kktRegistered = kktRegistered;
        return this;
    }

    public String getFnNumber() {
        return fnNumber;
    }

    /**
     * Returns the same constant for every instance, whatever fnNumber holds.
     */
    public String getFnRegistryName() {
        return FN_REGISTRY_NAME;
    }

    public Boolean getFnRegistered() {
        return fnRegistered;
    }

    public Boolean getKktRegistered() {
        return kktRegistered;
    }
}
