/*
 * Parses the leading major.minor.build numbers of a version string into a Version value. It
 * returns null when the start of the string does not match or a number does not fit in an Int.
 */
package biz.brarorex.pcng.util

import java.util.regex.Pattern

import org.apache.commons.lang.builder.ToStringBuilder
import org.apache.commons.lang.builder.ToStringStyle

object VersionUtils {

    private val MAJOR_MINOR_BUILD_VERSION =
        Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)")

    @JvmStatic
    fun fromString(versionString: String): Version? {
        val m = MAJOR_MINOR_BUILD_VERSION.matcher(versionString)
        // The ^ anchor makes find match only at the start, and trailing text is ignored, so
        // "10.2.3-beta" gives 10, 2 and 3.
        if (m.find()) {
            try {
                // A group with too many digits, such as 99999999999, makes toInt throw, so the
                // result is null.
                return Version(m.group(1).toInt(), m.group(2).toInt(), m.group(3).toInt())
            } catch (nfe: NumberFormatException) {
                // Ignore
            }
        }
        return null
    }

    data class Version(val major: Int, val minor: Int, val build: Int) {

        override fun toString(): String {
            return ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("major", this.major)
                .append("minor", this.minor)
                .append("build", this.build).toString()
        }
    }
}
