/*
 * Exposes application-log writes to other servers as form-encoded POSTs under /master/app-log,
 * converting the form fields to typed arguments and forwarding them to an injected
 * ApplicationLogManager. The class implements the same interface as its delegate, so each endpoint
 * calls this class's own override, which passes the call on unchanged. Interface methods that have
 * no route either discard the call or return an empty result. Both endpoints answer 200 with no
 * body once the delegate returns.
 */
package biz.brarorex.pcng.webservices.rest.resources.master;

import biz.brarorex.pcng.domain.applog.ApplicationLogEntry;
import biz.brarorex.pcng.service.ApplicationLogManager;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.Collections;
import java.util.Date;
import java.util.List;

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
 * Application log manager Jersey Rest resource.
 */
@Path(ApplicationLogManagerResource.PATH)
public class ApplicationLogManagerResource implements ApplicationLogManager {

  public static final String PATH = "/master/app-log";

  /**
   * Delegate injected by Jersey; every supported call ends here.
   */
  @Context
  private ApplicationLogManager _applicationLogManager;

  @POST @Path("logRaw/{uuid}")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces(MediaType.APPLICATION_JSON)
  public Response logRaw(
      @FormParam("server") String serverUuid,
      @FormParam("level") String levelCode,
      @FormParam("message") String message) {
    // Routed through the interface override below so both the HTTP and the direct path share one
    // forwarding point.
    logRaw(serverUuid,
        ApplicationLogLevelEnum.getEnum(levelCode),
        message);
    return Response.ok().build();
  }

  @Override
  public void logRaw(@Nullable String serverName,
      ApplicationLogLevelEnum level,
      String message) {
    _applicationLogManager.logRaw(serverName, level, message);
  }

  /**
   * Calls are discarded without reaching the delegate.
   */
  @Override
  public void log(Class<?> callingClass,
      ApplicationLogLevelEnum level,
      String messageKey,
      String... args) {
    // Not supported on resource
  }

  /**
   * Resolves the calling class from its name, turns the repeated args fields into an array and
   * forwards them with the server name; for example args=a&args=b arrives as the list [a, b] and
   * becomes {"a", "b"}.
   */
  @POST @Path("log/{uuid}")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces(MediaType.APPLICATION_JSON)
  public Response log(
      @FormParam("server") String serverName,
      @FormParam("class") String className,
      @FormParam("level") String levelCode,
      @FormParam("message") String messageKey,
      @FormParam("args") List<String> argsList) {
    try {
      // Class.forName uses this class's loader, so the named class must be visible on this
      // server's classpath.
      final Class<?> clazz = Class.forName(className);
      final String[] args = argsList.toArray(new String[argsList.size()]);
      log(serverName,
          clazz,
          ApplicationLogLevelEnum.getEnum(levelCode),
          messageKey, args);
    } catch (ClassNotFoundException ex) {
      // Really bad and should never happen, but this is obviously an invalid configuration so just log the fact
      _applicationLogManager.logRaw("", ApplicationLogLevelEnum.ERROR, ex.toString());
    }
    return Response.ok().build();
  }

  @Override
  public void log(String serverName,
      Class<?> callingClass,
      ApplicationLogLevelEnum level,
      String messageKey,
      String... args) {
    _applicationLogManager.log(serverName,
        callingClass,
        level,
        messageKey,
        args);
  }

  @Override
  public void logInfo(Class<?> callingClass,
      String messageKey,
      String... args) {
    // Not supported on resource
  }

  @Override
  public void logWarn(Class<?> callingClass,
      String messageKey,
      String... args) {
    // Not supported on resource
  }

  @Override
  public void logError(Class<?> callingClass,
      String messageKey,
      String... args) {
    // Not supported on resource
  }

  /**
   * Querying is not exposed here; callers get an immutable empty list whatever filters they pass.
   */
  @Override
  public List<ApplicationLogEntry> findLogEntries(
      @Nullable String onServer,
      @Nullable ApplicationLogLevelEnum entryLevel,
      @Nullable Date minDate,
      @Nullable Date maxDate,
      @Nullable String messageText,
      @Nullable String orderOn,
      boolean orderDescending,
      int startIndex,
      int maxResults) {
    // Not supported on resource
    return Collections.emptyList();
  }

  /**
   * Always zero, matching the empty result of findLogEntries.
   */
  @Override
  public int countLogEntries(
      @Nullable String onServer,
      @Nullable ApplicationLogLevelEnum entryLevel,
      @Nullable Date minDate,
      @Nullable Date maxDate,
      @Nullable String messageText) {
    // Not supported on resource
    return 0;
  }

}
