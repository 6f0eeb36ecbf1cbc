/*
 * Builds a request to the MAKE_ORDER URL carrying model, phone and promo code, and expects a
 * MakeOrderResponse.
 */
package ru.cynelin.agent.server.hub.domain.order;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.HubMethodMapping;

public class MakeOrderRequest extends BaseRequest<MakeOrderResponse> {

    public MakeOrderRequest(final UUID requestId, String model, String phone, String promoCode) {
        super(MakeOrderResponse.class, HubMethodMapping.MAKE_ORDER.getUrl(), requestId, new MakeOrderRequestData(model, phone, promoCode));
    }

}
