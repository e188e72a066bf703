/*
 * Receives application log writes over REST under /primary/app-log and passes them to an injected
 * ApplicationLogManager, while also implementing that interface itself. Each POST handler reads
 * named string fields from a JSON Params body and turns the level code into
 * ApplicationLogLevelEnum with getEnum. It then calls the matching interface method on this class,
 * which forwards to the injected manager. Both handlers answer 200 with no body, and neither binds
 * the {uuid} path segment.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import biz.brarorex.pcng.domain.applog.ApplicationLogEntry;
import biz.brarorex.pcng.service.ApplicationLogManager;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.Date;
import java.util.List;

@Path(ApplicationLogManagerResource.PATH)
public class ApplicationLogManagerResource implements ApplicationLogManager {

    public static final String PATH = "/primary/app-log";

    /**
     * The container supplies this delegate, and every forwarding method calls it.
     */
    @Inject
    private ApplicationLogManager _applicationLogManager;

    @POST
    @Path("logRaw/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response logRaw(final Params params) {
        String serverName = params.getString("server");
        String levelCode = params.getString("level");
        String message = params.getString("message");
        // Calls the three-argument interface method below rather than the delegate directly, so
        // both routes share one forwarding point.
        logRaw(serverName, ApplicationLogLevelEnum.getEnum(levelCode), message);
        return Response.ok().build();
    }

    @Override
    public void logRaw(@Nullable String serverName, ApplicationLogLevelEnum level, String message) {
        _applicationLogManager.logRaw(serverName, level, message);
    }

    @Override
    public void log(Class<?> callingClass, ApplicationLogLevelEnum level, String messageKey, String... args) {

    }

    @POST
    @Path("log/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response log(Params params) {
        String serverName = params.getString("server");
        String className = params.getString("class");
        String levelCode = params.getString("level");
        String messageKey = params.getString("message");
        // Message arguments come as a string array and are passed on as the varargs of the log
        // call.
        String[] args = params.getStringArray("args");

        try {
            // Class.forName loads the named class through this class's loader, so the name must be
            // fully qualified and visible here.
            Class<?> clazz = Class.forName(className);
            // Calls the overload that takes a server name; that overload forwards to the delegate.
            log(serverName, clazz, ApplicationLogLevelEnum.getEnum(levelCode), messageKey, args);
        } catch (ClassNotFoundException ex) {
            // can't get class, remap to raw log.
            _applicationLogManager.logRaw("", ApplicationLogLevelEnum.ERROR, ex.toString());
        }

        return Response.ok().build();
    }

    @Override
    public void log(String serverName, Class<?> callingClass, ApplicationLogLevelEnum level, String messageKey, String... args) {

        _applicationLogManager.log(serverName, callingClass, level, messageKey, args);
    }

    @Override
    public void logInfo(Class<?> callingClass, String messageKey, String... args) {

    }

    @Override
    public void logWarn(Class<?> callingClass, String messageKey, String... args) {

    }

    @Override
    public void logError(Class<?> callingClass, String messageKey, String... args) {

    }

    @Override
    public List<ApplicationLogEntry> findLogEntries(@Nullable String onServer, @Nullable ApplicationLogLevelEnum entryLevel, @Nullable Date minDate, @Nullable Date maxDate, @Nullable String messageText, @Nullable String orderOn, boolean orderDescending, int startIndex, int maxResults) {
        return Collections.emptyList();
    }

    @Override
    public int countLogEntries(@Nullable String onServer, @Nullable ApplicationLogLevelEnum entryLevel, @Nullable Date minDate, @Nullable Date maxDate, @Nullable String messageText) {
        return 0;
    }
}
