package biz.brarorex.pcng.net;

import biz.brarorex.pcng.net.parser.LogLineParser;
import biz.brarorex.pcng.net.parser.MSISALogParser;
import biz.brarorex.pcng.net.parser.SquidHttpdParser;
import biz.brarorex.pcng.net.parser.SquidNativeParser;
import biz.brarorex.pcng.net.parser.W3CLogParser;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;

import java.util.Locale;

import org.apache.commons.lang.ClassUtils;

/**
 * The proxy log file formats supported.
 */
public enum ProxyFileFormat {
    // The types of proxy file access log formats supported.
    SquidNative(SquidNativeParser.class),
    SquidHTTPD(SquidHttpdParser.class),
    W3C(W3CLogParser.class),
    MSISA(MSISALogParser.class);

    /**
     * Constant names are stored in config through name() and read back with valueOf, so renaming
     * one breaks existing config files.
     */
    private Class<? extends LogLineParser> _parserClass;

    /**
     * This runs once per constant during class initialisation, so a throw here would stop the enum
     * from loading at all.
     */
    ProxyFileFormat(Class<? extends LogLineParser> parserClass) {
        if (!LogLineParser.class.isAssignableFrom(parserClass)) {
            throw new RuntimeException("Parser class must be inherited from "
                    + LogLineParser.class.getName());
        }

        _parserClass = parserClass;
    }

    public Class<? extends LogLineParser> getParserClass() {
        return _parserClass;
    }

    public LogLineParser newLogLineParser() {
        try {
            // Each call builds a new parser, which needs an accessible no-argument constructor.
            // Any failure is wrapped in ApplicationException.
            return _parserClass.newInstance();
        } catch (Exception e) {
            throw new ApplicationException("Unable to create log line parser for class: "
                    + _parserClass.getName(), e);
        }
    }

    /**
     * Gets the Language specific name of this enum.
     *
     * @param locale
     *            which language to translate the enum to.
     * @return language specific name of the file format.
     */
    public String getLocalizedName(Locale locale) {
        // The message key is the short class name plus the constant name, for example
        // "ProxyFileFormat.W3C".
        return Messages.getString(getClass(), locale, ClassUtils
                .getShortClassName(getClass().getName())
                + "." + name(), new String[0]);
    }

    /**
     * Translates the format to the language specific name according to default
     * locale.
     *
     * @return language specific name of the file format.
     */
    public String getLocalizedName() {
        return Messages.getString(getClass(), Locale.getDefault(), ClassUtils
                .getShortClassName(getClass().getName())
                + "." + name(), new String[0]);
    }
}
