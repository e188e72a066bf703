/*
 * Immutable snapshot of one Web Print server's reported status. Changes go through the
 * with-methods, which build a copy with one field replaced. getMimeHandlerStatus turns the stored
 * MIME entries, which may be aliases, into concrete MIME types via WebPrintMIMETypeAliasHelper,
 * and can drop OpenOffice types.
 */
package biz.brarorex.pcng.service.impl.webprint;

import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.web.util.MimeTypeUtils;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class WebPrintServerStatusFile {
    private final boolean running;
    private final boolean configured;
    private final Long startedTime;
    private final String version;
    private final int capability;
    private final String machine;
    private final String logFile;
    /**
     * May be null, so callers of getMessage must check it.
     */
    @Nullable
    private final WebPrintMessage message;
    /**
     * Entries may be aliases such as pdf or plain MIME types; getMimeHandlerStatus expands them.
     */
    private final Set<String> supportedMimeTypes;
    private final boolean usingAcrobat;

    public WebPrintServerStatusFile(boolean running, boolean configured, Long startedTime, String version,
                                    int capability, String machine, String logFile, @Nullable WebPrintMessage message,
                                    Set<String> supportedMimeTypes, boolean usingAcrobat) {
        this.running = running;
        this.configured = configured;
        this.startedTime = startedTime;
        this.version = version;
        this.capability = capability;
        this.machine = machine;
        this.logFile = logFile;
        this.message = message;
        this.supportedMimeTypes = supportedMimeTypes;
        this.usingAcrobat = usingAcrobat;
    }

    /**
     * Only the MIME entries change. The argument set is stored as given, so the copy shares it
     * with the caller.
     */
    public WebPrintServerStatusFile withSupportedMimeTypes(Set<String> mimeHandlerStatus) {
        return new WebPrintServerStatusFile(running, configured, startedTime, version, capability, machine, logFile, message, mimeHandlerStatus, usingAcrobat);
    }

    /**
     * Returns a new instance and leaves this one unchanged.
     */
    public WebPrintServerStatusFile withMachine(String machine) {
        return new WebPrintServerStatusFile(running, configured, startedTime, version, capability, machine, logFile, message, supportedMimeTypes, usingAcrobat);
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isConfigured() {
        return configured;
    }

    public Long getStartedTime() {
        return startedTime;
    }

    public String getVersion() {
        return version;
    }

    public int getCapability() {
        return capability;
    }

    public String getMachine() {
        return machine;
    }

    public String getLogFile() {
        return logFile;
    }

    @Nullable
    public WebPrintMessage getMessage() {
        return message;
    }

    public boolean isUsingAcrobat() {
        return usingAcrobat;
    }

    /**
     * Each entry is looked up as an alias: an alias maps to every MIME type of its common name,
     * and any other string passes through as itself. The flattened result is a set, so duplicates
     * collapse. When OpenOffice support is off, every type in OPEN_OFFICE_MIME_TYPE is removed.
     * For example, an unrecognised entry such as application/x-foo comes back unchanged unless it
     * is listed there.
     */
    public Set<String> getMimeHandlerStatus(boolean isOpenOfficeSupportEnabled) {
        return supportedMimeTypes.stream().map(WebPrintMIMETypeAliasHelper::getAllMIMETypesForAlias)
                .flatMap(Collection::stream)
                .filter(mimeHandler -> isOpenOfficeSupportEnabled || !MimeTypeUtils.OPEN_OFFICE_MIME_TYPE.contains(mimeHandler))
                .collect(Collectors.toSet());
    }

    /**
     * Lists every field, including the nullable message.
     */
    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("running", running)
                .append("configured", configured)
                .append("startedTime", startedTime)
                .append("version", version)
                .append("capability", capability)
                .append("machine", machine)
                .append("logFile", logFile)
                .append("message", message)
                .append("supportedMimeTypes", supportedMimeTypes)
                .append("usingAcrobat", usingAcrobat)
                .toString();
    }
}
