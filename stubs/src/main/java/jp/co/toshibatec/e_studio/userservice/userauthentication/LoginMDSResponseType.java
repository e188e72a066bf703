// Stand-in for the vendor's jp.co.toshibatec.e_studio.userservice.userauthentication type LoginMDSResponseType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.userservice.userauthentication;

public class LoginMDSResponseType
{
    private Object result;

    public LoginMDSResponseType()
    {
    }

    public Object getResult()
    {
        return result;
    }

    public void setResult(Object value)
    {
        this.result = value;
    }
}
