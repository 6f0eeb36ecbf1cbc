/*
 * Contract for talking to the update server: check one product version for an update, fetch the
 * patch list for a version, and fetch the updater itself without a version.
 */
package ru.cynelin.agent.server.update;

import java.util.UUID;

import ru.cynelin.agent.server.BaseServerException;
import ru.cynelin.agent.server.update.domain.UpdateResponseData;
import ru.cynelin.agent.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.semver.Version;

public interface UpdateServerBridge {

    UpdateResponseData checkUpdate(UpdateProduct product, Version version, UUID agentId, boolean avail)
        throws BaseServerException;

    PatchResponseData requestUpdatesList(UpdateProduct product, Version version, UUID agentId, boolean avail);

    PatchResponseData getCynelinUpdater(UUID agentId, boolean avail);

}
