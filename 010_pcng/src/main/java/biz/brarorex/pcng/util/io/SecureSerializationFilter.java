/*
 * Installs a deserialization filter for the whole JVM, built from comma-separated "blacklist" and
 * "whitelist" properties. installGlobalFilter asks filterPattern for a pattern, and filterPattern
 * reads its properties through getFilterProperties. If loading the given file throws IOException,
 * getFilterProperties falls back to a built-in blacklist. Each value is split on commas, trimmed,
 * cleared of blank entries and joined with semicolons, with blacklist entries prefixed by "!". If
 * both lists come out empty, no filter is installed.
 */
package biz.brarorex.pcng.util.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecureSerializationFilter {

    private static final Logger logger = LoggerFactory.getLogger(SecureSerializationFilter.class);

    private SecureSerializationFilter() {
        // Prevents constructing an instance.
    }

    public static void installGlobalFilter(@NotNull String serializationConfigFile) {
            final String pattern = filterPattern(serializationConfigFile);
            // A null pattern means both lists were empty, so the JVM's current filter setting is
            // left alone.
            if (pattern != null) {
                // The JDK lets the JVM-wide filter be set only once; a second call throws
                // IllegalStateException.
                ObjectInputFilter.Config.setSerialFilter(ObjectInputFilter.Config.createFilter(pattern));
            }
    }

    /*
     * Builds the global filter pattern from the configured white-list and black-list entries.
     * The pattern uses the ObjectInputFilter pattern format.
     */
    private static String filterPattern(String serializationConfigFile) {
        final Properties properties = getFilterProperties(serializationConfigFile);

        // An entry such as "org.foo.*" becomes "!org.foo.*", which the filter pattern format reads
        // as a rejection.
        final String blackListPattern = getMultiValueProperty(properties, "blacklist")
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(s -> "!" + s)
                .collect(Collectors.joining(";"));
        final String whiteListPattern = getMultiValueProperty(properties, "whitelist")
                .stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(";"));

        if (StringUtils.isNotBlank(blackListPattern) && StringUtils
                .isNotBlank(whiteListPattern)) {
            logger.debug("Configure global de-serialization with black-list pattern: {}", blackListPattern);
            logger.debug("Configure global de-serialization with white-list pattern: {}", whiteListPattern);
            // The blacklist goes first because the JDK filter applies the first pattern that
            // matches; blacklist "a.B" with whitelist "a.*" gives "!a.B;a.*", which rejects a.B
            // but allows a.C.
            return blackListPattern + ";" + whiteListPattern;
        } else if (StringUtils.isNotBlank(blackListPattern)) {
            logger.debug("Configure global de-serialization with black-list pattern: {}", blackListPattern);
            return blackListPattern;
        } else if (StringUtils.isNotBlank(whiteListPattern)) {
            logger.debug("Configure global de-serialization with white-list pattern: {}", whiteListPattern);
            return whiteListPattern;
        } else {
            // Null rather than an empty string tells installGlobalFilter to skip installation.
            return null;
        }
    }

    // Trying to load from the configuration file, otherwise using the default patterns
    private static Properties getFilterProperties(final String serializationConfigFile) {
        Properties properties;
        try {
            // Any IOException, including a file that does not exist, switches to the defaults and
            // is logged only at debug level.
            properties = loadProperties(serializationConfigFile);
        } catch (IOException e) {
            logger.debug("Running with pre-set global de-serialization filter");
            properties = defaultPatterns();
        }
        return properties;
    }

    /*
     * Some common blacklisted classes that has been reported as being commonly used in serialization exploits
     */
    private static Properties defaultPatterns() {
        final Properties properties = new Properties();
        // Only the blacklist key is set, so the default pattern rejects these classes and leaves
        // every other class undecided; ".**" covers a package and its subpackages, while ".*"
        // covers the package alone.
        properties.setProperty(
                "blacklist",
                "bsh.XThis, bsh.Interpreter," +
                        "com.mchange.v2.c3p0.impl.*," +
                        "org.apache.commons.beanutils.BeanComparator," +
                        "org.apache.commons.collections.Transformer," +
                        "org.apache.commons.collections.functors.*," +
                        "org.apache.commons.collections4.functors.*," +
                        "org.apache.commons.fileupload.disk.DiskFileItem," +
                        "org.codehaus.groovy.runtime.*," +
                        "org.apache.groovy.runtime.*," +
                        "java.rmi.server.*," +
                        "javax.xml.transform.Templates," +
                        "org.hibernate.tuple.**," +
                        "org.hibernate.type.*," +
                        "org.hibernate.engine.**," +
                        "com.sun.org.apache.xalan.internal.xsltc.*," +
                        "org.mozilla.javascript.*," +
                        "java.lang.reflect.Proxy," +
                        "javax.management.**," +
                        "org.springframework.aop.framework.JdkDynamicAopProxy," +
                        "org.jboss.weld.interceptor.**," +
                        "java.beans.EventHandler," +
                        "java.util.Comparator," +
                        "net.sf.json.JSONObject," +
                        "org.python.core.*," +
                        "org.reflections.Reflections");

        return properties;
    }

    private static List<String> getMultiValueProperty(Properties properties, String propName) {
        // A missing property gives the empty string, which splits into one empty entry; the blank
        // filter in filterPattern then drops it.
        return Arrays.stream(properties.getProperty(propName, "").split(","))
                .map(StringUtils::trim)
                .collect(Collectors.toList());
    }

    private static Properties loadProperties(String filePath) throws IOException {
        final Properties properties = new Properties();

        // try-with-resources closes the stream whether loading succeeds or throws.
        try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
            logger.debug("Loading serialization pattern configuration from {}", filePath);
            properties.load(fileInputStream);
        } catch (IOException e) {
            // Rethrown so that the caller falls back to the default patterns
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        return properties;
    }
}
