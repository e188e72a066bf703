// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type SessionTokenType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class SessionTokenType
{
    private Object token;

    public SessionTokenType()
    {
    }

    public Object getToken()
    {
        return token;
    }

    public void setToken(Object value)
    {
        this.token = value;
    }
}
