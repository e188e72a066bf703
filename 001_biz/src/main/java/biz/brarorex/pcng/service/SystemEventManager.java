package biz.brarorex.pcng.service;

import org.springframework.context.ApplicationEvent;

/** Common Service for publishing system events similar to what is found in Spring */
public interface SystemEventManager
{

    /**
     * Publishes an application event to all listeners.
     *
     * @param event the event to publish
     */
    void publishEvent( SystemEvent event );

    /**
     * Common event class used to derive application specific events. The objects of this class
     * must have a system wide scope and therefore whenever possible this class should be used
     * for system wide integration purposes that do not fit in any of the available system services.
     */
    public static abstract class SystemEvent extends ApplicationEvent
    {

        /**
         * A fixed id keeps the serialized form of this class stable. Changing it makes previously
         * serialized instances fail to deserialize.
         */
        private static final long serialVersionUID = -338846323067172239L;

        /**
         * Default constructor that takes the source class into account.
         *
         * @param source source class for which the event is created
         */
        public SystemEvent( Object source )
        {
            // Spring's ApplicationEvent passes the source on to java.util.EventObject, which
            // throws IllegalArgumentException for a null source. Every SystemEvent therefore needs
            // a non-null source.
            super( source );
        }

    }
}
