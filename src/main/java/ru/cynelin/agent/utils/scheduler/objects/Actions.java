package ru.cynelin.agent.utils.scheduler.objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Maps to the Actions element; Context names the principal whose id the action runs under.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Actions {
    @XmlAttribute(name = "Context")
    private String context;

    @XmlElement(name = "Exec")
    private Exec exec;

    /**
     * No-arg constructor is required by JAXB.
     */
    public Actions() {
    }

    /**
     * Sets only the context; exec stays null until setExec is called.
     */
    public Actions(final String context){
        this.context = context;
    }

    public String getContext() {
        return context;
    }

    public Actions setContext(final String context) {
        this.context = context;
        return this;
    }

    public Exec getExec() {
        return exec;
    }

    public Actions setExec(final Exec exec) {
        this.exec = exec;
        return this;
    }

    @Override
    public String toString() {
        return "Actions{" +
                "context='" + context + '\'' +
                ", exec=" + exec +
                '}';
    }
}
