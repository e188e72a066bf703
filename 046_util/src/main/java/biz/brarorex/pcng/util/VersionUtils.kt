/*
 * Parses the leading "major.minor.build" part of a string into a Version that orders by major,
 * then minor, then build; fromString returns null when no prefix matches or a number cannot be
 * read as an Int.
 */
package biz.brarorex.pcng.util

import java.util.regex.Pattern
import kotlin.jvm.JvmStatic
import org.apache.commons.lang.builder.ToStringBuilder
import org.apache.commons.lang.builder.ToStringStyle

/**
 * Version Utilities.
 *
 * This class contains version utility methods for converting a version string
 * (i.e.: major.minor.build) to a comparable version.
 */
object VersionUtils {
  /**
   * Anchored at the start, so trailing text is ignored: "1.2.3-SNAPSHOT" yields 1, 2, 3.
   */
  private val MAJOR_MINOR_BUILD_VERSION = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)*")

  @JvmStatic
  fun fromString(versionString: String): Version? {
    val matcher = MAJOR_MINOR_BUILD_VERSION.matcher(versionString)
    if (matcher.find()) {
      return try {
        Version(
          Integer.parseInt(matcher.group(1)),
          Integer.parseInt(matcher.group(2)),
          Integer.parseInt(matcher.group(3))
        )
      } catch (ex: NumberFormatException) {
        // Reached when digits exceed Int, as in "99999999999.0.0", or when "1.2." leaves group 3
        // unmatched, since parseInt also throws on null.
        null
      }
    }
    return null
  }

  /**
   * Versions are comparable using Kotlin's comparison operators.
   *
   * 2.3.4 < 4.1.0
   *
   * 2.3.4 == 2.3.4
   *
   * 2.3.6 > 2.3.5
   */
  data class Version(
    val major: Int,
    val minor: Int,
    val build: Int,
  ) : Comparable<Version> {

    override fun compareTo(other: Version): Int {
      // Only the sign matters: 2.3.4 against 4.1.0 gives 2 - 4 = -2, so it is smaller.
      var res = major - other.major
      if (res != 0) return res
      res = minor - other.minor
      return if (res != 0) res else build - other.build
    }

    override fun toString(): String {
      return ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
        .append("major", major)
        .append("minor", minor)
        .append("build", build)
        .toString()
    }

    override fun hashCode(): Int {
      // Uses the same three fields that equals compares, so equal versions hash alike.
      return (major * 31 + minor) * 31 + build
    }

    override fun equals(other: Any?): Boolean {
      return this === other || other is Version && major == other.major && minor == other.minor && build == other.build
    }
  }
}
