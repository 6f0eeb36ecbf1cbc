/*
 * Builds a flat snapshot of a registration from RegistrationData. Strings are cut to fixed
 * lengths, and the tax and work mode sets are packed into Long bitmasks with toMask, then unpacked
 * with forMask on each read. Every constructor records the creation time. The error code and
 * message are set afterwards through chained setters, and hasError reports whether either is
 * present.
 */
package ru.cynelin.agent.common.registration;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.agent.common.DocumentEntity;
import ru.cynelin.agent.common.TaxMode;
import ru.cynelin.agent.common.WorkMode;

public class RegistrationEntity extends DocumentEntity {
    private RegistrationType type;
    private String legalName;
    private String shopName;
    private String address;
    private String realAddress;
    private String inn;
    private String kpp;
    private String registryNumber;
    /**
     * Bitmask made by TaxMode.toMask; a null mask reads back as an empty set.
     */
    private Long taxModes;
    private boolean autonomic;
    private String senderEmail;

    private String ofdProviderName;
    private String ofdProviderInn;
    private String ofdProviderServerHost;
    private Integer ofdProviderServerPort;
    private String ofdProviderCheckURL;

    private Long workModes;

    private RegistrationErrorCode errorCode;
    private String errorMessage;

    private ZonedDateTime dateRegistration;

    private String cashierName;
    private String cashierInn;

    /**
     * The other constructors chain here, so each instance gets the current time as its creation
     * date.
     */
    public RegistrationEntity() {
        setDateCreate(ZonedDateTime.now());
    }

    public RegistrationEntity(RegistrationType type) {
        this();
        this.type = type;
    }

    public RegistrationEntity(RegistrationData data) {
        this();

        // Only this() has run at this point, and it does not set type, so the type always comes
        // from data.
        if (type == null) {
            type = data.getType();
        }

        // StringUtils.left cuts the text to 255 characters and passes null through as null.
        legalName = StringUtils.left(data.getName(), 255);
        address = StringUtils.left(data.getAddress(), 255);
        realAddress = StringUtils.left(data.getPaymentPlace(), 255);
        inn = data.getInn();
        registryNumber = data.getRegNumber();

        // Captured once at construction, so later changes to the data's work modes are not
        // reflected.
        autonomic = data.isAutonomic();
        taxModes = TaxMode.toMask(data.getTaxModes());
        workModes = WorkMode.toMask(data.getWorkModes());

        // Provider details are copied only for a non-autonomic registration that has a provider.
        // Any other case, including a non-autonomic one without a provider, keeps only the INN
        // from getAutonomicInn and leaves name, host and port null.
        if (!data.isAutonomic() && data.getProvider() != null) {
            ofdProviderName = data.getProvider().getName();
            ofdProviderInn = data.getProvider().getInn();
            ofdProviderServerHost = data.getProvider().getHost();
            ofdProviderServerPort = data.getProvider().getPort();
        } else {
            ofdProviderInn = data.getAutonomicInn();
        }

        ofdProviderCheckURL = data.getOfdFnsURL();
        // The shop name is filled from the same source as legalName.
        shopName = StringUtils.left(data.getName(), 255);
        kpp = data.getKpp();
        senderEmail = StringUtils.left(data.getOfdSenderEmail(), 255);
        // Requires a cashier, since getCashier() is dereferenced directly; the name is cut to 100
        // characters and the INN to 12.
        cashierName = StringUtils.left(data.getCashier().getName(), 100);
        cashierInn = StringUtils.left(data.getCashier().getInn(), 12);
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public RegistrationType getType() {
        return type;
    }

    public String getLegalName() {
        return legalName;
    }

    public String getShopName() {
        return shopName;
    }

    public String getAddress() {
        return address;
    }

    public String getRealAddress() {
        return realAddress;
    }

    public String getInn() {
        return inn;
    }

    public String getKpp() {
        return kpp;
    }

    public String getRegistryNumber() {
        return registryNumber;
    }

    public boolean isAutonomic() {
        return autonomic;
    }

    public String getOfdProviderName() {
        return ofdProviderName;
    }

    public String getOfdProviderInn() {
        return ofdProviderInn;
    }

    public String getOfdProviderServerHost() {
        return ofdProviderServerHost;
    }

    public Integer getOfdProviderServerPort() {
        return ofdProviderServerPort;
    }

    public String getOfdProviderCheckURL() {
        return ofdProviderCheckURL;
    }

    public Set<TaxMode> getTaxModes() {
        // Decodes the mask on every call, so each call returns a set built from the stored mask.
        return taxModes != null ? TaxMode.forMask(taxModes) : Collections.emptySet();
    }

    public Set<WorkMode> getWorkModes() {
        return workModes != null ? WorkMode.forMask(workModes) : Collections.emptySet();
    }

    public RegistrationErrorCode getErrorCode() {
        return errorCode;
    }

    public RegistrationEntity setErrorCode(RegistrationErrorCode errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public RegistrationEntity setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public boolean hasError() {
        // Either an error code or an error message alone is enough to count as an error.
        return errorCode != null || errorMessage != null;
    }

    public ZonedDateTime getDateRegistration() {
        return dateRegistration;
    }

    public void setDateRegistration(ZonedDateTime dateRegistration) {
        this.dateRegistration = dateRegistration;
    }

    public String getCashierName() {
        return cashierName;
    }

    public RegistrationEntity setCashierName(String cashierName) {
        this.cashierName = cashierName;
        return this;
    }

    public String getCashierInn() {
        return cashierInn;
    }

    public RegistrationEntity setCashierInn(String cashierInn) {
        this.cashierInn = cashierInn;
        return this;
    }
}
