/*
 * Exposes the notification manager over JSON POST endpoints under /primary/notification. Each
 * endpoint reads plain fields from Params and decodes the serialized reason, method or
 * notification data with DomainMarshaller. The user id is resolved to an existing User, and the
 * matching NotificationManager overload on this class forwards to the injected
 * _notificationManager. Every endpoint returns an empty 200 response once the call completes;
 * exceptions from decoding, user lookup or sending propagate instead.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.util.ApplicationException;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

@Path(NotificationManagerResource.PATH)
public class NotificationManagerResource implements NotificationManager {

    public final static String PATH = "/primary/notification";

    @Inject
    private NotificationManager _notificationManager;

    @Inject
    private UserManager _userManager;

    @POST
    @Path("sendNotification1/{uuid}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response sendNotification1(Params params) {
        Long userId = params.getLong("user");
        String clientMachine = params.getString("clientMachine");
        String clientIP = params.getString("clientIP");
        String serializedReason = params.getString("reason");
        List<String> serializedNotificationData = params.getStringList("notificationData");
        List<String> filteredNotificationMethods = params.getStringList("filterOut");

        // Unmarshal nested/serialized arguments then delegate
        Object reason = DomainMarshaller.unmarshalPrintReason(serializedReason);
        Map<String, Object> notificationData = DomainMarshaller.unmarshalNotificationData(serializedNotificationData);
        List<NotificationMethod> filterOut = DomainMarshaller.unmarshalNotificationMethods(filteredNotificationMethods);

        // The user is looked up before sending, so an unknown id fails with ApplicationException
        // and nothing is sent.
        sendNotification(getExistingUserById(userId), clientMachine, clientIP, reason,
            notificationData, filterOut);

        return Response.ok().build();
    }

    /**
     * Turns a null lookup result into an ApplicationException that names the missing id, so the
     * overloads always receive a non-null User.
     */
    private User getExistingUserById(Long userId) {
        return Optional.ofNullable(
            _userManager.getUserById(userId)).orElseThrow(() -> new ApplicationException(
            "Target user: " + userId + " required by operation not found"));
    }

    @Override
    public void sendNotification(User toUser, @Nullable String clientMachine,
        @Nullable String clientIP, Object reason, @Nullable Map<String, Object> notificationData) {

        // The five-argument form passes no exclusion list to the delegate.
        _notificationManager.sendNotification(toUser, clientMachine, clientIP, reason,
            notificationData);
    }

    @POST
    @Path("sendNotification2/{uuid}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response sendNotification2(Params params) {
        Long userId = params.getLong("user");
        String clientMachine = params.getString("clientMachine");
        String clientIP = params.getString("clientIP");
        String serializedMethod = params.getString("method");
        String message = params.getString("message");
        String subject = params.getString("subject");

        // Unmarshal nested/serialized arguments then delegate
        NotificationMethod method = DomainMarshaller.unmarshalNotificationMethod(serializedMethod);

        // The decoded method is passed through unchecked to the delegate together with the raw
        // message and subject.
        sendNotification(getExistingUserById(userId), clientMachine, clientIP, method, message,
            subject);

        return Response.ok().build();
    }

    @Override
    public void sendNotification(User toUser, @Nullable String clientMachine,
        @Nullable String clientIP, NotificationMethod method, String message,
        @Nullable String subject) {
        _notificationManager.sendNotification(toUser, clientMachine, clientIP, method, message,
            subject);
    }

    @Override
    public void setupNotificationDefaults() {

    }

    @Override
    public void sendNotification(User toUser, @Nullable String clientMachine,
        @Nullable String clientIP, Object reason, @Nullable Map<String, Object> notificationData,
        @Nullable List<NotificationMethod> filterOut) {
        _notificationManager.sendNotification(toUser, clientMachine, clientIP, reason,
            notificationData, filterOut);
    }


    @Override
    public void sendNotification(List<String> recipients, Object reason,
        @org.jetbrains.annotations.Nullable Map<String, Object> notificationData) {

    }

    @POST
    @Path("sendEmailNotification1/{uuid}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response sendEmailNotification1(Params params) {
        String emailAddress = params.getString("emailAddress");
        String message = params.getString("message");
        String subject = params.getString("subject");

        // Address, message and subject are passed as received, with no decoding step.
        sendEmailNotification(emailAddress, message, subject);

        return Response.ok().build();
    }

    @Override
    public void sendEmailNotification(String emailAddress, String message,
        @Nullable String subject) {
        _notificationManager.sendEmailNotification(emailAddress, message, subject);
    }

    @POST
    @Path("sendEmailNotification2/{uuid}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response sendEmailNotification2(Params params) {
        List<String> emailAddresses = params.getStringList("emailAddresses");
        String message = params.getString("message");
        String subject = params.getString("subject");

        // The whole address list goes to the delegate in a single call rather than one call per
        // address.
        sendEmailNotification(emailAddresses, message, subject);

        return Response.ok().build();
    }

    @Override
    public void sendEmailNotification(List<String> emailAddresses, String message, String subject) {
        _notificationManager.sendEmailNotification(emailAddresses, message, subject);
    }

    @POST
    @Path("queueEmailNotification/{uuid}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response queueEmailNotificationImpl(Params params) {
        String emailAddress = params.getString("emailAddress");
        String message = params.getString("message");
        String subject = params.getString("subject");

        queueEmailNotification(emailAddress, message, subject);

        return Response.ok().build();
    }

    @Override
    public void queueEmailNotification(String emailAddress, String message, String subject) {
        _notificationManager.queueEmailNotification(emailAddress, message, subject);
    }

    @Override
    public void sendLowBalanceNotificationToClientIfRequired(User user,
        ClientSession clientSession) {
    }

}
