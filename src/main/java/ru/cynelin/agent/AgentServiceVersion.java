package ru.cynelin.agent;

import ru.cynelin.semver.Version;

/**
 * Version of this agent, sent to the hub, the update and statistics servers.
 */
public class AgentServiceVersion {

    public static final Version VERSION = Version.of(1, 0, 0);

    private AgentServiceVersion() {
    }
}
