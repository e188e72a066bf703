package biz.brarorex.pcng.service.offline;

import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.impl.ClientSession;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.context.annotation.Profile;

/*
 * Dummy implementation that follows a Null Object pattern to disable calls intended for the primary
 * server.
 */
@Profile("siteServer")
public class NotificationManagerOffline implements NotificationManager
{

    /**
     * Drops the notification. Nothing is stored here for later delivery.
     */
    @Override
    public void sendNotification(final User toUser, final @Nullable String clientMachine,
                                 final @Nullable String clientIP, final Object reason,
                                 final @Nullable Map<String, Object> notificationData)
    {
        // nothing
    }

    @Override
    public void sendNotification(final User toUser, final @Nullable String clientMachine,
                                 final @Nullable String clientIP, final NotificationMethod method, final String message,
                                 final @Nullable String subject)
    {
        // nothing
    }

    @Override
    public void sendEmailNotification(final String emailAddress, final String message, final @Nullable String subject)
    {
        // nothing
    }

    @Override
    public void sendEmailNotification(final List<String> emailAddresses, final String message, final String subject)
    {
        // nothing
    }

    /**
     * Despite the name, nothing is queued. The email is discarded.
     */
    @Override
    public void queueEmailNotification(final String emailAddress, final String message, final String subject)
    {
        // nothing
    }

    /**
     * No defaults are created offline.
     */
    @Override
    public void setupNotificationDefaults()
    {
        // nothing
    }

    /**
     * No low-balance notice is sent, whatever the balance.
     */
    @Override
    public void sendLowBalanceNotificationToClientIfRequired(final User user, final ClientSession clientSession)
    {
        // nothing
    }

    @Override
    public void sendNotification(final User toUser, final @Nullable String clientMachine,
                                 final @Nullable String clientIP, final Object reason, final @Nullable Map<String, Object> notificationData,
                                 final @Nullable List<NotificationMethod> filterOut)
    {
        // nothing
    }

    /**
     * Recipients and data are ignored.
     */
    @Override
    public void sendNotification(final List<String> recipients, final Object reason,
                                 @Nullable
                                 final Map<String, Object> notificationData)
    {
        // nothing
    }

}
