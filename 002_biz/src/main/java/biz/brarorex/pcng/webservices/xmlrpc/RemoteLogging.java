/*
 * Records log messages that remote servers send, as the "log" XML-RPC handler, through an
 * application log manager that must be set first.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.service.ApplicationLogManager;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import org.apache.commons.lang.StringUtils;

public class RemoteLogging {

    private ApplicationLogManager _applicationLogManager;

    public String logMessage(String serverName, String level, String message) {

        ApplicationLogLevelEnum lvl = ApplicationLogLevelEnum.getEnum(level);
        // When getEnum yields null for the given level name, INFORMATION is used, so the message
        // is still logged.
        if (lvl == null) {
            lvl = ApplicationLogLevelEnum.INFORMATION;
        }

        // The server name is lower-cased before logging, and SUCCESS is returned once logRaw
        // completes.
        getApplicationLogManager().logRaw(StringUtils.lowerCase(serverName), lvl, message);
        return "SUCCESS";
    }

    public ApplicationLogManager getApplicationLogManager() {
        return _applicationLogManager;
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }

}
