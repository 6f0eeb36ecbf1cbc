/*
 * Copies the successful outcome of a fiscal registration from a RegistrationEntity into the shape
 * sent to the hub. RegistrationRequestData calls the package-private constructor only when the
 * entity reports no error. That constructor fills the document number and sign, builds ShopInfo
 * from the entity's shop fields and builds KKTRegistrationInfo. The public no-argument constructor
 * leaves every field null.
 */
package ru.cynelin.agent.server.hub.domain.documents.registration;

import java.util.Objects;

import ru.cynelin.agent.common.OfdProvider;
import ru.cynelin.agent.common.registration.RegistrationEntity;
import ru.cynelin.agent.common.registration.RegistrationType;
import ru.cynelin.agent.server.hub.domain.cash_info.HubAgent;
import ru.cynelin.agent.server.hub.domain.cash_info.HubWorkMode;
import ru.cynelin.agent.server.hub.domain.cash_info.KKTRegistrationInfo;
import ru.cynelin.agent.server.hub.domain.cash_info.ShopInfo;

public class RegistrationData {
    private String numberFd; //Номер фискального документа

    private String fiscalSign;//Фискальный признак

    //информация о торговой организации (для фискальных документов)
    private ShopInfo shopInfo;

    //данные о кассе и их регистрации (для фискальных документов)
    private KKTRegistrationInfo kktRegistrationInfo;

    public RegistrationData() {}

    RegistrationData(final RegistrationEntity registrationEntity) {
        // With a null default, a missing document number stays null instead of becoming the text
        // "null"; a number such as 42 becomes "42".
        this.numberFd = Objects.toString(registrationEntity.getFiscalDocumentNumber(), null);
        this.fiscalSign = registrationEntity.getFiscalDocumentSign();
        this.shopInfo = new ShopInfo()
                .setLegalName(registrationEntity.getLegalName())
                .setShopName(registrationEntity.getShopName())
                .setAddress(registrationEntity.getAddress())
                .setRealAddress(registrationEntity.getRealAddress())
                .setInn(registrationEntity.getInn());

        // Always created, so it is never null after this constructor; for a CLOSE_FN document it
        // stays an empty object.
        kktRegistrationInfo = new KKTRegistrationInfo();
        // Register details are filled only when the type is not CLOSE_FN, so a null type also gets
        // them. Work mode and agents both come from the same work-mode set, and the OFD provider
        // gets null as its first argument.
        if (registrationEntity.getType() != RegistrationType.CLOSE_FN) {
            kktRegistrationInfo
                    .setRegistryNumber(registrationEntity.getRegistryNumber())
                    .setAutonomic(registrationEntity.isAutonomic())
                    .setTaxModes(registrationEntity.getTaxModes())
                    .setWorkMode(HubWorkMode.fromWorkModes(registrationEntity.getWorkModes()))
                    .setAgents(HubAgent.fromWorkModes(registrationEntity.getWorkModes()))
                    .setSenderEmail(registrationEntity.getSenderEmail())
                    .setOfdProvider(new OfdProvider(null,
                        registrationEntity.getOfdProviderName(),
                        registrationEntity.getOfdProviderInn(),
                        registrationEntity.getOfdProviderServerHost(),
                        registrationEntity.getOfdProviderServerPort(),
                        registrationEntity.getOfdProviderCheckURL()));
        }
    }

    public KKTRegistrationInfo getKktRegistrationInfo() {
        return kktRegistrationInfo;
    }
}
