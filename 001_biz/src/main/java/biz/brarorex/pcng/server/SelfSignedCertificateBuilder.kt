/*
 * Builds a self-signed X.509 certificate with Bouncy Castle and signs it with the pair's own
 * private key. The issuer and subject are the same fixed name, with the computer name as the
 * common name. Validity runs from one day before now to the given end date. A subject key
 * identifier is always added. A DNS subject alternative name is added only in high security mode,
 * and basic constraints only when requested.
 */
@file:JvmName("SelfSignedCertificateBuilder")

package biz.brarorex.pcng.server

import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.KeyPair
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Random

import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

@Throws(CertificateException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
fun createAndSignCertificate(keyPair: KeyPair, computerName: String?, sigAlg: SignatureAlgorithmType, endDate: Date, includeBasicConstraintsCa: Boolean, isHighSecurity: Boolean): X509Certificate {
    // Yesterday
    val startValidDate = ZonedDateTime.now(ZoneOffset.UTC).minus(1, ChronoUnit.DAYS)
    // Starting validity a day back means a client whose clock runs somewhat behind still treats
    // the certificate as already valid.
    val expiryStart = Date.from(startValidDate.toInstant())
    val subjectDN = x509Name(computerName)
    // Masking with Integer.MAX_VALUE clears the sign bit, so the serial falls in 0..2147483647.
    // For example, -5 (0xFFFFFFFB) becomes 2147483643.
    val serialNumber = BigInteger.valueOf((Random().nextInt() and Integer.MAX_VALUE).toLong())
    val exp = Date.from(endDate.toInstant())
    // Passing subjectDN as both issuer and subject is what makes the certificate self-issued.
    val v3CertBuilder: X509v3CertificateBuilder = X509v3CertificateBuilder(
            subjectDN,
            serialNumber,
            expiryStart,
            exp,
            subjectDN,
            SubjectPublicKeyInfo.getInstance(keyPair.public.encoded)
    )

    // The non-critical identifier is built from the full encoded public key bytes as given, not
    // from a hash of them.
    v3CertBuilder.addExtension(
            Extension.subjectKeyIdentifier,
            false,
            SubjectKeyIdentifier(keyPair.public.encoded)
    )

    if (isHighSecurity) {
        // Add computer name to alternative name list
        val names = arrayOf<ASN1Encodable>(GeneralName(GeneralName.dNSName, computerName ?: "unknown"))
        // GeneralNames is read from a DER sequence holding the single DNS name; a null computer
        // name becomes "unknown".
        val subjectAltName: GeneralNames = GeneralNames.getInstance(DERSequence(names))
        v3CertBuilder.addExtension(
                Extension.subjectAlternativeName,
                false,
                subjectAltName
        )
    }

    if (includeBasicConstraintsCa) {
        // The extension is non-critical and its cA flag is the inverse of isHighSecurity, so the
        // call from ServerKeyStore (both flags true) yields cA false.
        v3CertBuilder.addExtension(
                Extension.basicConstraints,
                false,
                // High security certificates are not marked as CAs
                BasicConstraints(!isHighSecurity)
        )
    }

    // The signer uses the JCA algorithm name from sigAlg, and the converter turns the signed
    // holder into a JCA X509Certificate.
    return JcaX509CertificateConverter().getCertificate(
            v3CertBuilder.build(
                    JcaContentSignerBuilder(sigAlg.value).build(keyPair.private))
    )
}

/**
 * The C, ST, L, O and OU attributes are fixed to "unknown" in that order; only CN varies.
 */
private fun x509Name(computerName: String?): X500Name {
    val x500NameBld = X500NameBuilder()
    x500NameBld.addRDN(BCStyle.C, "unknown")  // countryName
    x500NameBld.addRDN(BCStyle.ST, "unknown") // stateOrProvinceName
    x500NameBld.addRDN(BCStyle.L, "unknown")  // locality
    x500NameBld.addRDN(BCStyle.O, "unknown") // organizationName
    x500NameBld.addRDN(BCStyle.OU, "unknown") // organizationUnitName
    x500NameBld.addRDN(BCStyle.CN, computerName ?: "unknown") // commonName
    return x500NameBld.build()
}
