/*
 * Mutable holder for a shop's legal name, addresses and INN, filled by chained setters. Fields
 * stay null until set.
 */
package ru.cynelin.agent.fiscalprinter.device_info;

@SuppressWarnings("unused")
public class ShopInfo {

    private String legalName;
    private String address;
    private String realAddress;
    private String inn;

    /**
     * Each setter returns this, so one expression can set all four values.
     */
    public ShopInfo setLegalName(String legalName) {
        this.legalName = legalName;
        return this;
    }

    public ShopInfo setAddress(String address) {
        this.address = address;
        return this;
    }

    public ShopInfo setRealAddress(String realAddress) {
        this.realAddress = realAddress;
        return this;
    }

    public ShopInfo setInn(String inn) {
        this.inn = inn;
        return this;
    }

    public String getLegalName() {
        return legalName;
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

}
