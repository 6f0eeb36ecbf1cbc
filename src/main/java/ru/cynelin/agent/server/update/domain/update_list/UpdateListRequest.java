package ru.cynelin.agent.server.update.domain.update_list;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.update.UpdateMethodMapping;
import ru.cynelin.agent.server.update.UpdateProduct;
import ru.cynelin.semver.Version;

/**
 * Asks for the patches from the given version, or for every patch of the product when no version
 * is given.
 */
public class UpdateListRequest extends BaseRequest<UpdateListResponse> {
    public UpdateListRequest(UpdateProduct product, Version version, UUID uuid, boolean avail) {
        this(UpdateMethodMapping.UPDATE.getUrl(product, version), uuid, avail);
    }

    public UpdateListRequest(UpdateProduct product, UUID uuid, boolean avail) {
        this(UpdateMethodMapping.UPDATE.getUrl(product), uuid, avail);
    }

    private UpdateListRequest(String url, UUID uuid, boolean avail) {
        super(UpdateListResponse.class, url, uuid);
        if (uuid != null) getQueryParameters().put("uuid", uuid.toString());
        getQueryParameters().put("avail", String.valueOf(avail));
    }
}
