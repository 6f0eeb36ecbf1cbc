package ru.cynelin.agent.server.update.domain.update_list;

import ru.cynelin.semver.Version;

/**
 * One patch: the versions it goes between and the file that carries it.
 */
public class PatchData {
    private Versions version;
    private FileData file;

    public Versions getVersion() {
        return version;
    }

    public FileData getFile() {
        return file;
    }

    public static class Versions {
        private Version from;
        private Version to;

        public Version getTo() {
            return to;
        }
    }

    public static class FileData {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
