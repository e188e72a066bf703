/*
 * Prefixes a string with "dc=" and can be passed wherever a String-to-String function is expected.
 */
package biz.brarorex.pcng.service.userSync

internal object DnsNameToDcPrefix : (String) -> String {
    /**
     * The input is not trimmed or split, so "corp" gives "dc=corp".
     */
    override fun invoke(x: String): String = "dc=" + x
}
