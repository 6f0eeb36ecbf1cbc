/*
 * Describes an OFD provider's connection settings (name, INN, server host and port, check URL)
 * plus an internal id and sort order. Instances come from the public constructors, from a string
 * map, or from chained setters. isValid and getInvalidFields then report which required fields are
 * filled. The id drives isNull, isCustom and isNotCynelin. equals and hashCode cover the same
 * seven fields, so they stay consistent with each other.
 */
package ru.cynelin.agent.common;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class OfdProvider {

    private static final String CUSTOM_PROVIDER_ID = "custom";
    public static final String KABINET_PROVIDER_ID = "kabinet";
    public static final String CYNELIN_PROVIDER_ID = "cynelin";

    /**
     * Shared static instance whose only set field is id, so isCustom is true and isValid is false
     * for it.
     */
    public static final OfdProvider CUSTOM_PROVIDER = new OfdProvider().setId(CUSTOM_PROVIDER_ID);

    @JsonIgnore private String id;
    @JsonIgnore private int order;
    @JsonProperty(value = "name") private String name;
    @JsonProperty(value = "inn") private String inn;
    @JsonProperty(value = "server_host") private String host;
    /**
     * Boxed so that equals can handle null. However getPort unboxes it and throws a
     * NullPointerException while it is null.
     */
    @JsonProperty(value = "server_port") private Integer port;
    @JsonProperty(value = "check_url") private String url;

    public OfdProvider() {
    }

    public OfdProvider(String id, String name, String inn, String host, Integer port, String url) {
        // Public construction always gives order 0; only the private constructor takes another
        // order.
        this(id, 0, name, inn, host, port, url);
    }

    private OfdProvider(String id, int order, String name, String inn, String host, Integer port, String url) {
        this.id = id;
        this.order = order;
        this.name = name;
        this.inn = inn;
        this.host = host;
        this.port = port;
        this.url = url;
    }

    /**
     * Reads the JSON key names and leaves id and order unset, so the result reports isNull. A
     * missing or non-numeric server_port makes Integer.parseInt throw NumberFormatException.
     */
    public OfdProvider(Map<String, String> ofdProvider) {
        this.name = ofdProvider.get("name");
        this.inn = ofdProvider.get("inn");
        this.host = ofdProvider.get("server_host");
        this.port = Integer.parseInt(ofdProvider.get("server_port"));
        this.url = ofdProvider.get("check_url");
    }

    public String getId() {
        return id;
    }

    public OfdProvider setId(String id) {
        this.id = id;
        return this;
    }

    public Integer getOrder() {
        return order;
    }

    public OfdProvider setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getInn() {
        return inn;
    }

    public OfdProvider setInn(String inn) {
        this.inn = inn;
        return this;
    }

    public String getHost() {
        return host;
    }

    public OfdProvider setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public OfdProvider setPort(int port) {
        this.port = port;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public OfdProvider setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * True when id is null or empty, which is how both the no-arg and map constructors leave it.
     */
    public boolean isNull() {
        return isEmpty(id);
    }

    /**
     * A port of 0 counts as missing, the same as null. The url is not required.
     */
    public boolean isValid() {
        return port != null && port != 0
            && isNotEmpty(id)
            && isNotEmpty(name)
            && isNotEmpty(inn)
            && isNotEmpty(host);
    }

    public boolean isInvalid() {
        return !isValid();
    }

    /**
     * Lists missing fields in display order: name, host, port, INN. It does not check id, so an
     * object invalid only because of an empty id yields an empty list.
     */
    public List<String> getInvalidFields() {
        List<String> result = new LinkedList<>();
        if (isEmpty(name))
            result.add("Название ОФД");

        if (isEmpty(host))
            result.add("Адрес сервера");

        if (port == null || port == 0)
            result.add("Порт сервера");

        if (isEmpty(inn))
            result.add("ИНН оператора фискальных данных");

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OfdProvider that = (OfdProvider) o;
        // Null-safe comparisons: each negated ternary is true when both values are null or both
        // are equal.
        return order == that.order &&
            !(port != null ? !port.equals(that.port) : that.port != null) && // port equals
            !(id != null ? !id.equals(that.id) : that.id != null) && // id equals
            !(name != null ? !name.equals(that.name) : that.name != null) && // name equals
            !(inn != null ? !inn.equals(that.inn) : that.inn != null) && // inn equals
            !(host != null ? !host.equals(that.host) : that.host != null) && // host equals
            !(url != null ? !url.equals(that.url) : that.url != null); // url equals
    }

    @Override
    public String toString() {
        return "OfdProvider{" +
            "id='" + id + '\'' +
            ", order=" + order +
            ", name='" + name + '\'' +
            ", inn='" + inn + '\'' +
            ", host='" + host + '\'' +
            ", port=" + port +
            ", url=" + url +
            '}';
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal providers hash alike.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + order;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (inn != null ? inn.hashCode() : 0);
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + (port != null ? port.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    /**
     * Matches ignoring case, and a null id counts as not Cynelin.
     */
    public boolean isNotCynelin() {
        return !CYNELIN_PROVIDER_ID.equalsIgnoreCase(id);
    }

    /**
     * Case-insensitive, so "Custom" also matches; false for a null id.
     */
    public boolean isCustom() {
        return CUSTOM_PROVIDER_ID.equalsIgnoreCase(id);
    }
}
