/*
 * Spring service that answers update queries by sending typed requests through UpdateServerHelper
 * and turning the replies into response data. checkUpdate returns data only on status 0, while the
 * two list methods map the raw JSON node into PatchResponseData and keep its text as meta. A
 * scheduled task pings an outside host and notifies AgentNotifierService only when the online
 * state changes.
 */
package ru.cynelin.agent.server.update;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.server.BaseServerException;
import ru.cynelin.agent.server.ServerMapper;
import ru.cynelin.agent.server.update.domain.UpdateResponseData;
import ru.cynelin.agent.server.update.domain.notification.UpdateNotificationRequest;
import ru.cynelin.agent.server.update.domain.notification.UpdateNotificationResponse;
import ru.cynelin.agent.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.agent.server.update.domain.update_list.UpdateListRequest;
import ru.cynelin.agent.server.update.domain.update_list.UpdateListResponse;
import ru.cynelin.semver.Version;

@Service
public class UpdateServerBridgeImpl implements UpdateServerBridge {

    private final UpdateServerHelper updateHelper;
    private final AgentNotifierService agentNotifier;

    /**
     * Null until the first ping finishes, so the first result is always reported; after that, only
     * changes are reported.
     */
    private Boolean online;

    {
        updateHelper = new UpdateServerHelper(); // todo inject?
    }

    @Autowired
    public UpdateServerBridgeImpl(AgentNotifierService agentNotifier) {
        this.agentNotifier = agentNotifier;
    }

    @Override
    public UpdateResponseData checkUpdate(UpdateProduct product, Version version, UUID agentId, boolean avail)
            throws BaseServerException {
        final UpdateNotificationResponse response =
            updateHelper.getRequestForObject(new UpdateNotificationRequest(product, version, agentId, avail));

        // A nonzero status becomes a BaseServerException with an empty message carrying that
        // status; status 0 is the only success.
        if (response.getStatus() == 0) return response.getData();

        throw new BaseServerException("", response.getStatus());
    }

    @Override
    public PatchResponseData requestUpdatesList(UpdateProduct product, Version version, UUID agentId, boolean avail)
        throws BaseServerException {
        // No status check here: the data node is mapped whatever status the reply carries.
        JsonNode data = updateHelper.getRequestForObject(new UpdateListRequest(product, version, agentId, avail)).getData();
        return getPatchResponseData(data);
    }

    @Override
    public PatchResponseData getCynelinUpdater(UUID agentId, boolean avail) throws BaseServerException {
        // The updater request is built without a version, unlike the one in requestUpdatesList.
        JsonNode data =
            updateHelper.getRequestForObject(new UpdateListRequest(UpdateProduct.CYNELIN_UPDATER, agentId, avail))
                .getData();
        return getPatchResponseData(data);
    }

    @NotNull
    private PatchResponseData getPatchResponseData(JsonNode data) {
        // Any exception from mapping or from reading a null data node becomes BaseServerException
        // with one fixed message, so callers see a single failure type.
        try {
            PatchResponseData result = ServerMapper.INSTANCE.createAnyData(data, PatchResponseData.class);
            // Meta keeps the raw JSON text of the reply next to the mapped fields.
            result.setMeta(data.toString());
            return result;
        } catch (Exception e) {
            throw new BaseServerException("Unable to parse result");
        }
    }

    /**
     * A fixedDelay of 300000 ms means five minutes from the end of one run to the start of the
     * next, so runs never overlap.
     */
    @Scheduled(fixedDelay = 300000L)
    private void checkConnection() {
        try {
            // Only a failure surfaced as BaseServerException marks the agent offline; any HTTP
            // reply counts as online.
            updateHelper.ping("https://ya.ru");
            fireSwitchConnectionState(true);
        } catch (BaseServerException e) {
            fireSwitchConnectionState(false);
        }
    }

    private void fireSwitchConnectionState(boolean online) {
        // Comparing the Boolean field with a boolean unboxes it, so the null test must come first
        // to avoid a NullPointerException.
        if (this.online == null || this.online != online) {
            this.online = online;
            agentNotifier.fireNetworkChange(online);
        }
    }
}
