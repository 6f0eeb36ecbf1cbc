package ru.cynelin.agent.server.update.domain;

import ru.cynelin.semver.Version;

/**
 * The newest version the update server holds; null when there is no update.
 */
public class UpdateResponseData {
    private Version version;

    public Version getVersion() {
        return version;
    }
}
