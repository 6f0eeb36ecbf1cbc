package ru.cynelin.agent.utils.scheduler.objects;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Wrapper for the Principals element; each entry becomes one Principal child.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Principals {
    @XmlElement(name = "Principal")
    private final List<Principal> principals = new ArrayList<>();

    public void addPrincipal(final Principal principal) {
        this.principals.add(principal);
    }

    @Override
    public String toString() {
        return "Principals{" +
                "principals=" + principals +
                '}';
    }
}
