/*
 * Serializable customer details (email, phone, name) plus optional loyalty data; setters return
 * this so a whole object can be built in one chained expression.
 */
package ru.cynelin.agent.server.hub.domain;

import java.io.Serializable;

public class CustomerMeta implements Serializable {

    /**
     * A fixed version id lets serialized instances be read back after recompiling, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1174110506739597165L;

    private String email;
    private String phone;
    private String name;
    private CustomerLoyalData loyalData;

    public String getEmail() {
        return email;
    }

    public CustomerMeta setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public CustomerMeta setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getName() {
        return name;
    }

    public CustomerMeta setName(String name) {
        this.name = name;
        return this;
    }

    public CustomerLoyalData getLoyalData() {
        return loyalData;
    }

    public CustomerMeta setLoyalData(CustomerLoyalData loyalData) {
        this.loyalData = loyalData;
        return this;
    }
}
