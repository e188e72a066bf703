/*
 * Immutable snapshot of what the server status file reported, built by
 * WebPrintServerStatusFileHelper and cached there until the file changes.
 */
package biz.brarorex.pcng.service.impl.webprint;

import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Map;

public class WebPrintServerStatusFile {

    /**
     * Both flags start true, and only a NOT_RUNNING or NOT_CONFIGURED status line clears one of
     * them. A missing or unrecognised status line leaves both true.
     */
    private final boolean _running;
    private final boolean _configured;
    private final Long _startedTime;
    private final String _version;
    private final String _machine;
    private final String _logFile;
    /**
     * Null when the status line is absent, NOT_RUNNING or NOT_CONFIGURED. An OK line gives a
     * non-error message with a null key.
     */
    private final WebPrintMessage _message;
    /**
     * Unmodifiable map from MIME handler name to its error text. A null value means the handler
     * reported OK, and an empty string means it was unavailable with no reason given.
     */
    private final Map<String, String> _mimeHandlerStatus;

    public WebPrintServerStatusFile(boolean running, boolean configured, Long startedTime, String version,
            String machine, String logFile, WebPrintMessage message, Map<String, String> mimeHandlerStatus) {
        _running = running;
        _configured = configured;
        _startedTime = startedTime;
        _version = version;
        _machine = machine;
        _logFile = logFile;
        _message = message;
        _mimeHandlerStatus = mimeHandlerStatus;
    }

    public boolean isRunning() {
        return _running;
    }

    public boolean isConfigured() {
        return _configured;
    }

    public Long getStartedTime() {
        return _startedTime;
    }

    public String getVersion() {
        return _version;
    }

    public String getMachine() {
        return _machine;
    }

    public String getLogFile() {
        return _logFile;
    }

    public WebPrintMessage getMessage() {
        return _message;
    }

    public Map<String, String> getMimeHandlerStatus() {
        return _mimeHandlerStatus;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).append("running", _running).append("configured", _configured)
                .append("startedTime", _startedTime).append("version", _version).append("machine", _machine)
                .append("logFile", _logFile).append("message", _message)
                .append("mimeHandlerStatus", _mimeHandlerStatus).toString();
    }

}
