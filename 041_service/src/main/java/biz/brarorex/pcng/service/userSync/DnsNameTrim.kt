/*
 * Strips leading and trailing whitespace and can be passed wherever a String-to-String function is
 * expected.
 */
package biz.brarorex.pcng.service.userSync

internal object DnsNameTrim : (String) -> String {
    /**
     * Kotlin's trim keeps inner spaces, so " my corp " becomes "my corp".
     */
    override fun invoke(it: String) = it.trim()
}
