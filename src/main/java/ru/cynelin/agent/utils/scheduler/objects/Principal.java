package ru.cynelin.agent.utils.scheduler.objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The id attribute is what Actions Context refers to; Task uses "Author" for both.
 */
@XmlRootElement(name = "Principal")
@XmlAccessorType(XmlAccessType.FIELD)
public class Principal {
    @XmlAttribute(name = "id")
    private String id;

    @XmlElement(name = "RunLevel")
    private RunLevel runLevel;

    public RunLevel getRunLevel() {
        return runLevel;
    }

    public Principal setRunLevel(final RunLevel runLevel) {
        this.runLevel = runLevel;
        return this;
    }

    public String getId() {
        return id;
    }

    public Principal setId(final String id) {
        this.id = id;
        return this;
    }

    @Override
    public String toString() {
        return "Principal{" +
                "id='" + id + '\'' +
                ", runLevel=" + runLevel +
                '}';
    }
}
