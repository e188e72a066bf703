/*
 * Writes application log entries to the file log through ApplicationLogManagerImpl.doFileLog when
 * the siteServer profile is active, and keeps nothing that can be queried afterwards. The info,
 * warn and error methods pass their level to the class-based log method. That method calls the
 * function-name overload with an empty name. The overload builds a server label from the local
 * computer name, turns the message key into US-English text and writes it. The find method always
 * returns an empty list and the count method always returns zero, so entries written here cannot
 * be read back through this manager.
 */
package biz.brarorex.pcng.service.offline;

import biz.brarorex.pcng.domain.applog.ApplicationLogEntry;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.impl.ApplicationLogManagerImpl;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Profile;

@Profile("siteServer")
public class ApplicationLogManagerOffline implements ApplicationLogManager {
    
    public ApplicationLogManagerOffline() {
    }

    @Override
    public void logRaw(@Nullable final String server, final ApplicationLogLevelEnum entryLevel, final String message) {
        // The message is written exactly as given, with no message-key lookup, and the server
        // value goes to the file log unchanged, including null.
        ApplicationLogManagerImpl.doFileLog(server, entryLevel,  message);
    }

    @Override
    public void log(final Class<?> callingClass, final ApplicationLogLevelEnum applicationLogLevel, final String messageKey,
                    final String... args) {
        // An empty function name makes the server label just the local computer name.
        log("", callingClass, applicationLogLevel, messageKey, args);
    }

    public void log(final String functionName, final Class<?> callingClass, final ApplicationLogLevelEnum applicationLogLevel,
                    final String messageKey, final String... args) {
        // On a computer named SITE1, a blank name gives "SITE1" and "sync" gives "SITE1:sync".
        // "SITE1:sync" is kept as it is, because any name that already starts with the computer
        // name is not prefixed again.
        String server = "";
        if (StringUtils.isBlank(functionName)){
            server = NetworkUtils.getComputerName();
        } else {
            if (!StringUtils.startsWith(functionName, NetworkUtils.getComputerName() )){
                server = NetworkUtils.getComputerName() + ":"+ functionName;
            }
            else{
                server = functionName;
            }
        }
        // Locale.US is fixed, so the logged text does not follow the server's default locale; args
        // are put into the resolved message.
        final String debugMessage = Messages.getString(callingClass, Locale.US, messageKey, args);
        ApplicationLogManagerImpl.doFileLog(server, applicationLogLevel, debugMessage);
    }

    @Override
    public void logInfo(final Class<?> callingClass, final String messageKey, final String... args) {
        log(callingClass, ApplicationLogLevelEnum.INFORMATION, messageKey, args);
    }

    @Override
    public void logWarn(final Class<?> callingClass, final String messageKey, final String... args) {
        log(callingClass, ApplicationLogLevelEnum.WARNING, messageKey, args);
    }

    @Override
    public void logError(final Class<?> callingClass, final String messageKey, final String... args) {
        log(callingClass, ApplicationLogLevelEnum.ERROR, messageKey, args);
    }
    
    @Override
    public List<ApplicationLogEntry> findLogEntries(@Nullable String onServer, @Nullable ApplicationLogLevelEnum entryLevel,
                                                     @Nullable Date minDate, @Nullable Date maxDate, @Nullable String messageText,
                                                     @Nullable String orderOn, boolean orderDescending,
                                                     int startIndex, int maxResults) {
        // Filters, ordering and paging are ignored; every query gets an empty list.
        return Collections.emptyList();
    }

    public int countLogEntries(@Nullable String onServer, @Nullable ApplicationLogLevelEnum entryLevel,
                               @Nullable Date minDate, @Nullable Date maxDate,
                               @Nullable String messageText) {
        // Zero matches the empty result from findLogEntries, so paged callers see no entries and
        // no pages.
        return 0;
    }
}
