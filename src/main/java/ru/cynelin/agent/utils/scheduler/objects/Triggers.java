package ru.cynelin.agent.utils.scheduler.objects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wrapper for the Triggers element; each trigger becomes one TimeTrigger child.
 */
@XmlRootElement(name = "Triggers")
@XmlAccessorType(XmlAccessType.FIELD)
public class Triggers {

    @XmlElement(name = "TimeTrigger")
    private final List<TimeTrigger> triggers = new ArrayList<>();

    /**
     * Duplicates are kept; each added trigger is written separately.
     */
    public void addTrigger(final TimeTrigger trigger) {
        triggers.add(trigger);
    }

    @Override
    public String toString() {
        return "Triggers{" +
                "triggers=" + triggers +
                '}';
    }
}
