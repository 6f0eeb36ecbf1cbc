/*
 * Holds the owner string from a registration reply; the setter returns this for chaining.
 */
package ru.cynelin.agent.server.hub.domain.register;

public class RegisterResponseData {
    private String owner;

    public String getOwner() {
        return owner;
    }

    public RegisterResponseData setOwner(String owner) {
        this.owner = owner;
        return this;
    }
}
