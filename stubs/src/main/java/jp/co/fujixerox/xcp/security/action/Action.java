// Stand-in for the vendor's jp.co.fujixerox.xcp.security.action type Action, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.security.action;

public interface Action
{

    java.util.Map execute() throws jp.co.fujixerox.xcp.security.action.ActionException;
}
