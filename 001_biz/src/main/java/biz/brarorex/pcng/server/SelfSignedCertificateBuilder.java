/*
 * Builds an X.509 v3 certificate whose subject and issuer are the same name and which is signed
 * with the private key of the same key pair. The name is assembled from placeholder attributes,
 * the computer name and optional caller overrides. Validity starts one day before the current UTC
 * time, and extensions are added depending on the security flags. BouncyCastle assembles and signs
 * the certificate, and the result is converted to the standard java.security type.
 */
package biz.brarorex.pcng.server;

import com.google.common.base.Strings;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SelfSignedCertificateBuilder {

  private static final String UNKNOWN_VALUE = "unknown";

  @NotNull
  public static X509Certificate createAndSignCertificate(KeyPair keyPair,
                                                         @Nullable String computerName,
                                                         SignatureAlgorithmType sigAlg,
                                                         Date endDate,
                                                         boolean includeBasicConstraintsCa,
                                                         boolean isHighSecurity,
                                                         @Nullable Map<ASN1ObjectIdentifier, String> customRDN)
      throws CertificateException,
          CertIOException,
          OperatorCreationException {

    // add grace period on front
    ZonedDateTime startValidDate = ZonedDateTime.now(ZoneOffset.UTC).minusDays(1);
    Date expiryStart = Date.from(startValidDate.toInstant());
    // Setup start date to yesterday and endDate
    X500Name x500Name = getX509Name(
        computerName,
        customRDN
    );

    // The serial is a random int masked with Integer.MAX_VALUE to clear the sign bit, so it is
    // never negative; for example, -1 becomes 2147483647. The end date is copied through its
    // Instant.
    X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(
        // IssuerDN (signer)
        x500Name,
        // Always generate a random serial number
        BigInteger.valueOf(new Random().nextInt() & Integer.MAX_VALUE),
        expiryStart,
        Date.from(endDate.toInstant()),
        // SubjectDN (receiver)
        x500Name,
        SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded())
    );

    // The subject key identifier is computed from the full encoded public key and is marked
    // non-critical.
    certificateBuilder.addExtension(
        Extension.subjectKeyIdentifier,
        false,
        new SubjectKeyIdentifier(keyPair.getPublic().getEncoded())
    );

    // A DNS subject alternative name is added only in high-security mode and only when a computer
    // name was given.
    if (isHighSecurity && !Strings.isNullOrEmpty(computerName)) {
      GeneralName[] altNames = {
          new GeneralName(GeneralName.dNSName, computerName)
      };
      certificateBuilder.addExtension(
          Extension.subjectAlternativeName,
          false,
          GeneralNames.getInstance(new DERSequence((ASN1Encodable[]) altNames))
      );
    }

    // The extension is non-critical and asserts CA status only when isHighSecurity is false;
    // otherwise it records the certificate as not a CA.
    if (includeBasicConstraintsCa) {
      // if isHighSecurity - then the CA cert is not allowed to sign other certificates
      certificateBuilder.addExtension(
          Extension.basicConstraints,
          false,
          new BasicConstraints(!isHighSecurity)
      );
    }

    // The signature algorithm is whatever name sigAlg.getValue() yields; an unknown name fails
    // here with OperatorCreationException.
    return new JcaX509CertificateConverter().getCertificate(
        certificateBuilder.build(
            new JcaContentSignerBuilder(sigAlg.getValue())
                .build(keyPair.getPrivate())
        )
    );
  }

  /**
   * Every one of C, ST, L, O and OU is set to "unknown", and CN to the computer name or "unknown".
   * Because the values are held in a HashMap, the order of RDNs in the built name follows the
   * map's iteration order rather than the order they were put.
   */
  private static X500Name getX509Name(@Nullable String computerName,
                                      @Nullable Map<ASN1ObjectIdentifier, String> customRDN) {
    var x500NameBuilder = new X500NameBuilder();
    var defaultRDN = new HashMap<ASN1ObjectIdentifier, String>();
    defaultRDN.put(BCStyle.C, UNKNOWN_VALUE);
    defaultRDN.put(BCStyle.ST, UNKNOWN_VALUE);
    defaultRDN.put(BCStyle.L, UNKNOWN_VALUE);
    defaultRDN.put(BCStyle.O, UNKNOWN_VALUE);
    defaultRDN.put(BCStyle.OU, UNKNOWN_VALUE);

    defaultRDN.put(BCStyle.CN, Strings.isNullOrEmpty(computerName) ? UNKNOWN_VALUE : computerName);

    // If provided, add the custom RDN; its values override the defaults for the same attribute types
    if (customRDN != null) {
      // A custom entry for an attribute already present replaces its value instead of adding a
      // second RDN of that type.
      defaultRDN.putAll(customRDN);
    }

    defaultRDN.forEach(x500NameBuilder::addRDN);

    return x500NameBuilder.build();
  }

  /**
   * Delegates to BouncyCastle's BCStyle lookup, which maps names such as "CN" or "OU" to their
   * object identifiers and throws IllegalArgumentException for an unknown name.
   */
  public static ASN1ObjectIdentifier attrNameToOID(String iod) throws IllegalArgumentException {
    return BCStyle.INSTANCE.attrNameToOID(iod);
  }

}
