package ru.cynelin.agent.utils.scheduler.objects;

import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.datatype.XMLGregorianCalendar;

import ru.cynelin.utils.time.DateConverters;

/**
 * StartBoundary goes through DateTimeAdapter, so it carries the local time with no offset.
 */
@XmlRootElement(name = "TimeTrigger")
@XmlAccessorType(XmlAccessType.FIELD)
public class TimeTrigger {
    @XmlElement(name = "StartBoundary")
    @XmlJavaTypeAdapter(DateTimeAdapter.class)
    private XMLGregorianCalendar startBoundary;

    /**
     * Primitive, so Enabled is always written and is false unless set.
     */
    @XmlElement(name = "Enabled")
    private boolean enabled;

    public TimeTrigger() {
    }

    /**
     * Enabled is set first; converting a null date-time depends on DateConverters.
     */
    public TimeTrigger(final LocalDateTime localDateTime, final boolean enabled) {
        this.setEnabled(enabled);
        this.setStartBoundary(DateConverters.toXMLGregorianCalendar(localDateTime));
    }

    public XMLGregorianCalendar getStartBoundary() {
        return startBoundary;
    }

    public void setStartBoundary(final XMLGregorianCalendar startBoundary) {
        this.startBoundary = startBoundary;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "TimeTrigger{" +
                "startBoundary=" + startBoundary +
                ", enabled=" + enabled +
                '}';
    }
}
