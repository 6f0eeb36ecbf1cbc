/*
 * Holds a cash register's registration details, filled by FiscalPrinterInfo through chained
 * setters that return this. Both sets start empty rather than null, but the setters store the
 * given set reference as it is.
 */
package ru.cynelin.agent.fiscalprinter.device_info;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

import ru.cynelin.agent.common.OfdProvider;
import ru.cynelin.agent.common.TaxMode;
import ru.cynelin.agent.common.WorkMode;

public class KKTRegistrationInfo implements Serializable {
    private String registryNumber;
    private Set<TaxMode> taxModes = EnumSet.noneOf(TaxMode.class);
    private boolean autonomic;
    private OfdProvider ofdProvider;
    private Set<WorkMode> workMode = EnumSet.noneOf(WorkMode.class);

    public String getRegistryNumber() {
        return registryNumber;
    }

    /**
     * Null in autonomous mode or when no provider is set; otherwise host and port joined by a
     * colon, e.g. host h with port 21101 gives "h:21101".
     */
    public String getOfdFullAddress() {
        return autonomic ? null : ofdProvider == null ? null : ofdProvider.getHost() + ':' + ofdProvider.getPort();
    }

    public KKTRegistrationInfo setRegistryNumber(String registryNumber) {
        this.registryNumber = registryNumber;
        return this;
    }

    public Set<TaxMode> getTaxModes() {
        return taxModes;
    }

    public KKTRegistrationInfo setTaxModes(Set<TaxMode> taxModes) {
        this.taxModes = taxModes;
        return this;
    }

    public boolean isAutonomic() {
        return autonomic;
    }

    /**
     * Setting true makes getOfdFullAddress return null even when a provider is present.
     */
    public KKTRegistrationInfo setAutonomic(boolean autonomic) {
        this.autonomic = autonomic;
        return this;
    }

    public OfdProvider getOfdProvider() {
        return ofdProvider;
    }

    public KKTRegistrationInfo setOfdProvider(OfdProvider ofdProvider) {
        this.ofdProvider = ofdProvider;
        return this;
    }

    public Set<WorkMode> getWorkMode() {
        return workMode;
    }

    public KKTRegistrationInfo setWorkMode(Set<WorkMode> workMode) {
        this.workMode = workMode;
        return this;
    }
}
