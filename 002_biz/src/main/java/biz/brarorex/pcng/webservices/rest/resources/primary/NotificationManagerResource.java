/*
 * Makes notification sending reachable over HTTP POST: each endpoint unmarshals its form
 * parameters, calls the matching NotificationManager method implemented on this class, and that
 * method forwards to the injected NotificationManager. Endpoints that target a user receive a
 * numeric id and resolve it through the injected UserManager first, so an unknown id fails the
 * request with ApplicationException before anything is sent. Each endpoint answers 200 with no
 * body once the delegate returns, and exceptions propagate to the runtime. The {uuid} path segment
 * is matched but is bound to no parameter.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import static biz.brarorex.pcng.domain.DomainMarshaller.unmarshalNotificationData;
import static biz.brarorex.pcng.domain.DomainMarshaller.unmarshalNotificationMethod;
import static biz.brarorex.pcng.domain.DomainMarshaller.unmarshalNotificationMethods;
import static biz.brarorex.pcng.domain.DomainMarshaller.unmarshalPrintReason;

import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.util.ApplicationException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Exposes the {@link NotificationManager} as a JSON resource for secondaries (replicas) to
 * access it.<br>
 * <p>
 * This class delegates the task to an actual NotificationManager implementation that is injected
 * into this JSON resource.
 *
 * @see NotificationManager for additional documentation.
 */
@Path(NotificationManagerResource.PATH)
public class NotificationManagerResource implements NotificationManager {

  public static final String PATH = "/primary/notification";

  /**
   * Injected at runtime.
   */
  @Context
  private NotificationManager _notificationManager;

  /**
   * Injected at runtime.
   */
  @Context
  private UserManager _userManager;

  // ===========================================================================

  @POST
  @Path("sendNotification1/{uuid}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response sendNotification1(
      @FormParam("user") final Long userId,
      @FormParam("clientMachine") final String clientMachine,
      @FormParam("clientIP") final String clientIP,
      @FormParam("reason") final String serializedReason,
      @FormParam("notificationData") final List<String> serializedNotificationData,
      @FormParam("filterOut") final List<String> filteredNotificationMethods) {

    // The reason is held as a plain Object because the overload it feeds takes the reason untyped;
    // unmarshalPrintReason decides its concrete type.
    Object reason = unmarshalPrintReason(serializedReason);
    // The repeated notificationData form field arrives as a list of strings and is rebuilt into a
    // key-to-value map for the delegate.
    Map<String, Object> notificationData =
        unmarshalNotificationData(serializedNotificationData);
    // filterOut lists the notification methods the delegate is told to leave out for this message.
    final List<NotificationMethod> filterOut =
        unmarshalNotificationMethods(filteredNotificationMethods);

    // Passing filterOut selects the six-argument Object-reason overload; the user lookup in the
    // argument list runs first, so a missing user means no notification is attempted.
    sendNotification(getExistingUserById(userId), clientMachine, clientIP, reason,
        notificationData, filterOut);

    return Response.ok().build();
  }

  private User getExistingUserById(@FormParam("user") Long userId) {
    // Optional.ofNullable turns a null from getUserById into the exception, so for example id 7
    // with no matching user fails with "Target user: 7 required by operation not found".
    return Optional.ofNullable(_userManager.getUserById(userId)).orElseThrow(
        () -> new ApplicationException("Target user: " + userId + " required by operation not"
            + " found"));
  }

  /*
   * @see biz.brarorex.pcng.service.NotificationManager#sendNotification(biz.brarorex.pcng.domain.User,
   * java.lang.String, java.lang.String, java.lang.Object, java.util.Map)
   */
  @Override
  public void sendNotification(final User toUser,
      @Nullable final String clientMachine,
      @Nullable final String clientIP,
      final Object reason,
      @Nullable final Map<String, Object> notificationData) {
    // This overload carries no filter list; it forwards the arguments unchanged, including any
    // null client machine, IP or data map.
    _notificationManager.sendNotification(toUser, clientMachine, clientIP, reason,
        notificationData);
  }

  // ===========================================================================

  @POST
  @Path("sendNotification2/{uuid}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response sendNotification2(
      @FormParam("user") final Long userId,
      @FormParam("clientMachine") final String clientMachine,
      @FormParam("clientIP") final String clientIP,
      @FormParam("method") final String serializedMethod,
      @FormParam("message") final String message,
      @FormParam("subject") final String subject) {

    // The single NotificationMethod built here gives the method-plus-message overload of
    // sendNotification, not the Object-reason one.
    NotificationMethod method = unmarshalNotificationMethod(serializedMethod);

    // Because method is typed NotificationMethod and message and subject are Strings, overload
    // resolution picks the six-argument method, message and subject variant below.
    sendNotification(getExistingUserById(userId), clientMachine, clientIP, method, message,
        subject);

    return Response.ok().build();
  }

