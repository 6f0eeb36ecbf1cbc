package ru.cynelin.agent.server.update.domain;

import java.util.Collections;
import java.util.List;

/**
 * One section of an update's description: a header and its items.
 */
public class ServerInfo {
    private String header;
    private List<String> content = Collections.emptyList();

    public String getHeader() {
        return header;
    }

    public List<String> getContent() {
        return content;
    }
}
