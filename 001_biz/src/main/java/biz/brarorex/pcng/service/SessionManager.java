/*
 * Declares storage for the session user name, which callers may set or read back as null.
 */
package biz.brarorex.pcng.service;

import javax.annotation.Nullable;

public interface SessionManager {

  @Nullable
  String getSessionUser();

  void setSessionUser(@Nullable String sessionUser);
}
