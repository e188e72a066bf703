/*
 * Forwards notifications from a site to the parent under /primary/notification. Each call's
 * arguments are packed into multivalued parameters, with domain values marshalled to strings.
 * Notification defaults, list-recipient notifications and low-balance client notifications do
 * nothing here. The email methods reject a missing address locally before any request is made.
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

    @Override
    public void setupNotificationDefaults() {
        // Not implemented for proxy
    }

    @Override
    public void sendNotification(User toUser,
            @Nullable String clientMachine,
            @Nullable String clientIP,
            Object reason,
            @Nullable Map<String, Object> notificationData) {
        // Delegates with an empty list, so this overload always sends an empty filterOut
        // parameter.
        sendNotification(toUser, clientMachine, clientIP, reason, notificationData, ImmutableList.of());
    }

    @Override
    public void sendNotification(User toUser,
            @Nullable String clientMachine,
            @Nullable String clientIP,
            Object reason,
            @Nullable Map<String, Object> notificationData,
            @Nullable List<NotificationMethod> filterOut) {
        // Decided locally from the site's config, so a notification that would not be sent costs
        // no round trip to the parent.
        if (NotificationUtils.isSendNotification(getConfigManager(), toUser, reason)) {
            MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
            // Only the user's id is sent, as a decimal string.
            params.putSingle("user", String.valueOf(toUser.getId()));
            params.putSingle("clientMachine", clientMachine);
            params.putSingle("clientIP", clientIP);
            params.putSingle("reason", DomainMarshaller.marshalPrintReason(reason));
            // put rather than putSingle because each of these marshallers returns a list of values
            // for one key.
            params.put("notificationData", DomainMarshaller.marshalNotificationData(notificationData));
            params.put("filterOut", DomainMarshaller.marshalNotificationMethods(filterOut));
            // Each overload posts to its own numbered path, keeping this one apart from the
            // method-and-message overload that posts to sendNotification2.
            post("sendNotification1", params);
        }
    }

    @Override
    public void sendNotification(List<String> recipients, Object reason, @Nullable Map<String, Object> notificationData) {
        // Not implemented for proxy
    }

    @Override
    public void sendNotification(User toUser, @Nullable String clientMachine, @Nullable String clientIP,
            NotificationMethod method, String message, @Nullable String subject) {
        // Sent unconditionally: unlike the reason-based overload, no local isSendNotification
        // check applies here.
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("user", String.valueOf(toUser.getId()));
        params.putSingle("clientMachine", clientMachine);
        params.putSingle("clientIP", clientIP);
        params.putSingle("method", DomainMarshaller.marshalNotificationMethod(method));
        params.putSingle("message", message);
        params.putSingle("subject", subject);
        post("sendNotification2", params);
    }

    @Override
    public void sendEmailNotification(String emailAddress, String message, @Nullable String subject) {
        // Blank covers null, empty and whitespace-only addresses, each failing with a
        // ServiceException before any request.
        if (StringUtils.isBlank(emailAddress)) {
            throw new ServiceException("No email address specified.");
        }

        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("emailAddress", emailAddress);
        params.putSingle("message", message);
        params.putSingle("subject", subject);
        post("sendEmailNotification1", params);
    }

    @Override
    public void sendEmailNotification(List<String> emailAddresses, String message, String subject) {
        // Only an empty list is rejected; the whole list goes out under one repeated
        // emailAddresses key.
        if (emailAddresses.size() == 0) {
            throw new ServiceException("No email address specified.");
        }

        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.put("emailAddresses", emailAddresses);
        params.putSingle("message", message);
        params.putSingle("subject", subject);
        post("sendEmailNotification2", params);
    }

    @Override
    public void queueEmailNotification(String emailAddress, String message, String subject) {
        if (StringUtils.isBlank(emailAddress)) {
            throw new ServiceException("No email address specified.");
        }

        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("emailAddress", emailAddress);
        params.putSingle("message", message);
        params.putSingle("subject", subject);
        // Posts to a separate queue endpoint, with the same blank-address check and parameters as
        // the single-address send.
        post("queueEmailNotification", params);
    }

    @Override
    public void sendLowBalanceNotificationToClientIfRequired(User user, ClientSession clientSession) {
        // Not implemented for proxy
    }
}
