// Stand-in for the vendor's jp.co.fujixerox.xcp.security.action type ActionFactorySpi, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.security.action;

public interface ActionFactorySpi
{
    /**
     * The action of the given type, which the panel asks the plug-in to run with the given arguments.
     */
    jp.co.fujixerox.xcp.security.action.Action getAction(String type, java.util.Map args)
            throws jp.co.fujixerox.xcp.security.action.ActionException;
}
