/*
 * Maps each choice to the JCA RSA signature algorithm name used when signing.
 */
package biz.brarorex.pcng.server

enum class SignatureAlgorithmType(val value: String) {
    SHA1("SHA1WITHRSA"),
    SHA256("SHA256WITHRSA")
}
