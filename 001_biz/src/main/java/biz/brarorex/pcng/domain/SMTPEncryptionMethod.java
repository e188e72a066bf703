package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Type of encryption to use with SMTP connections
 */
public class SMTPEncryptionMethod extends LocalizedEnum {
  /**
   * No encryption
   */
  public static final SMTPEncryptionMethod NONE = new SMTPEncryptionMethod("NONE");
  
  public static final SMTPEncryptionMethod SSL = new SMTPEncryptionMethod("SSL");

  public static final SMTPEncryptionMethod TLS = new SMTPEncryptionMethod("TLS");

  private static final long serialVersionUID = -3427700530938694058L;

  protected SMTPEncryptionMethod(String name) {
    super(name);
  }

  public static SMTPEncryptionMethod getEnum(String name) {
    return (SMTPEncryptionMethod) getEnum(SMTPEncryptionMethod.class, name);
  }
  
  /**
   * Returns the enum representation of the given string, or SMTPEncryptionMethod.NONE 
   * if the string is null or empty.
   */
  public static SMTPEncryptionMethod getEnumFromNullable(@Nullable String name) {
    // Null or empty means no encryption; a whitespace-only name is not caught here and goes to
    // getEnum unchanged.
    if (name == null || name.isEmpty()) {
      return NONE;
    } else {
      // Any other name must match NONE, SSL or TLS exactly as getEnum resolves it.
      return getEnum(name);
    }
  }

  public static List<SMTPEncryptionMethod> getEnumList() {
    return getEnumList(SMTPEncryptionMethod.class);
  }
}
