package biz.brarorex.pcng.webservices.rest.resources.primary;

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
 * Rest wrapper for application logs
 */
@Path("/primary/app-log")
public class ApplicationLogManagerResource implements ApplicationLogManager
{
  public static final String PATH = "/primary/app-log";

  /** Application log manager */
  @Context
  private ApplicationLogManager _applicationLogManager;

  /** Rest wrapper for logRaw */
  @POST
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("logRaw/{uuid}")
  public Response logRaw(
      @FormParam("server") String server,
      @FormParam("level") String level,
      @FormParam("message") String message)
  {
    logRaw(server, ApplicationLogLevelEnum.getEnum(level), message);

    return Response.ok().build();
  }


  @Override
  public void logRaw(@Nullable String server, ApplicationLogLevelEnum level, String messageOrDetail)
  {
    _applicationLogManager.logRaw(server, level, messageOrDetail);
  }

  @Override
  public void log(Class<?> cls, ApplicationLogLevelEnum level, String messageKey, String... args)
  {
    // do nothing - dont expect this to be called because log with server name should be used in rest method instead.
  }

  /**
   * When invoked from a site server, specifying the server name forces the correct site server name to be recorded, as it can't be determined automatically
   * by examining the calling context.
   *
   * @param server String
   * @param clazz String
   * @param level String
   * @param messageKey String
   * @param messageArgs List of String
   * @return Response
   */
  @POST
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("log/{uuid}")
  public Response log(
      @FormParam("server") String server,
      @FormParam("class") String clazz,
      @FormParam("level") String level,
      @FormParam("message") String messageKey,
      @FormParam("args") List<String> messageArgs)
  {
    try {
      Class<?> theClass = Class.forName(clazz);
      final String[] args = messageArgs.toArray(new String[messageArgs.size()]);
      final ApplicationLogLevelEnum logLevel = ApplicationLogLevelEnum.getEnum(level);

      log(server, theClass, logLevel, messageKey, args);
    } catch (ClassNotFoundException e) {

      _applicationLogManager.logRaw("", ApplicationLogLevelEnum.ERROR, e.toString());
    }

    return Response.ok().build();
  }


  @Override
  public void log(String serverName, Class<?> cls, ApplicationLogLevelEnum level, String messageKey, String... args)
  {
    _applicationLogManager.log(serverName, cls, level, messageKey, args);
  }

  @Override
  public void logInfo(Class<?> cls, String messageKey, String... args)
  {
    // do nothing - log with server name is used instead
  }

  @Override
  public void logWarn(Class<?> cls, String messageKey, String... args)
  {
    // do nothing - log with server name is used instead
  }

  @Override
  public void logError(Class<?> cls, String messageKey, String... args)
  {
    // do nothing - log with server name is used instead
  }

  @Override
  public List<ApplicationLogEntry> findLogEntries(
      @Nullable String onServer,
      @Nullable ApplicationLogLevelEnum level,
      @Nullable Date from,
      @Nullable Date to,
      @Nullable String filter,
      @Nullable String orderBy,
      boolean descending,
      int offset,
      int rows)
  {
    // TODO not implemented
    return Collections.emptyList();
  }

  @Override
  public int countLogEntries(
      @Nullable String onServer,
      @Nullable ApplicationLogLevelEnum level,
      @Nullable Date from,
      @Nullable Date to,
      @Nullable String filter)
  {
    // TODO not implemented
    return 0;
  }
}
