/*
 * Sends application log entries from a site server to the master's app-log endpoint, and also
 * writes each entry to the local log file through ApplicationLogManagerImpl.doFileLog. The level
 * helpers and the two-argument log all lead into the server-aware log. That method qualifies the
 * server name with this computer's name, formats a US-English copy of the message for the local
 * file, and posts the untranslated message key with its arguments. logRaw posts its text as given,
 * without formatting. The query and count methods return fixed values and do not contact the
 * remote.
 */
package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.domain.applog.ApplicationLogEntry;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.impl.ApplicationLogManagerImpl;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Profile;

/**
 * Spring creates this bean only when the siteServer profile is active.
 */
@Profile("siteServer")
public class ApplicationLogManagerProxy extends ProxyBase implements ApplicationLogManager
{

    public ApplicationLogManagerProxy()
    {
        super("/master/app-log");
    }

    @Override
    public void logRaw(@Nullable String serverName, ApplicationLogLevelEnum level, String message)
    {
        // The local file copy is written before the remote post. serverName is passed on as given,
        // null included, and gets none of the computer-name prefixing that log applies.
        ApplicationLogManagerImpl.doFileLog(serverName, level, message);

        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("server", serverName);
        params.putSingle("level", level.getName());
        params.putSingle("message", message);
        post("logRaw", params);
    }

    @Override
    public void log(Class<?> callingClass, ApplicationLogLevelEnum level, String messageKey, String... args)
    {
        // Use empty string so we call the remote, but we get the computer's name.
        log("", callingClass, level, messageKey, args);
    }

    public void log(String serverName, Class<?> callingClass, ApplicationLogLevelEnum level, String messageKey, String... args)
    {
        // Blank becomes this computer's name, and other names get it as a prefix. With computer
        // SITE1, "printsrv" becomes "SITE1:printsrv" and "SITE10" becomes "SITE1:SITE10", while
        // "SITE1" and "SITE1:printsrv" are kept as they are.
        if (StringUtils.isBlank(serverName)) {
            serverName = NetworkUtils.getComputerName();
        } else if (!StringUtils.equals(serverName, NetworkUtils.getComputerName())
                && !StringUtils.startsWith(serverName, NetworkUtils.getComputerName() + ":")) {
            serverName = NetworkUtils.getComputerName() + ":" + serverName;
        }

        // Only the local file gets a formatted message, resolved for callingClass in Locale.US.
        // That file entry is tagged with the bare computer name rather than the qualified
        // serverName.
        String debugMessage = Messages.getString(callingClass, Locale.US, messageKey, args);
        ApplicationLogManagerImpl.doFileLog(NetworkUtils.getComputerName(), level, debugMessage);

        List<String> argsList = Arrays.asList(args);
        
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("server", serverName);
        // A nested or anonymous class is reported as its nearest ancestor whose name has no '$'.
        params.putSingle("class", getBaseClassName(callingClass));
        params.putSingle("level", level.getName());
        // The remote receives the key, not the text. The args go in order as one multi-valued
        // parameter, so the master can format them itself.
        params.putSingle("message", messageKey);
        params.put("args", argsList);
        post("log", params);
    }

    @Override
    public void logInfo(Class<?> callingClass, String messageKey, String... args)
    {
        // Each level helper goes through the two-argument log, so its server name is always this
        // computer's name.
        log(callingClass, ApplicationLogLevelEnum.INFORMATION, messageKey, args);
    }

    @Override
    public void logWarn(Class<?> callingClass, String messageKey, String... args)
    {
        log(callingClass, ApplicationLogLevelEnum.WARNING, messageKey, args);
    }

    @Override
    public void logError(Class<?> callingClass, String messageKey, String... args)
    {
        log(callingClass, ApplicationLogLevelEnum.ERROR, messageKey, args);
    }

    @Override
    public List<ApplicationLogEntry> findLogEntries(@Nullable String onServer, @Nullable ApplicationLogLevelEnum entryLevel,
            @Nullable Date minDate, @Nullable Date maxDate, @Nullable String messageText,
            @Nullable String orderOn, boolean orderDescending, int startIndex, int maxResults)
    {
        return Collections.emptyList();
    }

    public int countLogEntries(@Nullable String onServer, @Nullable ApplicationLogLevelEnum entryLevel,
            @Nullable Date minDate, @Nullable Date maxDate, @Nullable String messageText)
    {
        return 0;
    }

    /**
     * Walks superclasses, not enclosing classes. An anonymous Foo$1 extending Bar yields Bar, and
     * a nested Outer$Inner extending Object yields java.lang.Object.
     */
    private String getBaseClassName(Class<?> clazz)
    {
        String className = clazz.getName();
        while (className.contains("$"))
        {
            clazz = clazz.getSuperclass();
            className = clazz.getName();
        }
        return className;
    }
}