  /*
   * @see biz.brarorex.pcng.service.NotificationManager#sendNotification(biz.brarorex.pcng.domain.User,
   * java.lang.String, java.lang.String, biz.brarorex.pcng.domain.NotificationMethod,
   * java.lang.String, java.lang.String)
   */
  @Override
  public void sendNotification(final User toUser,
      @Nullable final String clientMachine,
      @Nullable final String clientIP,
      final NotificationMethod method,
      final String message,
      @Nullable final String subject) {
    // subject may be null per its annotation and is handed on as given.
    _notificationManager.sendNotification(toUser, clientMachine, clientIP, method, message,
        subject);
  }

  // ===========================================================================

  @Override
  public void setupNotificationDefaults() {
  } // Not applicable in api

  // ===========================================================================

  /*
   * @see biz.brarorex.pcng.service.NotificationManager#sendNotification(biz.brarorex.pcng.domain.User,
   * java.lang.String, java.lang.String, java.lang.Object, java.util.Map, java.util.List)
   */
  @Override
  public void sendNotification(final User toUser,
      @Nullable final String clientMachine,
      @Nullable final String clientIP,
      final Object reason,
      @Nullable final Map<String, Object> notificationData,
      @Nullable final List<NotificationMethod> filterOut) {
    // filterOut is forwarded as received, null included.
    _notificationManager.sendNotification(toUser, clientMachine, clientIP, reason,
        notificationData, filterOut);
  }

  // ===========================================================================

  @POST
  @Path("sendEmailNotification1/{uuid}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response sendEmailNotification1(
      @FormParam("emailAddress") final String emailAddress,
      @FormParam("message") final String message,
      @FormParam("subject") final String subject) {

    // A single String address selects the one-address overload rather than the list overload.
    sendEmailNotification(emailAddress, message, subject);

    return Response.ok().build();
  }

  /*
   * @see biz.brarorex.pcng.service.NotificationManager#sendEmailNotification(java.lang.String,
   * java.lang.String, java.lang.String)
   */
  @Override
  public void sendEmailNotification(final String emailAddress, final String message,
      @Nullable final String subject) {
    // Forwards the single address, message and possibly null subject without checking them.
    _notificationManager.sendEmailNotification(emailAddress, message, subject);
  }

  // ===========================================================================

  @POST
  @Path("sendEmailNotification2/{uuid}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response sendEmailNotification2(
      @FormParam("emailAddresses") final List<String> emailAddresses,
      @FormParam("message") final String message,
      @FormParam("subject") final String subject) {

    // The repeated emailAddresses form field is collected into a List, which selects the list
    // overload.
    sendEmailNotification(emailAddresses, message, subject);

    return Response.ok().build();
  }

  /*
   * @see biz.brarorex.pcng.service.NotificationManager#sendEmailNotification(java.util.List,
   * java.lang.String, java.lang.String)
   */
  @Override
  public void sendEmailNotification(final List<String> emailAddresses, final String message,
      final String subject) {
    // The address list is forwarded as received, with no check for an empty list.
    _notificationManager.sendEmailNotification(emailAddresses, message, subject);
  }

  // ===========================================================================

  @POST
  @Path("queueEmailNotification/{uuid}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response queueEmailNotificationImpl(
      @FormParam("emailAddress") final String emailAddress,
      @FormParam("message") final String message,
      @FormParam("subject") final String subject) {

    // The endpoint needs a different name from queueEmailNotification, since Java forbids two
    // methods with the same name and parameter types that differ only in return type.
    queueEmailNotification(emailAddress, message, subject);

    return Response.ok().build();
  }

  /*
   * @see biz.brarorex.pcng.service.NotificationManager#queueEmailNotification(java.lang.String,
   * java.lang.String, java.lang.String)
   */
  @Override
  public void queueEmailNotification(final String emailAddress, final String message,
      final String subject) {
    // How queueing differs from sending is left entirely to the delegate.
    _notificationManager.queueEmailNotification(emailAddress, message, subject);
  }

  /**
   * Has an empty body and no endpoint, so calling it on this resource does nothing.
   */
  @Override
  public void sendLowBalanceNotificationToClientIfRequired(User user,
      ClientSession clientSession) {
    // Not applicable in api
  }

}
