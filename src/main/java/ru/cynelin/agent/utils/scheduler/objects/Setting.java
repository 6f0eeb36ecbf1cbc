package ru.cynelin.agent.utils.scheduler.objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Serialized as the Settings element through the list field in Task.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Setting {

    @XmlElement(name = "MultipleInstancesPolicy")
    private MultipleInstancesPolicy multipleInstancesPolicy;

    /**
     * Primitive, so Hidden is always written and is false unless set.
     */
    @XmlElement(name = "Hidden")
    private boolean hidden;

    /**
     * Boxed, so a null priority leaves the Priority element out entirely.
     */
    @XmlElement(name = "Priority")
    private Integer priority;


    public MultipleInstancesPolicy getMultipleInstancesPolicy() {
        return multipleInstancesPolicy;
    }

    public Setting setMultipleInstancesPolicy(MultipleInstancesPolicy multipleInstancesPolicy) {
        this.multipleInstancesPolicy = multipleInstancesPolicy;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public Setting setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public Integer getPriority() {
        return priority;
    }

    public Setting setPriority(Integer priority) {
        this.priority = priority;
        return this;
    }

    @Override
    public String toString() {
        return "Setting{" +
                "multipleInstancesPolicy=" + multipleInstancesPolicy +
                ", hidden=" + hidden +
                ", priority=" + priority +
                '}';
    }
}
