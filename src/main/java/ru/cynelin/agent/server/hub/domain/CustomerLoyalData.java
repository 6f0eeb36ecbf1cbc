/*
 * Serializable loyalty figures for a customer: a discount amount, its ResultType telling how the
 * discount is expressed, and accumulations. Each field is a nullable Long or enum. Setters return
 * this for chaining.
 */
package ru.cynelin.agent.server.hub.domain;

import java.io.Serializable;

public class CustomerLoyalData implements Serializable {

    private Long discount;
    private ResultType discountType;
    private Long accumulations;

    public Long getDiscount() {
        return discount;
    }

    public ResultType getDiscountType() {
        return discountType;
    }

    public Long getAccumulations() {
        return accumulations;
    }

    public CustomerLoyalData setDiscount(Long discount) {
        this.discount = discount;
        return this;
    }

    public CustomerLoyalData setDiscountType(ResultType discountType) {
        this.discountType = discountType;
        return this;
    }

    public CustomerLoyalData setAccumulations(Long accumulations) {
        this.accumulations = accumulations;
        return this;
    }
}
