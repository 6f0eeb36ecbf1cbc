package ru.cynelin.agent.server.update.domain.update_list;

import java.util.Collections;
import java.util.List;

import ru.cynelin.agent.server.update.domain.ServerInfo;

/**
 * Patches available from a version, whether paid ones were withheld, and their description; meta
 * keeps the raw reply.
 */
public class PatchResponseData {
    private List<PatchData> patches = Collections.emptyList();
    private boolean hasForbidden;
    private Description description = new Description();
    private String meta;

    public List<PatchData> getPatches() {
        return patches;
    }

    public boolean isHasForbidden() {
        return hasForbidden;
    }

    public Description getDescription() {
        return description;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public static class Description {
        private List<ServerInfo> info = Collections.emptyList();

        public List<ServerInfo> getInfo() {
            return info;
        }
    }
}
