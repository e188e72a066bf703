/*
 * Builds a JVM-wide ObjectInputFilter pattern from a properties file and installs it as the
 * process serial filter. installGlobalFilter asks filterPattern for a pattern, and filterPattern
 * reads properties through getFilterProperties, which falls back to built-in blacklist entries
 * when loading throws IOException. The comma-separated "blacklist" and "whitelist" values are
 * split and trimmed, each blacklist entry gets a "!" prefix, and the two lists are joined with
 * semicolons, blacklist first. If neither list yields non-blank text, nothing is installed.
 */
package biz.brarorex.pcng.util.io

import mu.KotlinLogging
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.ObjectInputFilter
import java.util.Properties

object SecureSerializationFilter {

    private val logger = KotlinLogging.logger {}

    /**
     * Method for installing as global de-serialization filter.
     *
     * @param serializationConfigFile The configuration file from which the de-serialization
     * pattern is built; if it cannot be read (e.g. a zero-length string), the default list is used.
     */
    @JvmStatic
    fun installGlobalFilter(serializationConfigFile: String) {
        val pattern: String? = filterPattern(serializationConfigFile)
        // A null pattern means both lists were blank, so the JVM's current filter setting is left
        // unchanged.
        if (pattern != null) {
            ObjectInputFilter.Config.setSerialFilter(ObjectInputFilter.Config.createFilter(pattern))
        }
    }

    /**
     * Pattern Ordering:
     *
     * The filter is given an overall process pattern for the JVM, which is built-up as follows:
     *
     * 1. All black-list entries, where '!' is added as a prefix for each entry so that matching
     *    classes are rejected.
     * 2. All white-list entries, with NO prefix.
     */
    private fun filterPattern(serializationConfigFile: String): String? {
        val properties: Properties = getFilterProperties(serializationConfigFile)

        // For a value such as "a.B, c.*", this produces "!a.B;!c.*".
        val blackListPattern: String = getMultiValueProperty(properties, "blacklist")
            .joinToString(";") { if (it.isBlank()) "" else "!$it" }
        val whiteListPattern: String = getMultiValueProperty(properties, "whitelist")
            .joinToString(";") { if (it.isBlank()) "" else it }

        // Blacklist entries go first because filter patterns are checked left to right and the
        // first match decides, so a class listed in both lists is rejected.
        if (blackListPattern.isNotBlank() && whiteListPattern.isNotBlank()) {
            logger.debug { "Configure global de-serialization with black-list pattern: $blackListPattern" }
            logger.debug { "Configure global de-serialization with white-list pattern: $whiteListPattern" }

            return blackListPattern + ";" + whiteListPattern

        } else if (blackListPattern.isNotBlank()) {
            logger.debug { "Configure global de-serialization with black-list pattern: $blackListPattern" }

            return blackListPattern

        } else if (whiteListPattern.isNotBlank()) {
            logger.debug { "Configure global de-serialization with white-list pattern: $whiteListPattern" }

            return whiteListPattern
        }

        // Reached when the file loads but has no usable entries: a missing key becomes "", which
        // splits to one empty entry and joins to "".
        return null
    }

    /**
     * Only an IOException, such as a missing or unreadable file, selects the defaults. A file that
     * loads but lacks both keys yields no filter at all, not the defaults.
     */
    private fun getFilterProperties(serializationConfigFile: String): Properties {
        return try {
            loadProperties(serializationConfigFile)
        } catch (e: IOException) {

            logger.debug { "Running with pre-set global de-serialization filter" }
            defaultPatterns()

        }
    }

    // default black-list patterns, used when no configuration file can be loaded
    private fun defaultPatterns(): Properties {
        val props = Properties()
        // All entries go in one comma-separated value, and trimming in getMultiValueProperty
        // removes the leading space before " bsh.Interpreter". No whitelist key is set, so this
        // setup only rejects.
        props.setProperty(
            "blacklist",
            "bsh.XThis," +
                " bsh.Interpreter," +
                "com.mchange.v2.c3p0.impl.*," +
                "org.apache.commons.beanutils.BeanComparator," +
                "org.apache.commons.collections.Transformer," +
                "org.apache.commons.collections.functors.*," +
                "org.apache.commons.collections4.functors.*," +
                "org.apache.commons.fileupload.disk.DiskFileItem," +
                "org.codehaus.groovy.runtime.*," +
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
                "org.reflections.Reflections"
        )
        return props
    }

    private fun getMultiValueProperty(properties: Properties, propName: String): List<String> {
        // Because a missing key defaults to "", the returned list is never empty and always holds
        // at least one, possibly blank, entry.
        val classListValue: String = properties.getProperty(propName, "")
        return classListValue.split(",").map { it.trim() }
    }

    private fun loadProperties(filePath: String): Properties {
        val props = Properties()
        // The use block closes the stream even if load fails, while IOException from opening or
        // reading still reaches getFilterProperties.
        FileInputStream(File(filePath)).use { fis ->
            logger.debug { "Loading serialization pattern configuration from $filePath" }
            props.load(fis)
        }
        return props
    }

}
