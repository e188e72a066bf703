package biz.brarorex.pcng.util

import java.util.regex.Pattern
import org.apache.commons.lang.builder.ToStringBuilder
import org.apache.commons.lang.builder.ToStringStyle

object VersionUtils {
    /**
     * Only the start of the string is anchored, and find() ignores the rest, so "10.2.3-beta"
     * gives 10, 2 and 3.
     */
    private val MAJOR_MINOR_BUILD_VERSION = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)")

    /**
     * Parse a version string into a [Version] object.
     * @param versionString The version string to parse.
     * @return A [Version] object or null if the version string is invalid.
     */
    @JvmStatic
    fun fromString(versionString: String): Version? {
        val matcher = MAJOR_MINOR_BUILD_VERSION.matcher(versionString)
        if (matcher.find()) {
            // A digit run too long for Int, such as "99999999999.0.0", makes toInt() throw, so the
            // result is null.
            try {
                return Version(
                    major = matcher.group(1).toInt(),
                    minor = matcher.group(2).toInt(),
                    build = matcher.group(3).toInt()
                )
            } catch (ex: NumberFormatException) {
                // If the version string is invalid, return null
                return null
            }
        }
        return null
    }

    /**
     * Data class representing a version.
     * @property major The major version number.
     * @property minor The minor version number.
     * @property build The build number.
     */
    data class Version(
        val major: Int,
        val minor: Int,
        val build: Int
    ) : Comparable<Version> {
        /**
         * Compares major, then minor, then build. Only the sign matters: 1.2.9 against 1.3.0 is
         * decided by minor, giving -1.
         */
        override fun compareTo(other: Version): Int {
            var res = this.major - other.major
            if (res != 0) { return res }

            res = this.minor - other.minor
            if (res != 0) { return res }

            return this.build - other.build
        }

        override fun toString(): String {
            // Prints the short class name followed by [major=1,minor=2,build=3].
            return ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("major", major)
                .append("minor", minor)
                .append("build", build)
                .toString()
        }
    }
}
