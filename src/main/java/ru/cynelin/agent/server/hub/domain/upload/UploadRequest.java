/*
 * Builds the upload call, sending the agent id, old model and latest version as query parameters
 * instead of a request data object.
 */
package ru.cynelin.agent.server.hub.domain.upload;

import java.util.UUID;

import ru.cynelin.agent.server.domain.BaseRequest;
import ru.cynelin.agent.server.hub.HubMethodMapping;
import ru.cynelin.semver.Version;

public class UploadRequest extends BaseRequest<UploadResponseData> {
    public UploadRequest(UUID agentId, String oldModel, Version latestVersion) {
        super(UploadResponseData.class, HubMethodMapping.UPLOAD.getUrl());
        // agentId and latestVersion must be non-null, because their conversions here throw on
        // null.
        getQueryParameters().put("uuid", agentId.toString());
        getQueryParameters().put("model", oldModel);
        getQueryParameters().put("version", latestVersion.toComparableString());
    }
}
