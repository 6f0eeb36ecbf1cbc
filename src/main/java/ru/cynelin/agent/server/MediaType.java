/*
 * Content-type header values; JSON_UTF_8 renders as "application/json; charset=utf-8" through
 * toString.
 */
package ru.cynelin.agent.server;

public enum MediaType {

    JSON_UTF_8("application/json", "charset=utf-8");

    private final String header;

    MediaType(final String type, final String charset) {
        this.header = String.format("%s; %s", type, charset);
    }

    @Override
    public String toString() {
        return header;
    }

}
