// Stand-in for the vendor's jp.co.fujixerox.xcp.security.auth.callback type CredentialCallback, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.security.auth.callback;

public class CredentialCallback implements javax.security.auth.callback.Callback
{
    private java.lang.String key;
    private java.lang.String text;

    public CredentialCallback()
    {
    }

    public CredentialCallback(String arg0)
    {
        this.key = arg0;
    }

    public java.lang.String getKey()
    {
        return key;
    }

    public java.lang.String getText()
    {
        return text;
    }

    /**
     * Set by the platform's callback handler: the credential the panel holds under this key.
     */
    public void setText(java.lang.String text)
    {
        this.text = text;
    }
}
