/*
 * Passes AbstractBeanBinder the NotificationManager type and the bean name "notificationManager",
 * fixed at construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.NotificationManager;

public class NotificationManagerProvider extends AbstractBeanBinder<NotificationManager> {

    public NotificationManagerProvider() {
        super(NotificationManager.class, "notificationManager");
    }
}
