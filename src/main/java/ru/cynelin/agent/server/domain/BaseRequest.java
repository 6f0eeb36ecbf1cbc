/*
 * Describes one outgoing request: the class a reply should be read into, the target URL, header
 * and query parameters, and an optional UUID and payload. Jackson skips every field marked
 * @JsonIgnore, so only uuid and data go into a serialized body. The setters for uuid, query and
 * header parameters return this so calls can be chained.
 */
package ru.cynelin.agent.server.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BaseRequest<T>
{
    private UUID uuid;
    private BaseRequestData data;
    @JsonIgnore
    private final Class<T> responseType;
    @JsonIgnore
    private final String url;
    @JsonIgnore
    private Map<String, String> headerParameters = Collections.emptyMap();
    @JsonIgnore
    private Map<String, String> queryParameters = new HashMap<>();

    /**
     * uuid and data stay null until set through a setter or a longer constructor.
     */
    public BaseRequest(Class<T> responseType, String url)
    {
        this.responseType = responseType;
        this.url = url;
    }

    public BaseRequest(Class<T> responseType, String url, UUID uuid)
    {
        this.responseType = responseType;
        this.url = url;
        this.uuid = uuid;
    }

    public BaseRequest(Class<T> responseType, String url, UUID uuid, BaseRequestData data)
    {
        this.responseType = responseType;
        this.url = url;
        this.uuid = uuid;
        this.data = data;
    }

    public Map<String, String> getQueryParameters()
    {
        return queryParameters;
    }

    public BaseRequest<T> setQueryParameters(Map<String, String> queryParameters)
    {
        // The map is kept by reference, not copied, so later changes the caller makes to it show
        // up in this request.
        this.queryParameters = queryParameters;
        return this;
    }

    public Map<String, String> getHeaderParameters()
    {
        return headerParameters;
    }

    public BaseRequest<T> setHeaderParameters(Map<String, String> headerParameters)
    {
        this.headerParameters = headerParameters;
        return this;
    }

    public Class<T> getResponseType()
    {
        return responseType;
    }

    public String getUrl()
    {
        return url;
    }

    public UUID getUuid()
    {
        return uuid;
    }

    public BaseRequest<T> setUuid(UUID uuid)
    {
        this.uuid = uuid;
        return this;
    }

    public void setData(BaseRequestData data)
    {
        this.data = data;
    }

    public BaseRequestData getData()
    {
        return this.data;
    }
}
