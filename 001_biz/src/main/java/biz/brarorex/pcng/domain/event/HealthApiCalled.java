package biz.brarorex.pcng.domain.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published by the health and statistics controllers each time one of their APIs is called. The
 * call time is the event's timestamp.
 */
public class HealthApiCalled extends ApplicationEvent {

    /**
     * The kind of health API that was called.
     */
    public enum Type {
        Advanced,
        Simple,
        Stats,
        Individual,
        Jobs
    }

    private final Type type;

    public HealthApiCalled(Object source, Type type) {
        super(source);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
