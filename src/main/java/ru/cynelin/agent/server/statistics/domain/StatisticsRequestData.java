/*
 * Mutable payload for a statistics request, describing the device, its fiscal unit, registration,
 * shop, tax and work modes, host system and license. Every setter assigns one field and returns
 * the same instance, so a caller can build the object in one chain. Only realAddress and
 * kabinetUser have getters here; nothing shown reads the other fields. Sets and nested objects are
 * stored by reference, so later changes made by the caller show through.
 */
package ru.cynelin.agent.server.statistics.domain;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Set;

import ru.cynelin.agent.common.TaxMode;
import ru.cynelin.agent.common.WorkMode;
import ru.cynelin.agent.server.domain.BaseRequestData;

public class StatisticsRequestData implements BaseRequestData {
    private String deviceFactoryNumber;
    private String kktFactoryNumber;
    private Long firmwareId;
    /**
     * Primitive, so it stays false until setUseFn is called, whereas the boxed fields around it
     * stay null when unset.
     */
    private boolean useFn;
    private String fnNumber;
    private Boolean isKktRegistered;
    /**
     * Jackson writes this date-time as a string in a year-month-day pattern, so the time of day
     * does not appear in the output.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private LocalDateTime kktActivationDate;
    private LocalDate kktExpireDate;
    private String ofdAddress;
    private Set<TaxMode> taxMode;
    private Set<WorkMode> workMode;
    private String shopName;
    private String shopAddress;
    private String shopOrganization;
    private String inn;
    private String kpp;
    /**
     * Primitive, so an unset cash number is 0 rather than null.
     */
    private long cashNumber;
    private Long freeSpace;
    private String version;
    private String product;
    private String firmwareVersion;
    /**
     * Stored by reference; edits to the SystemInfo after setSystemInfo are visible here.
     */
    private SystemInfo systemInfo;
    private String realAddress;
    private StatisticsLicense license;
    private String kabinetUser;

    /**
     * The license is attached whole; its list of activation entries is shared, not copied.
     */
    public StatisticsRequestData setLicense(StatisticsLicense license) {
        this.license = license;
        return this;
    }

    public StatisticsRequestData setDeviceFactoryNumber(String deviceFactoryNumber) {
        this.deviceFactoryNumber = deviceFactoryNumber;
        return this;
    }

    public StatisticsRequestData setKktFactoryNumber(String kktFactoryNumber) {
        this.kktFactoryNumber = kktFactoryNumber;
        return this;
    }

    public StatisticsRequestData setFirmwareId(Long firmwareId) {
        this.firmwareId = firmwareId;
        return this;
    }

    public StatisticsRequestData setFirmwareVersion(String firmwareVersion){
        this.firmwareVersion = firmwareVersion;
        return this;
    }

    public StatisticsRequestData setUseFn(boolean useFn) {
        this.useFn = useFn;
        return this;
    }

    public StatisticsRequestData setFnNumber(String fnNumber) {
        this.fnNumber = fnNumber;
        return this;
    }

    /**
     * The setter name drops the "is" prefix but writes isKktRegistered; a null argument is stored
     * as is.
     */
    public StatisticsRequestData setKktRegistered(Boolean registered) {
        isKktRegistered = registered;
        return this;
    }

    public StatisticsRequestData setKktActivationDate(LocalDateTime kktActivationDate) {
        this.kktActivationDate = kktActivationDate;
        return this;
    }

    public StatisticsRequestData setKktExpireDate(LocalDate kktExpireDate) {
        this.kktExpireDate = kktExpireDate;
        return this;
    }

    public StatisticsRequestData setOfdAddress(String ofdAddress) {
        this.ofdAddress = ofdAddress;
        return this;
    }

    /**
     * The given set is kept rather than copied, the same as in setWorkMode.
     */
    public StatisticsRequestData setTaxMode(Set<TaxMode> taxMode) {
        this.taxMode = taxMode;
        return this;
    }

    public StatisticsRequestData setWorkMode(Set<WorkMode> workMode) {
        this.workMode = workMode;
        return this;
    }

    public StatisticsRequestData setShopName(String shopName) {
        this.shopName = shopName;
        return this;
    }

    public StatisticsRequestData setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
        return this;
    }

    public StatisticsRequestData setShopOrganization(String shopOrganization) {
        this.shopOrganization = shopOrganization;
        return this;
    }

    public StatisticsRequestData setInn(String inn) {
        this.inn = inn;
        return this;
    }

    public StatisticsRequestData setKpp(String kpp) {
        this.kpp = kpp;
        return this;
    }

    /**
     * Accepts any long, including 0 and negatives; no range is checked.
     */
    public StatisticsRequestData setCashNumber(long cashNumber) {
        this.cashNumber = cashNumber;
        return this;
    }

    public StatisticsRequestData setFreeSpace(Long freeSpace) {
        this.freeSpace = freeSpace;
        return this;
    }

    public StatisticsRequestData setVersion(String version) {
        this.version = version;
        return this;
    }

    public StatisticsRequestData setProduct(String product) {
        this.product = product;
        return this;
    }

    public StatisticsRequestData setSystemInfo(SystemInfo systemInfo) {
        this.systemInfo = systemInfo;
        return this;
    }

    public StatisticsRequestData setRealAddress(String realAddress) {
        this.realAddress = realAddress;
        return this;
    }

    public String getRealAddress() {
        return realAddress;
    }

    public String getKabinetUser() {
        return kabinetUser;
    }

    public StatisticsRequestData setKabinetUser(String kabinetUser) {
        this.kabinetUser = kabinetUser;
        return this;
    }
}
