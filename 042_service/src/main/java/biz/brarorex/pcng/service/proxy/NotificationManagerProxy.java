/*
 * Forwards notification calls to a remote service by building string form parameters and passing
 * them to the inherited post method, under the "/primary/notification" base path given to
 * ProxyBase. Domain values are turned into strings first: users become their numeric id, and
 * reasons, methods and notification data go through DomainMarshaller. The first sendNotification
 * overload only posts if NotificationUtils says the notification should go out, while the
 * direct-message overload always posts. The email methods reject missing addresses locally before
 * any post. Setup and the low-balance client check do nothing here.
 */
package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.impl.ClientSession;

import com.google.common.collect.ImmutableList;
import com.papercut.server.lang.service.ServiceException;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class NotificationManagerProxy extends ProxyBase implements NotificationManager {

    public NotificationManagerProxy() {
        super("/primary/notification");
    }

    /**
     * Defaults are not set up on the proxy side, so calling this has no effect.
     */
    @Override
    public void setupNotificationDefaults() { /* no op for proxy */}

    @Override
    public void sendNotification(
            final User toUser,
            @Nullable final String clientMachine,
            @Nullable final String clientIP,
            final Object reason,
            @Nullable final Map<String, Object> notificationData) {
        // Passing an empty filter list means no notification method is filtered out, so both
        // overloads end up in the same posting path.
        sendNotification(
                toUser,
                clientMachine,
                clientIP,
                reason,
                notificationData,
                ImmutableList.of());
    }

    @Override
    public void sendNotification(
            final User toUser,
            @Nullable final String clientMachine,
            @Nullable final String clientIP,
            final Object reason,
            @Nullable final Map<String, Object> notificationData,
            @Nullable final List<NotificationMethod> filterOut) {

        // This gate is checked here, before any parameters are built, so a notification that would
        // not be sent costs no remote call; the method-specific overload below has no such gate.
        if (NotificationUtils.isSendNotification(getConfigManager(), toUser, reason)) {

            // Only call the proxy if the notification is to be sent.

            final MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
            // Only the user's id is sent, written as a decimal string, so the receiving side must
            // look the user up again.
            params.putSingle("user", String.valueOf(toUser.getId()));
            params.putSingle("clientMachine", clientMachine);
            params.putSingle("clientIP", clientIP);
            params.putSingle("reason", DomainMarshaller.marshalPrintReason(reason));
            // put rather than putSingle is used because the marshaller returns a list of strings,
            // each stored as a separate value under one key.
            params.put("notificationData", DomainMarshaller.marshalNotificationData(notificationData));
            params.put("filterOut", DomainMarshaller.marshalNotificationMethods(filterOut));
            // The name differs from the one used by the other overload, so the two Java overloads
            // reach separate remote operations.
            post("sendNotification1", params);
        }

    }

    /**
     * Nothing is sent from the proxy for low-balance client notices.
     */
    @Override
    public void sendLowBalanceNotificationToClientIfRequired(
            final User user,
            final ClientSession clientSession) {
        // no op for proxy
    }

    @Override
    public void sendNotification(
            final User toUser,
            @Nullable final String clientMachine,
            @Nullable final String clientIP,
            final NotificationMethod method,
            final String message,
            @Nullable final String subject) {

        final MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("user", String.valueOf(toUser.getId()));
        params.putSingle("clientMachine", clientMachine);
        params.putSingle("clientIP", clientIP);
        // The method is sent as a single marshalled string, unlike the reason-based overload,
        // which sends a list of excluded methods.
        params.putSingle("method", DomainMarshaller.marshalNotificationMethod(method));
        params.putSingle("message", message);
        params.putSingle("subject", subject);
        post("sendNotification2", params);
    }

    @Override
    public void sendEmailNotification(final String emailAddress,
                                      final String message,
                                      @Nullable final String subject) {
        // A null, empty or whitespace-only address fails here with a ServiceException and nothing
        // is posted.
        if (StringUtils.isBlank(emailAddress)) {
            throw new ServiceException("No email address specified.");
        }
        final MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("emailAddress", emailAddress);
        params.putSingle("message", message);
        params.putSingle("subject", subject);
        post("sendEmailNotification1", params);
    }

    @Override
    public void sendEmailNotification(final List<String> emailAddresses,
                                      final String message,
                                      final String subject) {
        // Only an empty list is rejected here; the addresses themselves are sent as they are, one
        // value each under "emailAddresses".
        if (emailAddresses.size() == 0) {
            throw new ServiceException("No email address specified.");
        }
        final MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.put("emailAddresses", emailAddresses);
        params.putSingle("message", message);
        params.putSingle("subject", subject);
        post("sendEmailNotification2", params);
    }

    @Override
    public void queueEmailNotification(final String emailAddress,
                                       final String message,
                                       final String subject) {
        // Same blank-address check as the single-address send; the only difference is the
        // operation name passed to post.
        if (StringUtils.isBlank(emailAddress)) {
            throw new ServiceException("No email address specified.");
        }
        final MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("emailAddress", emailAddress);
        params.putSingle("message", message);
        params.putSingle("subject", subject);
        post("queueEmailNotification", params);
    }
}
