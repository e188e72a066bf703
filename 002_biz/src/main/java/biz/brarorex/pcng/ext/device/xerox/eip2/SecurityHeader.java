package biz.brarorex.pcng.ext.device.xerox.eip2;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.security.SecureRandom;
import java.util.Random;
import java.util.TimeZone;

import jakarta.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.AttributedString;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.EncodedString;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.ObjectFactory;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.PasswordString;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.UsernameTokenType;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.AttributedDateTime;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.TimestampType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security related convenience methods for WSE processes for Xerox Devices.
 * 
 */
public class SecurityHeader {
	private static final Logger logger = LoggerFactory.getLogger(SecurityHeader.class);

	final static String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	final static String PASSWORD_DIGEST = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
	/**
	 * One shared SecureRandom so nonces cannot be predicted from earlier ones. It is used from
	 * static methods, so every header created by this class draws from it.
	 */
	static final Random random = new SecureRandom();

	/**
	 * Converts byte array to String
	 * 
	 * @param data the byte array to be converted
	 * @return the UTF-8 String of <code>data</code>
	 */
	public static String convertBytesToStr(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("convertBytesToStr failure: {}", e.getMessage());
			// Callers get null rather than an exception. UTF-8 is always available on the Java
			// platform, so this branch is not reached in practice.
			return null;
		}
	}

	/**
	 * Base64 encodes a byte array data.
	 * 
	 * @param data the byte array to be encoded
	 * @return the base64 String of <code>data</code>
	 */
	public static String encodeBase64(byte[] data) {
		byte[] data64 = Base64.encodeBase64(data);
		return convertBytesToStr(data64);
	}

	/**
	 * Creates a WS-SE digest to be used for the password.
	 * 
	 * @param nonce the nonce bytes
	 * @param dateStr the creation timestamp
	 * @param password the plain password
	 * @return the base64 encoded SHA digest, or an empty string on failure
	 */
	public static String createWsseDigest(byte[] nonce, String dateStr, String password) {
		// Stays empty if writing to the buffer fails, so the header then carries an empty password
		// digest instead of aborting.
		String encStr = "";
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			// The order nonce, created timestamp, password is what the receiver hashes again.
			// Changing it, or hashing the Base64 nonce instead of the raw bytes, makes every
			// digest fail.
			outputStream.write(nonce);
			outputStream.write(dateStr.getBytes(StandardCharsets.UTF_8));
			outputStream.write(password.getBytes(StandardCharsets.UTF_8));

			byte[] message = outputStream.toByteArray();
			// SHA-1 gives 20 bytes, which Base64-encode to a 28-character string.
			byte[] sha = DigestUtils.sha(message);

			encStr = encodeBase64(sha);
		} catch (UncheckedIOException e) {
			logger.error("Error occurred in creating wsse digest: {}", e.getMessage());
		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
				logger.error("Error occurred on closing stream while creating wsse digest: {}", e.getMessage());
			}
		}

		return encStr;
	}

	/**
	 * Creates a nonce to be used for the password.
	 * 
	 * @return 20 random bytes
	 */
	public static byte[] createNonce() {
		// 20 bytes encode to 28 Base64 characters in the Nonce element.
		byte[] data = new byte[20];
		random.nextBytes(data);

		return data;
	}

	/**
	 * Creates a soap security header for the specified username and password.
	 * 
	 * @param username
	 * @param password
	 * 
	 * @return a soap header security element.
	 */
	public static SecurityHeaderType createSecurityHeader(String username, String password) {
		ObjectFactory securityFactory = new ObjectFactory();
		SecurityHeaderType security = securityFactory.createSecurityHeaderType();

		// set namespace and must understand attribute
		security.getOtherAttributes().put(new QName("xmlns:soap"), SOAP_NAMESPACE);
		security.getOtherAttributes().put(new QName("soap:mustUnderstand"), "1");

		// set timestamp information
		org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.ObjectFactory utilFactory = new org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.ObjectFactory();

		// The literal 'Z' is only correct because the next line formats in GMT.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date now = Calendar.getInstance().getTime();

		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.setTime(now);
		// Expiry is five minutes after creation, e.g. created 10:00:00Z gives expires 10:05:00Z.
		cal.add(Calendar.MINUTE, 5);
		Date expires = cal.getTime();

		// Formatted once because the same string must appear in Created and in the digest. Seconds
		// precision only.
		String nowStr = df.format(now); // Convert to String first
		String expiresStr = df.format(expires);

		AttributedDateTime createDate = new AttributedDateTime();
		createDate.setValue(nowStr);
		JAXBElement<AttributedDateTime> createdElem = utilFactory.createCreated(createDate);

		AttributedDateTime expiredDate = new AttributedDateTime();
		expiredDate.setValue(expiresStr);

		// get nonce and password digest
		byte[] nonce = createNonce();
		// The digest uses the raw nonce bytes. The Nonce element further down carries the same
		// bytes Base64-encoded.
		String passwordDigest = createWsseDigest(nonce, nowStr, password);

		PasswordString pass = securityFactory.createPasswordString();
		pass.setValue(passwordDigest);
		pass.setType(PASSWORD_DIGEST);
		JAXBElement<PasswordString> passwordElement = securityFactory.createPassword(pass);

		TimestampType timestamp = utilFactory.createTimestampType();
		// The same createDate object is reused as the UsernameToken Created value, so both always
		// show the same time.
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
		// Child order is Password, Nonce, Created.
		usernameToken.getAny().add(passwordElement);
		usernameToken.getAny().add(nonceElem);
		usernameToken.getAny().add(createdElem);

		JAXBElement<UsernameTokenType> usernameTokenElem = securityFactory.createUsernameToken(usernameToken);

		// Timestamp is added before UsernameToken, so it comes first in the header.
		security.getAny().add(timestampElem);
		security.getAny().add(usernameTokenElem);

		return security;
	}
}
