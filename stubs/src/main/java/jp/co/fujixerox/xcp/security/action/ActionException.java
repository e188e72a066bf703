// Stand-in for the vendor's jp.co.fujixerox.xcp.security.action type ActionException, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.security.action;

public class ActionException extends java.lang.Exception
{

    public ActionException()
    {
    }

    public ActionException(String arg0, int arg1)
    {
        super(arg0);
    }
}
