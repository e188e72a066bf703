package biz.brarorex.pcng.util.io

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.ObjectInputFilter
import java.util.Properties
import mu.KotlinLogging

/**
 * This Singleton Object makes it easy to enable the global
 * [ObjectInputFilter] and block or allow classes by name (including packages).
 *
 * The patterns are read from a properties file; if that file can't be read,
 * a built-in blacklist is used instead.
 */
object SecureSerializationFilter {
    private val logger = KotlinLogging.logger {}

    /**
     * Creates and installs a [ObjectInputFilter] globally. It accomplishes this using patterns exactly as
     * described in the [[ObjectInputFilter.Config.createFilter]] method.
     *
     * @param serializationConfigFile a P(roperty)File with two properties - 'blacklist' which has a comma-delimited
     * list of class names (using Strings accepted by [[ObjectInputFilter.Config.createFilter]]) that will be DENIED
     * and 'whitelist' which has a comma-delimited list of class names (using Strings accepted by
     * [[ObjectInputFilter.Config.createFilter]]) that will be ALLOWED.
     */
    @JvmStatic
    fun installGlobalFilter(serializationConfigFile: String) {
        // With no pattern nothing is installed and any existing global filter stays.
        // setSerialFilter throws IllegalStateException once a global filter is set, so this can
        // succeed only once per JVM.
        filterPattern(serializationConfigFile)?.also { pattern ->
            ObjectInputFilter.Config.setSerialFilter(
                ObjectInputFilter.Config.createFilter(pattern)
            )
        }
    }

    private fun filterPattern(serializationConfigFile: String): String? {
        val props = getFilterProperties(serializationConfigFile)
        // Each entry becomes a reject pattern, e.g. "a.B, c.*" gives "!a.B;!c.*". A missing
        // property splits to one empty entry, so the result is blank and this list is skipped.
        val blackListPattern = getMultiValueProperty(props, propName = "blacklist").joinToString(separator = ";") {
            when {
                it.isBlank() -> ""
                else -> "!$it"
            }
        }
        val whiteListPattern = getMultiValueProperty(props, propName = "whitelist").joinToString(separator = ";") {
            when {
                it.isBlank() -> ""
                else -> it
            }
        }
        // createFilter applies the first pattern that matches, so denials come before allowances
        // and a class in both lists is rejected. With only a whitelist, classes that match nothing
        // are left undecided rather than rejected.
        return when {
            blackListPattern.isNotBlank() && whiteListPattern.isNotBlank() -> {
                logger.debug { "Serialization blacklist pattern: $blackListPattern" }
                logger.debug { "Serialization whitelist pattern: $whiteListPattern" }
                "$blackListPattern;$whiteListPattern"
            }
            blackListPattern.isNotBlank() -> {
                logger.debug { "Using serialization blacklist pattern only: $blackListPattern" }
                blackListPattern
            }
            whiteListPattern.isNotBlank() -> {
                logger.debug { "Using serialization whitelist pattern only: $whiteListPattern" }
                whiteListPattern
            }
            else -> null
        }
    }

    /**
     * Only an IOException, such as a missing file, selects the defaults. A readable file that has
     * neither property yields no filter at all.
     */
    private fun getFilterProperties(serializationConfigFile: String): Properties =
        try {
            loadProperties(serializationConfigFile)
        } catch (ex: IOException) {
            logger.debug { "Unable to load serialization pattern configuration, using default patterns" }
            defaultPatterns()
        }

    /**
     * This filter contains potential classes to deny.
     * Used as fallback if serialization config file can't be read.
     */
    private fun defaultPatterns(): Properties {
        return Properties().apply {
            setProperty(
                "blacklist",
                "bsh.XThis, bsh.Interpreter," +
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
        }
    }

    /**
     * Entries are trimmed, so spaces after commas never reach the pattern.
     */
    private fun getMultiValueProperty(properties: Properties, propName: String): List<String> =
        properties.getProperty(propName, "").split(",").map { it.trim() }

    /**
     * The stream is closed by use even when loading throws.
     */
    private fun loadProperties(filePath: String): Properties =
        Properties().also { properties ->
            FileInputStream(File(filePath)).use {
                logger.debug { "Loading serialization pattern configuration from $filePath" }
                properties.load(it)
            }
        }
}
