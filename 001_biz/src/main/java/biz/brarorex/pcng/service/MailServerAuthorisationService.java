/*
 * Declares token retrieval for mail-server authorisation; results are optional and calls may throw
 * IOException.
 */
package biz.brarorex.pcng.service;

import java.io.IOException;
import java.util.Optional;

public interface MailServerAuthorisationService
{
  Optional<String> getAccessGrant() throws IOException;

  Optional<String> getAccessToken(boolean grantRefresh, String flowUid) throws IOException;
}
