/*
 * Encrypts and decrypts strings with AES, using the UTF-8 bytes of a caller-supplied string
 * directly as the key. Ciphertext is carried as Base64 text, so decrypt reverses encrypt only when
 * given the same key string.
 */
package biz.brarorex.pcng.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class AESEncrp {

  private static final String ALGO = "AES";
  private static final String CHARSET_NAME = "UTF-8";

  // Secret key is what we need to encrypt or decrypt the data
  @Deprecated(since = "20.1: PC-17476")
  public static String encrypt(String Data, String keySecret) throws Exception {
      Key key = generateKey(keySecret);
      Cipher c = Cipher.getInstance(ALGO);
      c.init(Cipher.ENCRYPT_MODE, key);
      byte[] encVal = c.doFinal(Data.getBytes(CHARSET_NAME));
      return new String(Base64.encodeBase64(encVal), CHARSET_NAME);
  }

  @Deprecated(since = "20.1: PC-17476")
  public static String decrypt(String encryptedData, String keySecret) throws GeneralSecurityException, UnsupportedEncodingException {
      Key key = generateKey(keySecret);
      Cipher c = Cipher.getInstance(ALGO);
      c.init(Cipher.DECRYPT_MODE, key);
      byte[] decoded = Base64.decodeBase64(encryptedData.getBytes(CHARSET_NAME));
      byte[] decValue = c.doFinal(decoded);
      return new String(decValue, CHARSET_NAME);
   }

   /**
    * For AES, the key string's UTF-8 byte length must be 16, 24 or 32, or Cipher.init throws
    * InvalidKeyException. For example, a 16-character ASCII string gives a 128-bit key.
    */
   private static Key generateKey(String keySecret) throws UnsupportedEncodingException {
       return new SecretKeySpec(keySecret.getBytes(CHARSET_NAME), ALGO);
    }
   

}
