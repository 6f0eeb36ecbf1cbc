package ru.cynelin.agent.server.update.domain.notification;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.update.UpdateMethodMapping;
import ru.cynelin.agent.server.update.UpdateProduct;
import ru.cynelin.semver.Version;

/**
 * Asks whether a version newer than the given one is available; avail tells the server that the
 * subscription licence is active.
 */
public class UpdateNotificationRequest extends BaseRequest<UpdateNotificationResponse> {
    public UpdateNotificationRequest(UpdateProduct product, Version version, UUID uuid, boolean avail) {
        super(UpdateNotificationResponse.class, UpdateMethodMapping.CHECK.getUrl(product, version), uuid);
        if (uuid != null) getQueryParameters().put("uuid", uuid.toString());
        getQueryParameters().put("avail", String.valueOf(avail));
    }
}
