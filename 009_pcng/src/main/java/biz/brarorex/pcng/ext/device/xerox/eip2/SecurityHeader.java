package biz.brarorex.pcng.ext.device.xerox.eip2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.AttributedString;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.EncodedString;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.ObjectFactory;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.PasswordString;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.UsernameTokenType;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.AttributedDateTime;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.TimestampType;

/**
 * This class uses JAXB-generated classes to construct a security header.
 * 
 */
public class SecurityHeader {
    /**
     * Builds a WS-Security header holding a Timestamp and a UsernameToken with a password digest.
     * Every call makes a fresh nonce and creation time, so each header is distinct.
     */
    private static final Log logger = LogFactory.getLog(SecurityHeader.class);

    static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * This type URI tells the receiver that Password holds Base64(SHA-1(nonce + created +
     * password)) rather than the plain password.
     */
    static final String PASSWORD_DIGEST = "http://docs.oasis-open.org/wss/"
            + "2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";

    /**
     * Converts an array of bytes to a string
     * 
     * @param data byte array to convert
     * @return resulting string; null if a UnsupportedEncodingException was thrown
     */
    private static String convertBytesToStr(byte[] data) {
        String str = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the null result is not
            // expected in practice. Base64 output is ASCII, so decoding it as UTF-8 loses nothing.
            str = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("convertBytesToStr failure: " + e.getMessage());
        }
        return str;
    }

    /**
     * Encodes an array of bytes in Base64.
     * 
     * @param data array of bytes to encode
     * @return UTF8-encoded data
     */
    private static String encodeBase64(byte[] data) {
        // For example, 20 input bytes form 7 three-byte groups, the last one padded, which gives
        // 28 characters.
        byte[] data64 = Base64.encodeBase64(data);
        return convertBytesToStr(data64);
    }

    /**
     * Creates a SHA-1 digest from the arrays of bytes, converts it to Base64 and returns the
     * resulting string.
     * 
     * @param nonce nonce to use
     * @param dateStr date to use
     * @param password password to use
     * @return String of Base64-encoded hash
     */
    private static String createWsseDigest(byte[] nonce, String dateStr, String password) {
        String encStr = "";
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // The bytes are joined as nonce, then created time, then password. The receiver
            // rebuilds the digest in this same order, so changing the order breaks authentication.
            outputStream.write(nonce);
            outputStream.write(dateStr.getBytes("UTF-8"));
            outputStream.write(password.getBytes("UTF-8"));
            byte[] message = outputStream.toByteArray();
            // SHA-1 yields 20 bytes, so a successful digest is a 28-character Base64 string. If a
            // write fails, the method returns an empty string instead.
            byte[] sha = DigestUtils.sha(message);
            encStr = encodeBase64(sha);
        } catch (IOException e) {
            logger.error("Error occurred in creating wsse digest: " + e.getMessage());
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                logger.debug("Error occurred on closing stream while creating wsse digest: "
                        + e.getMessage());
            }
        }
        return encStr;
    }

    /**
     * Creates a nonce byte[].
     * 
     * @return Array of bytes
     */
    private static byte[] createNonce() {
        // These 20 random bytes become a 28-character Nonce element. A new nonce per header keeps
        // digests distinct even for the same password within the same second.
        byte[] data = new byte[20];
        new SecureRandom().nextBytes(data);
        return data;
    }

    /**
     * Returns the security header for use in a SOAP message.
     * 
     * @param username web service username to use in the message
     * @param password web service password to use in the message
     * @return SecurityHeaderType JAXB-generated class
     */
    public static SecurityHeaderType createSecurityHeader(String username, String password) {
        ObjectFactory securityFactory = new ObjectFactory();
        SecurityHeaderType security = securityFactory.createSecurityHeaderType();

        // The soap prefix is declared on the Security element itself so the soap:mustUnderstand
        // attribute resolves. The value "1" requires the receiver to process this header or return
        // a fault.
        security.getOtherAttributes().put(new QName("xmlns:soap"), SOAP_NAMESPACE);
        security.getOtherAttributes().put(new QName("soap:mustUnderstand"), "1");

        org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.ObjectFactory utilFactory = //
                new org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.ObjectFactory();

        // create UTC date/time string and expiration
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The pattern writes a literal Z, so the text is only correct if formatting is done in
        // GMT.
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date now = Calendar.getInstance().getTime();
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTime(now);
        // Expires is Created plus 5 minutes, so 10:58:00Z gives 11:03:00Z. A header held longer
        // than that before sending is already expired.
        cal.add(Calendar.MINUTE, 5);
        Date expires = cal.getTime();
        String nowStr = df.format(now);
        String expiresStr = df.format(expires);

        // create JAXBElements for header entries
        AttributedDateTime createDate = new AttributedDateTime();
        createDate.setValue(nowStr);
        JAXBElement<AttributedDateTime> createdElem = utilFactory.createCreated(createDate);

        AttributedDateTime expiredDate = new AttributedDateTime();
        expiredDate.setValue(expiresStr);

        // create encoded password
        byte[] nonce = createNonce();
        // The digest must use the exact nowStr placed in Created. Any other string, even the same
        // instant formatted differently, gives a digest the receiver cannot reproduce.
        String passwordDigest = createWsseDigest(nonce, nowStr, password);

        PasswordString pass = securityFactory.createPasswordString();
        pass.setValue(passwordDigest);
        pass.setType(PASSWORD_DIGEST);
        JAXBElement<PasswordString> passwdElem = securityFactory.createPassword(pass);

        TimestampType timestamp = utilFactory.createTimestampType();
        // createDate is also used for the UsernameToken's Created element, so both always carry
        // the same creation time.
        timestamp.setCreated(createDate);
        timestamp.setExpires(expiredDate);
        JAXBElement<TimestampType> timestampElem = utilFactory.createTimestamp(timestamp);

        EncodedString encodedStr = securityFactory.createEncodedString();
        encodedStr.setValue(encodeBase64(nonce));
        JAXBElement<EncodedString> nonceElem = securityFactory.createNonce(encodedStr);

        UsernameTokenType usernameToken = securityFactory.createUsernameTokenType();
        AttributedString usernameStr = securityFactory.createAttributedString();
        usernameStr.setValue(username);
        usernameToken.setUsername(usernameStr);

        usernameToken.getAny().add(passwdElem);
        usernameToken.getAny().add(nonceElem);
        usernameToken.getAny().add(createdElem);

        JAXBElement<UsernameTokenType> usernameTokenElem = securityFactory.//
                createUsernameToken(usernameToken);

        // Adding Timestamp before UsernameToken fixes their order in the serialized header.
        security.getAny().add(timestampElem);
        security.getAny().add(usernameTokenElem);

        return security;
    }

}
