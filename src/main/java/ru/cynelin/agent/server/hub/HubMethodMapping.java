/*
 * Lists the hub API methods together with their protocol versions. getUrl joins the two into a
 * relative path, for example POLL gives "poll/v3" and UPLOAD gives "viki/upload/v1".
 */
package ru.cynelin.agent.server.hub;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum HubMethodMapping
{
    REGISTER("register", 1),
    UNREGISTER("unregister", 1),
    KKT_REGISTER("kkt_register_info", 1),
    POLL("poll", 3),
    HANDSHAKE("handshake", 2),
    COUNTERS("counters_report", 1),
    REGISTRATION("registration_report", 1),
    CASH_INFO("cash_info_report", 1),
    WHO_AM_I("who_am_i", 1),
    MAKE_ORDER("make_order", 1),
    UPLOAD("viki/upload", 1);

    private String method;
    private Integer version;

    HubMethodMapping(String method, int version)
    {
        this.method = method;
        this.version = version;
    }

    public String getMethod()
    {
        return method;
    }

    public Integer getVersion()
    {
        return this.version;
    }

    public String getUrl()
    {
        return this.method + "/v" + this.version;
    }

    /**
     * Builds a map from method name to version, for example "handshake" to 2. Collectors.toMap
     * throws IllegalStateException on a duplicate key, so every constant's method string must stay
     * unique.
     */
    public static Map<String, Integer> toMap()
    {
        return Arrays.stream(HubMethodMapping.values())
                .collect(Collectors.toMap(HubMethodMapping::getMethod, HubMethodMapping::getVersion));
    }
}
