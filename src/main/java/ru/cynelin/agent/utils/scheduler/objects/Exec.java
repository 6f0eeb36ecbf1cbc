package ru.cynelin.agent.utils.scheduler.objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Maps to the Exec element; only the Command child is written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Exec {
    @XmlElement(name = "Command")
    private String command;

    public String getCommand() {
        return command;
    }

    /**
     * Returns this so the call can be chained while building a Task.
     */
    public Exec setCommand(final String command) {
        this.command = command;
        return this;
    }

    @Override
    public String toString() {
        return "Exec{" +
                "command='" + command + '\'' +
                '}';
    }
}
