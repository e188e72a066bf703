/*
 * Immutable result of an authentication check, holding a validity flag and an error message, both
 * set once at construction.
 */
package biz.brarorex.pcng.service;

public class AuthenticationResponse {
  private final boolean _valid;
  private final String _error;

  public AuthenticationResponse(boolean valid, String error) {
    _valid = valid;
    _error = error;
  }

  public String getError() {
    return _error;
  }

  public boolean isValid() {
    return _valid;
  }
}
