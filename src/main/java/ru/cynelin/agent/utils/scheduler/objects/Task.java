package ru.cynelin.agent.utils.scheduler.objects;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of the XML handed to SCHTASKS /Create /XML; field order gives element order.
 */
@XmlRootElement(name = "Task")
@XmlAccessorType(XmlAccessType.FIELD)
public class Task {

    /**
     * Written as a plain attribute named xmlns, placing the task in the Task Scheduler schema
     * namespace.
     */
    @XmlAttribute
    private final String xmlns = "http://schemas.microsoft.com/windows/2004/02/mit/task";

    @XmlAttribute
    private final String version = "1.2";

    @XmlElement(name = "Triggers")
    private final Triggers triggers = new Triggers();

    @XmlElement(name = "Principals")
    private final Principals principals = new Principals();

    /**
     * A list, so each added Setting produces its own Settings element.
     */
    @XmlElement(name = "Settings")
    private final List<Setting> settings = new ArrayList<>();

    /**
     * Replaced in the full constructor; the no-arg path keeps an Actions with context "Author" and
     * no Exec.
     */
    @XmlElement(name = "Actions")
    private Actions actions = new Actions("Author");

    public Task() {
    }

    /**
     * Builds a one-shot enabled time trigger, run at highest available level, hidden, priority 7,
     * and a new start ignored while one is running.
     */
    public Task(final LocalDateTime start, final String command) {
        this.addTrigger(new TimeTrigger(start, true));

        // Id must equal the Actions context set below.
        this.addPrincipal(new Principal().setId("Author").setRunLevel(RunLevel.HighestAvailable));

        this.addSettings(new Setting().setHidden(true).setMultipleInstancesPolicy(MultipleInstancesPolicy.IgnoreNew).setPriority(7));

        this.setActions(new Actions().setContext("Author").setExec(new Exec().setCommand(command)));
    }

    public void addTrigger(final TimeTrigger trigger) {
        this.triggers.addTrigger(trigger);
    }

    public Task addPrincipal(final Principal principal) {
        this.principals.addPrincipal(principal);
        return this;
    }

    public Task addSettings(final Setting setting) {
        this.settings.add(setting);
        return this;
    }

    public Task setActions(final Actions actions) {
        this.actions = actions;
        return this;
    }

    @Override
    public String toString() {
        return "Task{" +
                "triggers=" + triggers +
                ", principals=" + principals +
                ", settings=" + settings +
                ", actions=" + actions +
                '}';
    }
}
