/*
 * Registration task payload holding the registration type, fn number, cashier, shop info and KKT
 * registration info, all null until set. Most setters return this for chaining. hasKktRegisterInfo
 * checks whether enough shop and KKT data is present.
 */
package ru.cynelin.agent.server.hub.task;

import ru.cynelin.agent.common.registration.RegistrationType;
import ru.cynelin.agent.server.hub.domain.cash_info.KKTRegistrationInfo;
import ru.cynelin.agent.server.hub.domain.cash_info.ShopInfo;
import ru.cynelin.agent.server.hub.domain.documents.DocumentCashierData;

public class RegistrationTaskData implements BaseTaskData {
    private RegistrationType type;
    private String fnNumber;
    private DocumentCashierData cashier;
    private ShopInfo shopInfo;
    private KKTRegistrationInfo kktRegistrationInfo;

    public RegistrationType getType() {
        return type;
    }

    public RegistrationTaskData setType(RegistrationType type) {
        this.type = type;
        return this;
    }

    public DocumentCashierData getCashier() {
        return cashier;
    }

    public RegistrationTaskData setCashier(DocumentCashierData cashier) {
        this.cashier = cashier;
        return this;
    }

    public String getFnNumber() {
        return fnNumber;
    }

    public RegistrationTaskData setFnNumber(String fnNumber) {
        this.fnNumber = fnNumber;
        return this;
    }

    public ShopInfo getShopInfo() {
        return shopInfo;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be used in the middle of a chain of
     * calls.
     */
    public void setShopInfo(ShopInfo shopInfo) {
        this.shopInfo = shopInfo;
    }

    public KKTRegistrationInfo getKktRegistrationInfo() {
        return kktRegistrationInfo;
    }

    public RegistrationTaskData setKktRegistrationInfo(KKTRegistrationInfo kktRegistrationInfo) {
        this.kktRegistrationInfo = kktRegistrationInfo;
        return this;
    }

    /**
     * True only when shopInfo and kktRegistrationInfo are both set and the latter has a registry
     * number. For example, shop info present but a null registry number gives false.
     */
    public boolean hasKktRegisterInfo() {
        return shopInfo != null && kktRegistrationInfo != null && kktRegistrationInfo.getRegistryNumber() != null;
    }
}
