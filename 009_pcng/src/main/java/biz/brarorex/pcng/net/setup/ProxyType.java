/*
 * Lists the proxy log kinds that setup offers. Each kind ties a parser file format to a default
 * log file mask and a default Windows log directory. Several kinds share one format and differ
 * only in file naming, so the format alone cannot tell which kind was picked. Display names come
 * from the localized messages, keyed by the enum's short class name and the constant name.
 */
package biz.brarorex.pcng.net.setup;

import biz.brarorex.pcng.net.ProxyFileFormat;
import biz.brarorex.pcng.util.Messages;

import java.util.Locale;

import org.apache.commons.lang.ClassUtils;

public enum ProxyType {

    // note these strings are mapped in the setup localized strings
    // by importance order
    SquidNative(ProxyFileFormat.SquidNative, "access.log", "C:\\squid\\var\\logs"),
    SquidHTTPD(ProxyFileFormat.SquidHTTPD, "access.log", "C:\\squid\\var\\logs"),
    MSISA2004W3C(ProxyFileFormat.W3C, "ISALOG_*_WEB_*.w3c", "C:\\Program Files\\Microsoft ISA Server\\ISALogs"),
    MSISA2004Native(ProxyFileFormat.MSISA, "ISALOG_*_WEB_*.iis", "C:\\Program Files\\Microsoft ISA Server\\ISALogs"),
    MSISA2000W3C(ProxyFileFormat.W3C, "WEBEXTD*.log", "C:\\Program Files\\Microsoft ISA Server\\ISALogs"),
    MSISA2000Native(ProxyFileFormat.MSISA, "WEBD*.log", "C:\\Program Files\\Microsoft ISA Server\\ISALogs"),
    /**
     * The catch-all kind has an empty default path, so callers that prefill a directory from
     * getDefaultLogPathWindows get an empty string here.
     */
    OtherW3C(ProxyFileFormat.W3C, "*.log", "");

    private ProxyFileFormat _logFormat;
    private String _defaultFileMask;
    private String _defaultLogPathWindows;

    ProxyType(ProxyFileFormat logFormat, String defaultFileMask, String defaultLogPath) {
        _logFormat = logFormat;
        _defaultFileMask = defaultFileMask;
        _defaultLogPathWindows = defaultLogPath; // TODO: choose this based on OS?
    }

    public String getDefaultFileMask() {
        return _defaultFileMask;
    }

    public ProxyFileFormat getLogFormat() {
        return _logFormat;
    }

    /**
     * Builds a key such as ProxyType.SquidNative, made of the short class name, a dot and the
     * constant name, and looks it up for the given locale.
     */
    public String getLocalizedName(Locale locale) {
        return Messages.getString(this.getClass(), locale,
                ClassUtils.getShortClassName(getClass().getName())
                    + "." + this.name());
    }

    /**
     * Does the same lookup as the locale overload, but with the JVM default locale.
     */
    public String getLocalizedName() {
        return Messages.getString(this.getClass(), Locale.getDefault(),
                ClassUtils.getShortClassName(getClass().getName())
                    + "." + this.name());
    }

    public String getDefaultLogPathWindows() {
        return _defaultLogPathWindows;
    }

}
