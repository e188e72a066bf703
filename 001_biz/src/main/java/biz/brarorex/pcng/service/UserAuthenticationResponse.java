/*
 * Immutable, serializable result of one authentication attempt, built only through the two
 * factories since the constructor is private. A failure carries the trimmed error and an empty
 * real user name, while a success carries an empty error and the given normalized name.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.ObjectUtils;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public final class UserAuthenticationResponse implements Serializable {

  private static final long serialVersionUID = 1L;

  private final boolean _valid;
  private final String _error;
  private final String _realUserName;

  public static UserAuthenticationResponse fail(@Nullable String error) {
    return new UserAuthenticationResponse(false, error, StringUtils.EMPTY);
  }

  public static UserAuthenticationResponse success(String normalizedUserName) {
    return new UserAuthenticationResponse(true, "", normalizedUserName);
  }

  private UserAuthenticationResponse(
      boolean valid, @Nullable String error, String realUserName) {
    _valid = valid;
    // trimToEmpty maps a null error to an empty string and strips surrounding whitespace, so
    // getError never returns null.
    _error = StringUtils.trimToEmpty(error);
    // The name is stored as given, with no trimming or null check.
    _realUserName = realUserName;
  }

  public String getError() {
    return _error;
  }

  public boolean isValid() {
    return _valid;
  }

  public String getRealUserName() {
    return _realUserName;
  }

  @Override
  public String toString() {
    return ObjectUtils.createToStringBuilder(this)
      .append("valid", _valid)
      .append("error", _error)
      .append("realUserName", _realUserName)
      .toString();
  }
}
