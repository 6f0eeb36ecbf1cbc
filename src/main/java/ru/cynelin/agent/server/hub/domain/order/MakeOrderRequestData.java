/*
 * Holds the model, phone and promo code of an order request; each is set once in the constructor
 * and passed on as given, nulls included.
 */
package ru.cynelin.agent.server.hub.domain.order;

import ru.cynelin.agent.server.domain.BaseRequestData;

public class MakeOrderRequestData implements BaseRequestData {

    private String model;
    private String phone;
    private final String promoCode;

    public MakeOrderRequestData(String model, String phone, String promoCode) {
        this.model = model;
        this.phone = phone;
        this.promoCode = promoCode;
    }
}
