/*
 * Holds one port's name, baud rate, open flag and last input time, read from capitalised JSON
 * keys.
 */
package ru.cynelin.agent.server.comproxy.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

class ComPortInfo {

    @JsonProperty("Name")
    private String name;

    @JsonProperty("BaudRate")
    private Integer baudRate;

    @JsonProperty("Opened")
    private Boolean opened;

    @JsonProperty("LastInputTime")
    private String lastInputTime;

}
