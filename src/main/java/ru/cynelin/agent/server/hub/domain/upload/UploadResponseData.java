package ru.cynelin.agent.server.hub.domain.upload;

import java.util.Map;

/**
 * Where and how the log archive is to be uploaded.
 */
public class UploadResponseData {
    private String id;
    private String url;
    private Map<String, String> headers;
    private Map<String, String> parameters;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
