/*
 * Carries the comproxy version from a JSON response, and falls back to version 2.3.7 when no
 * version was set or it could not be parsed.
 */
package ru.cynelin.agent.server.comproxy.domain;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;

import ru.cynelin.agent.server.update.domain.UpdateBaseResponse;
import ru.cynelin.semver.Version;

public class ComProxyInfoData extends UpdateBaseResponse {

    // Версия по умолчанию, если версия comproxy не определена
    private static final Version OLD_COMPROXY_VERSION = Version.of(2, 3, 7);

    /**
     * The alias with a trailing space also accepts a key written as "Version ".
     */
    @JsonAlias({"Version ", "Version"})
    private Version version;

    public ComProxyInfoData() {}

    public ComProxyInfoData(String version) {
        // A string that fails to parse leaves version null, so getVersion returns the fallback.
        try {this.version = Version.of(version);} catch (Exception ignored){}
    }

    /**
     * Unlike getVersion, this applies no fallback: a null version shows a fixed placeholder text.
     */
    @JsonIgnore
    public String getVersionAsString() {
        return Optional.ofNullable(version)
                .map(Version::toString)
                .orElse("Не доступно");
    }

    public Version getVersion() {
        return ObjectUtils.defaultIfNull(version, OLD_COMPROXY_VERSION);
    }
}
