/*
 * Holds the request origin, OAuth2 state token and nonce of one pending browser login, so the
 * entry can be found again by its state token.
 */
package biz.brarorex.pcng.web.util;

public class AzureMFARecentAuthentications
{
	private String requestOrigin;
	private String stateToken;
  private String nonce;

	public AzureMFARecentAuthentications(String requestOrigin, String stateToken, String nonce)
	{
		this.requestOrigin = requestOrigin;
		this.stateToken = stateToken;
    this.nonce = nonce;
	}

	public String getRequestOrigin()
	{
		return requestOrigin;
	}

	public boolean hasStateToken(String someStateToken)
	{
		// A null argument gives false, and the stored token must not be null.
		return stateToken.equals(someStateToken);
	}

  public String getNonce()
  {
    return nonce;
  }
}
